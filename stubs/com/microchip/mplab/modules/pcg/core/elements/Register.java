// Stand-in for the code-configurator host's framework, not the host: a register of the module
// and its settings.
package com.microchip.mplab.modules.pcg.core.elements;

import java.util.ArrayList;
import java.util.List;

public class Register {

	private final String name;
	private final List<Setting> settings;

	public Register(String name, List<Setting> settings) {
		this.name=name;
		this.settings=settings;
	}

	/**
	 * A fresh copy for one initializer, every setting at its reset option.
	 */
	public Register getRegisterInterface() {
		List<Setting> copy=new ArrayList<Setting>();
		for(Setting setting:settings){
			copy.add(setting.copy());
		}
		return new Register(name,copy);
	}

	public String getName() {
		return name;
	}

	public List<Setting> getSettings() {
		return settings;
	}

	/**
	 * The value the generated code writes: each setting's value at its bits, in hex.
	 */
	public String getHexValue() {
		int value=0;
		for(Setting setting:settings){
			value|=setting.getValue();
		}
		return String.format("0x%02X",value);
	}
}

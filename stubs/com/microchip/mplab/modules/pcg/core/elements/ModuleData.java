// Stand-in for the code-configurator host's framework, not the host: the registers of a module.
package com.microchip.mplab.modules.pcg.core.elements;

import java.util.Iterator;
import java.util.List;

public class ModuleData {

	private final List<Register> registers;

	public ModuleData(List<Register> registers) {
		this.registers=registers;
	}

	public Iterator<Register> getRegistersIterator() {
		return registers.iterator();
	}

	public Setting getSettingByAlias(String alias) {
		for(Register register:registers){
			for(Setting setting:register.getSettings()){
				if(setting.getAlias().equals(alias)) return setting;
			}
		}
		return null;
	}
}

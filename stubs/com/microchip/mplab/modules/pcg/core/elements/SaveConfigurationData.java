// Stand-in for the code-configurator host's framework, not the host: what the host saves of a
// mode, its initializers as they are now and the pins it holds.
package com.microchip.mplab.modules.pcg.core.elements;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SaveConfigurationData {

	private final List<ReloadModuleData.ReloadedInitializer> initializers=new ArrayList<ReloadModuleData.ReloadedInitializer>();
	private final Map<Pin,Boolean> usedPins=new LinkedHashMap<Pin,Boolean>();

	public SaveConfigurationData(List<Initializer> initializers) {
		for(Initializer initializer:initializers){
			this.initializers.add(new ReloadModuleData.ReloadedInitializer(initializer));
		}
	}

	public void addUsedPin(Pin pin, boolean used) {
		usedPins.put(pin,used);
	}

	public List<ReloadModuleData.ReloadedInitializer> getInitializers() {
		return initializers;
	}

	public Map<Pin,Boolean> getUsedPins() {
		return usedPins;
	}
}

// Stand-in for the code-configurator host's framework, not the host: a saved configuration that
// the host hands back to a mode; it reads back what it saved, so there is no file format.
package com.microchip.mplab.modules.pcg.core.elements;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ReloadModuleData {

	private final SaveConfigurationData saved;

	public ReloadModuleData(SaveConfigurationData saved) {
		this.saved=saved;
	}

	public Iterator<ReloadedInitializer> getInitializersIterator() {
		return saved.getInitializers().iterator();
	}

	public static class ReloadedInitializer {

		private final String name;
		private final String comment;
		private final Map<String,String> options=new LinkedHashMap<String,String>();

		ReloadedInitializer(Initializer initializer) {
			name=initializer.getName();
			comment=initializer.getComment();
			for(Register register:initializer.getRegisters()){
				for(Setting setting:register.getSettings()){
					options.put(setting.getAlias(),setting.getOption());
				}
			}
		}

		public String getName() {
			return name;
		}

		public String getComment() {
			return comment;
		}

		public Iterator<String> getSettings() {
			return options.keySet().iterator();
		}

		public String getOption(String alias) {
			return options.get(alias);
		}
	}
}

// Stand-in for the code-configurator host's framework, not the host: one named set of register
// values that the generated code writes, with the mode's additional settings.
package com.microchip.mplab.modules.pcg.core.elements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Initializer {

	private String name;
	private String comment="";
	private final List<Register> registers=new ArrayList<Register>();
	private final Map<String,String> additionalSettings=new HashMap<String,String>();

	public Initializer(String name) {
		this.name=name;
	}

	public void add(Register register) {
		registers.add(register);
	}

	public List<Register> getRegisters() {
		return registers;
	}

	private Setting getSetting(String alias) {
		return new ModuleData(registers).getSettingByAlias(alias);
	}

	public String getOptionByAlias(String alias) {
		return getSetting(alias).getOption();
	}

	public void setOption(String alias, String option) {
		getSetting(alias).setOption(option);
	}

	public String getAdditionalSetting(String key) {
		return additionalSettings.get(key);
	}

	public void setAdditionalSetting(String key, String value) {
		additionalSettings.put(key,value);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name=name;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment=comment;
	}

	/**
	 * Returns base if no initializer has that name, else base1, base2... the first that is free.
	 */
	public static String getInitializerUniqueName(String base, List<Initializer> initializers) {
		String name=base;
		for(int i=1;;i++){
			boolean used=false;
			for(Initializer initializer:initializers){
				used|=initializer.getName().equals(name);
			}
			if(!used) return name;
			name=base+i;
		}
	}
}

// Stand-in for the code-configurator host's framework, not the host: a bit field of a register,
// set to one of its option texts (each worth its index) or, for a count, to a number.
package com.microchip.mplab.modules.pcg.core.elements;

import java.util.Arrays;

public class Setting {

	private final String alias;
	private final int position;
	private final String[] options;
	private String option;

	/**
	 * A setting at its reset option: the first option, or 0x0 for a count (no options).
	 */
	public Setting(String alias, int position, String[] options) {
		this.alias=alias;
		this.position=position;
		this.options=options;
		this.option=options.length>0 ? options[0] : "0x0";
	}

	/**
	 * A copy at the reset option.
	 */
	public Setting copy() {
		return new Setting(alias,position,options);
	}

	public String getAlias() {
		return alias;
	}

	public String[] getOptions() {
		return options;
	}

	public String getOption() {
		return option;
	}

	public void setOption(String option) {
		if(options.length>0 && !Arrays.asList(options).contains(option)){
			throw new IllegalArgumentException(alias+" has no option "+option);
		}
		this.option=option;
	}

	/**
	 * The option's value shifted to the setting's bits; a count is hex (0x..) or decimal.
	 */
	public int getValue() {
		int value=options.length>0 ? Arrays.asList(options).indexOf(option) : Integer.decode(option);
		return value<<position;
	}
}

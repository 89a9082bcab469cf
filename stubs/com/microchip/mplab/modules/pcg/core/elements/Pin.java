// Stand-in for the code-configurator host's framework, not the host: one pin of the device and the
// function it carries for a module (COGIN, COG1A...).
package com.microchip.mplab.modules.pcg.core.elements;

public class Pin {

	public static final int OUTPUT=0;
	public static final int INPUT=1;

	private final String name;
	private final String function;
	private String customName;
	private int direction=INPUT;
	private boolean digital;
	private boolean startingValue;
	private boolean wpuEnable;

	public Pin(String name, String function) {
		this.name=name;
		this.function=function;
	}

	public String getName() {
		return name;
	}

	public String getNameInUsingModule() {
		return function;
	}

	public String getCustomName() {
		return customName;
	}

	public void setCustomName(String customName) {
		this.customName=customName;
	}

	public int getDirection() {
		return direction;
	}

	public void setDirection(int direction) {
		this.direction=direction;
	}

	public boolean isDigital() {
		return digital;
	}

	public void setDigital(boolean digital) {
		this.digital=digital;
	}

	public void setStartingValue(boolean startingValue) {
		this.startingValue=startingValue;
	}

	public void setWpuEnable(boolean wpuEnable) {
		this.wpuEnable=wpuEnable;
	}
}

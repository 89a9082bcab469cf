// Stand-in for the code-configurator host's framework, not the host: a project-wide change, such
// as "clockChanged".
package com.microchip.mplab.modules.pcg.core.events;

public class PCGEvent {

	private final String eventType;

	public PCGEvent(String eventType) {
		this.eventType=eventType;
	}

	public String getEventType() {
		return eventType;
	}
}

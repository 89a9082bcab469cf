// Stand-in for the code-configurator host's framework, not the host: a change of a module that a
// mode holds.
package com.microchip.mplab.modules.pcg.core.events;

public class ModuleEvent {
}

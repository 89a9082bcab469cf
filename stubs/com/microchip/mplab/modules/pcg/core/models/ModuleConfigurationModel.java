// Stand-in for the code-configurator host's framework, not the host: what the host generates a
// module's code from.
package com.microchip.mplab.modules.pcg.core.models;

import com.microchip.mplab.modules.pcg.core.elements.Initializer;

import java.util.List;

public interface ModuleConfigurationModel {

	List<Initializer> getInitializers();
}

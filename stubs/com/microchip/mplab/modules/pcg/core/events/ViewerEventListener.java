// Stand-in for the code-configurator host's framework, not the host.
package com.microchip.mplab.modules.pcg.core.events;

public interface ViewerEventListener {

	void viewerChanged(ViewerEvent ve);
}

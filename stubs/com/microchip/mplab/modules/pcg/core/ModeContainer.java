// Stand-in for the code-configurator host's framework, not the host: the panel the host shows
// for a mode, which tells its listeners what the user changed.
package com.microchip.mplab.modules.pcg.core;

import com.microchip.mplab.modules.pcg.core.events.ViewerEvent;
import com.microchip.mplab.modules.pcg.core.events.ViewerEventListener;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

public class ModeContainer extends JPanel {

	private final List<ViewerEventListener> viewerListeners=new ArrayList<ViewerEventListener>();

	public void addViewerListener(ViewerEventListener listener) {
		viewerListeners.add(listener);
	}

	public void removeViewerListener(ViewerEventListener listener) {
		viewerListeners.remove(listener);
	}

	protected void fireViewerEvent(ViewerEvent event) {
		for(ViewerEventListener listener:new ArrayList<ViewerEventListener>(viewerListeners)){
			listener.viewerChanged(event);
		}
	}

	public void cleanUp() {
		viewerListeners.clear();
		removeAll();
	}
}

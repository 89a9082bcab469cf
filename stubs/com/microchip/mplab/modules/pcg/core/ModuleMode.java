// Stand-in for the code-configurator host's framework, not the host: the base of a module's
// mode, with the host's alert list, the generate list and the other modules the mode holds.
package com.microchip.mplab.modules.pcg.core;

import com.microchip.mplab.modules.pcg.core.elements.ModuleData;
import com.microchip.mplab.modules.pcg.core.elements.Pin;
import com.microchip.mplab.modules.pcg.core.elements.ReloadModuleData;
import com.microchip.mplab.modules.pcg.core.elements.SaveConfigurationData;
import com.microchip.mplab.modules.pcg.core.events.ModuleEventListener;
import com.microchip.mplab.modules.pcg.core.events.PCGEvent;
import com.microchip.mplab.modules.pcg.core.models.ModuleConfigurationModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Keeps a mode's state in memory: alerts in a map sorted by id, where a new message replaces the
 * old one under the same id, and requested module names in a list, so usesModule stays true until
 * there have been as many releases as requests.
 */
public abstract class ModuleMode {

	protected Module moduleBase;
	private final String modeName;
	private final Map<Integer,String> alerts=new TreeMap<Integer,String>();
	private final List<String> usedModules=new ArrayList<String>();

	public ModuleMode(Module moduleBase, String modeName) {
		this.moduleBase=moduleBase;
		this.modeName=modeName;
	}

	public ModuleData getModuleData() {
		return moduleBase.getModuleData();
	}

	public String getModuleName() {
		return moduleBase.getName();
	}

	public String getModeName() {
		return modeName;
	}

	public void reportAlert(int id, String message) {
		alerts.put(id,message);
		System.out.println(getModuleName()+" alert "+id+": "+message);
	}

	public void removeAlert(int id) {
		if(alerts.remove(id)!=null){
			System.out.println(getModuleName()+" alert "+id+" removed");
		}
	}

	/**
	 * Host side: the alerts the host shows for this mode, by id.
	 */
	public Map<Integer,String> getAlerts() {
		return alerts;
	}

	public void addToGenerateList() {
		List<ModuleMode> generateList=PCGManager.getManager().getGenerateList();
		if(!generateList.contains(this)) generateList.add(this);
	}

	public void removeFromGenerateList() {
		PCGManager.getManager().getGenerateList().remove(this);
	}

	public void needsFocus() {
		System.out.println(getModuleName()+" needs attention");
	}

	public void requestModule(String name, String mode, ModuleEventListener listener) {
		usedModules.add(name);
		System.out.println(getModuleName()+" requests module "+name+(mode==null ? "" : " in "+mode));
	}

	public void releaseModule(String name, ModuleEventListener listener) {
		usedModules.remove(name);
		System.out.println(getModuleName()+" releases module "+name);
	}

	public boolean usesModule(String name) {
		return usedModules.contains(name);
	}

	public abstract String pinAllocated(Pin pin);

	public abstract void pinDeallocated(Pin pin);

	public abstract ModeContainer getViewer();

	public abstract void enableMode();

	public abstract void additionalActions();

	public abstract void cleanUp();

	public abstract SaveConfigurationData getSaveConfiguration();

	public abstract String getConfigurationDescription();

	public abstract void codeGenerationSuccessful();

	public abstract void codeGenerationFailed();

	public abstract ModuleConfigurationModel getDataModel();

	public abstract String reloadConfiguration(ReloadModuleData data);

	public abstract String getCTemplate();

	public abstract String getHTemplate();

	public abstract void pcgSettingChanged(PCGEvent evt);
}

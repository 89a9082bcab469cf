// Stand-in for the code-configurator host's framework, not the host: a mode's initializers and
// which one the user has selected.
package com.microchip.mplab.modules.pcg.core.models;

import com.microchip.mplab.modules.pcg.core.elements.Initializer;

import java.util.ArrayList;
import java.util.List;

public class DefaultModuleModel implements ModuleConfigurationModel {

	private final List<Initializer> initializers=new ArrayList<Initializer>();
	private int selectedInitializerIndex;

	public DefaultModuleModel(String moduleType, Object parent) {
	}

	public void addInitializer(Initializer initializer) {
		initializers.add(initializer);
	}

	@Override
	public List<Initializer> getInitializers() {
		return initializers;
	}

	public Initializer getSelectedInitializer() {
		return initializers.get(selectedInitializerIndex);
	}

	public int getSelectedInitializerIndex() {
		return selectedInitializerIndex;
	}

	public void setSelectedInitializer(int index) {
		selectedInitializerIndex=index;
	}

	/**
	 * Removes the selected initializer; the selection moves to the one after it, or to the last.
	 */
	public void removeSelectedInitializer() {
		initializers.remove(selectedInitializerIndex);
		selectedInitializerIndex=Math.max(0,Math.min(selectedInitializerIndex,initializers.size()-1));
	}

	public void setSelectedInitializerName(String name) {
		getSelectedInitializer().setName(name);
	}

	public void setSelectedInitializerComment(String comment) {
		getSelectedInitializer().setComment(comment);
	}

	public void updateSelectedInitializerByAlias(String alias, String option) {
		getSelectedInitializer().setOption(alias,option);
	}

	public boolean anyInitializerUsesByAlias(String alias, String option) {
		for(Initializer initializer:initializers){
			if(initializer.getOptionByAlias(alias).equals(option)) return true;
		}
		return false;
	}

	public boolean anyInitializerExceptSelectedUsesByAlias(String alias, String option) {
		for(int i=0;i<initializers.size();i++){
			if(i!=selectedInitializerIndex && initializers.get(i).getOptionByAlias(alias).equals(option)) return true;
		}
		return false;
	}

	public void cleanUp() {
		initializers.clear();
		selectedInitializerIndex=0;
	}
}

// Stand-in for the code-configurator host's framework, not the host: a module instance with the
// registers read from its register description.
package com.microchip.mplab.modules.pcg.core;

import com.microchip.mplab.modules.pcg.core.elements.ModuleData;
import com.microchip.mplab.modules.pcg.core.elements.Register;
import com.microchip.mplab.modules.pcg.core.elements.Setting;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Module {

	private final String name;
	private final ModuleData moduleData;

	/**
	 * Reads the registers from the register description, a class path resource.
	 */
	public Module(String name, String description) throws Exception {
		this.name=name;
		InputStream in=Module.class.getResourceAsStream(description);
		NodeList registerNodes=DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("register");
		List<Register> registers=new ArrayList<Register>();
		for(int i=0;i<registerNodes.getLength();i++){
			Element register=(Element)registerNodes.item(i);
			NodeList settingNodes=register.getElementsByTagName("setting");
			List<Setting> settings=new ArrayList<Setting>();
			for(int j=0;j<settingNodes.getLength();j++){
				Element setting=(Element)settingNodes.item(j);
				// options are separated by '|', each worth its index; a count has none
				String options=setting.getAttribute("options");
				settings.add(new Setting(setting.getAttribute("alias"),
						Integer.parseInt(setting.getAttribute("position")),
						options.isEmpty() ? new String[0] : options.split("\\|")));
			}
			registers.add(new Register(register.getAttribute("name"),settings));
		}
		in.close();
		moduleData=new ModuleData(registers);
	}

	public String getName() {
		return name;
	}

	public ModuleData getModuleData() {
		return moduleData;
	}
}

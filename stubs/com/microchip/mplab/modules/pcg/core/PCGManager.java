// Stand-in for the code-configurator host's framework, not the host: the device's pins, the
// system clock, the host's listeners, the generate list and the code generator.
package com.microchip.mplab.modules.pcg.core;

import com.microchip.mplab.modules.pcg.core.elements.Pin;
import com.microchip.mplab.modules.pcg.core.events.PCGEvent;

import freemarker.template.Configuration;
import freemarker.template.TemplateException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PCGManager {

	private static PCGManager manager=new PCGManager();

	private final List<Pin> pins=new ArrayList<Pin>();
	private final Map<Pin,Module> pinOwners=new HashMap<Pin,Module>();
	private final List<ModuleMode> listeners=new ArrayList<ModuleMode>();
	private final List<ModuleMode> generateList=new ArrayList<ModuleMode>();
	private double clockFrequency;

	public static PCGManager getManager() {
		return manager;
	}

	/**
	 * Host side: opens a new project on a fresh device with no pins and no clock.
	 */
	public static PCGManager newProject() {
		manager=new PCGManager();
		return manager;
	}

	/**
	 * Host side: a pin of the device.
	 */
	public void addPin(Pin pin) {
		pins.add(pin);
	}

	private Pin findPin(String function) {
		for(Pin pin:pins){
			if(pin.getNameInUsingModule().equals(function)) return pin;
		}
		return null;
	}

	public boolean isPinAvailable(String function, Module module) {
		Pin pin=findPin(function);
		return pin!=null && !pinOwners.containsKey(pin);
	}

	public Pin requestPin(String function, Module module) {
		Pin pin=findPin(function);
		pinOwners.put(pin,module);
		System.out.println(module.getName()+" holds pin "+pin.getName()+" ("+function+")");
		return pin;
	}

	public void releasePin(Pin pin) {
		Module module=pinOwners.remove(pin);
		System.out.println(module.getName()+" releases pin "+pin.getName()+" ("+pin.getNameInUsingModule()+")");
	}

	public double getClockFrequency() {
		return clockFrequency;
	}

	/**
	 * Host side: the user sets the system clock (FOSC) in Hz; every listener hears of it.
	 */
	public void setClockFrequency(double clockFrequency) {
		this.clockFrequency=clockFrequency;
		for(ModuleMode listener:new ArrayList<ModuleMode>(listeners)){
			listener.pcgSettingChanged(new PCGEvent("clockChanged"));
		}
	}

	public void addPCGListener(ModuleMode listener) {
		listeners.add(listener);
	}

	public void removePCGListener(ModuleMode listener) {
		listeners.remove(listener);
	}

	/**
	 * Host side: the modes whose code is generated next.
	 */
	public List<ModuleMode> getGenerateList() {
		return generateList;
	}

	/**
	 * Host side: renders the C and H templates of each mode on the generate list over its data
	 * model into the folder, in files named after the module (cog1.c, cog1.h), and tells the mode
	 * whether it worked. Returns the files written.
	 */
	public List<File> generate(File folder) {
		List<File> written=new ArrayList<File>();
		Configuration configuration=new Configuration(Configuration.VERSION_2_3_34);
		configuration.setClassForTemplateLoading(PCGManager.class,"/");
		for(ModuleMode mode:new ArrayList<ModuleMode>(generateList)){
			File file=new File(folder,mode.getModuleName().toLowerCase());
			try{
				folder.mkdirs();
				written.add(render(configuration,mode.getCTemplate(),mode,new File(file+".c")));
				written.add(render(configuration,mode.getHTemplate(),mode,new File(file+".h")));
				mode.codeGenerationSuccessful();
			}catch(IOException|TemplateException e){
				System.out.println(mode.getModuleName()+" code generation failed: "+e.getMessage());
				mode.codeGenerationFailed();
			}
		}
		return written;
	}

	private File render(Configuration configuration, String template, ModuleMode mode, File file) throws IOException, TemplateException {
		try(Writer out=new OutputStreamWriter(new FileOutputStream(file),"UTF-8")){
			configuration.getTemplate(template).process(mode.getDataModel(),out);
		}
		System.out.println("generated "+file);
		return file;
	}
}

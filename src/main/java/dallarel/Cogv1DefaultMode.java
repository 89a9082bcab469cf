/*
 * Configures a COG peripheral for code generation by keeping a model of named initializers, each
 * built from every register in the module data, and mirroring viewer edits into that model.
 * viewerChanged sends actions (add, remove, select, rename, comment) and setting edits to separate
 * handlers. Setting edits recompute derived time strings (dead band, blanking, phase delay,
 * uncertainty), store them on the selected initializer and push them back to the viewer. Pins
 * COGIN and COG1A to COG1D and the peer modules CMP1, CMP2, CLC1, CLC2, CCP1, CCP2 and PWM3 are
 * claimed or released as sources are enabled or disabled. enableMode creates the viewer, so the
 * handlers that call into it depend on it having run; cleanUp releases every pin held and stops
 * listening.
 */
package dallarel;

import com.microchip.mplab.modules.pcg.core.ModeContainer;
import com.microchip.mplab.modules.pcg.core.Module;
import com.microchip.mplab.modules.pcg.core.ModuleMode;
import com.microchip.mplab.modules.pcg.core.PCGManager;
import com.microchip.mplab.modules.pcg.core.elements.Initializer;
import com.microchip.mplab.modules.pcg.core.elements.ModuleData;
import com.microchip.mplab.modules.pcg.core.elements.Pin;
import com.microchip.mplab.modules.pcg.core.elements.Register;
import com.microchip.mplab.modules.pcg.core.elements.ReloadModuleData;
import com.microchip.mplab.modules.pcg.core.elements.SaveConfigurationData;
import com.microchip.mplab.modules.pcg.core.events.ModuleEvent;
import com.microchip.mplab.modules.pcg.core.events.ModuleEventListener;
import com.microchip.mplab.modules.pcg.core.events.PCGEvent;
import com.microchip.mplab.modules.pcg.core.events.ViewerEvent;
import com.microchip.mplab.modules.pcg.core.events.ViewerEventListener;
import com.microchip.mplab.modules.pcg.core.models.DefaultModuleModel;
import com.microchip.mplab.modules.pcg.core.models.ModuleConfigurationModel;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Iterator;
import java.util.List;

/**
 * Default mode of the module.
 * 
 */
public class Cogv1DefaultMode extends ModuleMode implements ViewerEventListener, ModuleEventListener{

	/**
	 * Created anew on each enableMode call and set to null in cleanUp, so the setting and clock
	 * handlers that call into it need enableMode to have run first.
	 */
	private Cogv1DefaultModeViewer viewer;

	/**
	 * Holds every initializer and which one is selected; the save data, the reload path and code
	 * generation all read initializers from this one model.
	 */
	private DefaultModuleModel model;
	
	/**
	 * Set after a successful generation. viewerChanged clears it and queues generation again on
	 * the next edit, so a finished generation is not repeated until something actually changes.
	 */
	private boolean codeGenerated;

    //register settings
	//GxCON0
	public static final String COG_ENABLE="GEN";
	/**
	 * Register aliases: each string is the key passed to getOptionByAlias, getSettingByAlias or
	 * updateSelectedInitializerByAlias, and is also the property name the viewer sends in setting
	 * events.
	 */
	public static final String COG_CLOCK_SOURCE="GCS";	
	public static final String COG_MODE="GMD";
	//GxCON1
	public static final String OUTPUT_A_POLARITY="GPOLA";
	public static final String OUTPUT_B_POLARITY="GPOLB";
	public static final String OUTPUT_C_POLARITY="GPOLC";
	public static final String OUTPUT_D_POLARITY="GPOLD";
	/**
	 * Option values for the polarity aliases, as the viewer shows them; the code in this class
	 * never compares against them.
	 */
	public static final String OUTPUT_POLARITY_INV="Active low";
	public static final String OUTPUT_POLARITY_NINV="Active high";
	public static final String OUTPUT_A_STEERING="GSTRA";
	public static final String OUTPUT_B_STEERING="GSTRB";
	public static final String OUTPUT_C_STEERING="GSTRC";
	public static final String OUTPUT_D_STEERING="GSTRD";
	/**
	 * Option values for the steering aliases: each output either follows the waveform or holds the
	 * level chosen by the matching static level alias below.
	 */
	public static final String OUTPUT_STEERING_STATIC="static level";
	public static final String OUTPUT_STEERING_WAVEFORM="waveform";
	public static final String OUTPUT_A_STATIC_LEVEL="GSDATA";
	public static final String OUTPUT_B_STATIC_LEVEL="GSDATB";
	public static final String OUTPUT_C_STATIC_LEVEL="GSDATC";
	public static final String OUTPUT_D_STATIC_LEVEL="GSDATD";
	public static final String OUTPUT_STATIC_LEVEL_HIGH="static data high";
	public static final String OUTPUT_STATIC_LEVEL_LOW="static data low";
	//GxCON2
	public static final String RISING_DEAD_BAND_SOURCE="GRDBS";
	/**
	 * Option values for the rising dead band source. getCountTime compares the source string
	 * against the DELAY value to choose 5 ns per count instead of one clock period per count, so
	 * these strings must match the option text exactly.
	 */
	public static final String RISING_DEAD_BAND_SOURCE_CLOCK="COGx_clock and COGxDBR";
	public static final String RISING_DEAD_BAND_SOURCE_DELAY="Delay chain and COGxDBR";
	/**
	 * Count aliases; their option strings are parsed by getDecimalCounts, which accepts decimal or
	 * "0x"-prefixed hex text.
	 */
	public static final String RISING_DEAD_BAND_COUNT="GDBR";
	public static final String RISING_BLANKING_COUNT="GBLKR";
	public static final String RISING_PHASE_DELAY_COUNT="GPHR";
	//GxCON3
	public static final String RISING_INPUT_SOURCE_0="GRIS0";
	public static final String RISING_INPUT_SOURCE_1="GRIS1";
	public static final String RISING_INPUT_SOURCE_2="GRIS2";
	public static final String RISING_INPUT_SOURCE_3="GRIS3";
	public static final String RISING_INPUT_SOURCE_4="GRIS4";
	public static final String RISING_INPUT_SOURCE_5="GRIS5";
	public static final String RISING_INPUT_SOURCE_6="GRIS6";
	public static final String RISING_INPUT_SOURCE_0_MODE="GRSIM0";
	public static final String RISING_INPUT_SOURCE_1_MODE="GRSIM1";
	public static final String RISING_INPUT_SOURCE_2_MODE="GRSIM2";
	public static final String RISING_INPUT_SOURCE_3_MODE="GRSIM3";
	public static final String RISING_INPUT_SOURCE_4_MODE="GRSIM4";
	public static final String RISING_INPUT_SOURCE_5_MODE="GRSIM5";
	public static final String RISING_INPUT_SOURCE_6_MODE="GRSIM6";
	/**
	 * Values for the per-source mode aliases, which pick whether a rising source acts immediately
	 * or after the rising phase delay.
	 */
	public static final String RISING_INPUT_SOURCE_MODE_DELAY="after rising event phase delay";
	public static final String RISING_INPUT_SOURCE_MODE_NO_DELAY="immediate";
	//GxCON4
	public static final String FALLING_DEAD_BAND_SOURCE="GFDBS";
	/**
	 * Falling dead band source values; the DELAY string is compared in getCountTime just like its
	 * rising counterpart, so both edges share one time calculation.
	 */
	public static final String FALLING_DEAD_BAND_SOURCE_CLOCK="COGx_clock and COGxDBF";
	public static final String FALLING_DEAD_BAND_SOURCE_DELAY="Delay chain and COGxDF";
	public static final String FALLING_DEAD_BAND_COUNT="GDBF";
	public static final String FALLING_BLANKING_COUNT="GBLKF";
	public static final String FALLING_PHASE_DELAY_COUNT="GPHF";	
	public static final String FALLING_INPUT_SOURCE_0="GFIS0";
	public static final String FALLING_INPUT_SOURCE_1="GFIS1";
	public static final String FALLING_INPUT_SOURCE_2="GFIS2";
	public static final String FALLING_INPUT_SOURCE_3="GFIS3";
	public static final String FALLING_INPUT_SOURCE_4="GFIS4";
	public static final String FALLING_INPUT_SOURCE_5="GFIS5";
	public static final String FALLING_INPUT_SOURCE_6="GFIS6";
	public static final String FALLING_INPUT_SOURCE_0_MODE="GFSIM0";
	public static final String FALLING_INPUT_SOURCE_1_MODE="GFSIM1";
	public static final String FALLING_INPUT_SOURCE_2_MODE="GFSIM2";
	public static final String FALLING_INPUT_SOURCE_3_MODE="GFSIM3";
	public static final String FALLING_INPUT_SOURCE_4_MODE="GFSIM4";
	public static final String FALLING_INPUT_SOURCE_5_MODE="GFSIM5";
	public static final String FALLING_INPUT_SOURCE_6_MODE="GFSIM6";
	public static final String FALLING_INPUT_SOURCE_MODE_DELAY="after falling event phase delay";
	public static final String FALLING_INPUT_SOURCE_MODE_NO_DELAY="immediate";
	//GxASD0
	public static final String AUTO_SHUTDOWN_RESTART="GARSEN";
	public static final String AUTO_SHUTDOWN_AC_STATE="GASDAC";
	public static final String AUTO_SHUTDOWN_BD_STATE="GASDBD";
	public static final String AUTO_SHUTDOWN_PPS="GAS0E";
	public static final String AUTO_SHUTDOWN_CMP1="GAS1E";
	public static final String AUTO_SHUTDOWN_CMP2="GAS2E";
	public static final String AUTO_SHUTDOWN_CLC2="GAS3E";
	

	//viewer setting changed event types
	public static final String RISING_DEAD_BAND_COUNT_CHANGED="rdbchanged";
	/**
	 * Event type names for count changes; viewerSetting matches on the register alias instead, so
	 * none of these strings is compared in this class.
	 */
	public static final String RISING_BLANKING_COUNT_CHANGED="rbchanged";
	public static final String RISING_PHASE_DELAY_COUNT_CHANGED="rpdchanged";
	public static final String FALLING_DEAD_BAND_COUNT_CHANGED="fdbchanged";
	public static final String FALLING_BLANKING_COUNT_CHANGED="fbchanged";
	public static final String FALLING_PHASE_DELAY_COUNT_CHANGED="fpdchanged";
	
	// Pin fields
	private Pin pinCOGIN;
	/**
	 * Each pin has an alert id and message; reportAlert and removeAlert take the id, so an alert
	 * raised when a pin goes missing is cleared by the same id once the pin comes back.
	 */
	private static final int ALERT_ID_NO_COGIN_PIN=0;
	private static final String ALERT_MESSAGE_NO_COGIN_PIN="The COGIN input pin is not assigned to the COG module";
	private Pin pinCOGA;
	private static final int ALERT_ID_NO_COGA_PIN=1;
	private static final String ALERT_MESSAGE_NO_COGA_PIN="The COGA output pin is not assigned to the COG module";
	private Pin pinCOGB;
	private static final int ALERT_ID_NO_COGB_PIN=2;
	private static final String ALERT_MESSAGE_NO_COGB_PIN="The COGB output pin is not assigned to the COG module";
	private Pin pinCOGC;
	private static final int ALERT_ID_NO_COGC_PIN=3;
	private static final String ALERT_MESSAGE_NO_COGC_PIN="The COGC output pin is not assigned to the COG module";
	private Pin pinCOGD;
	private static final int ALERT_ID_NO_COGD_PIN=4;
	private static final String ALERT_MESSAGE_NO_COGD_PIN="The COGD output pin is not assigned to the COG module";
	
	/**
	 * Keys for additional settings stored on each initializer: the dead band uncertainty (one
	 * clock period) and the six derived times, each held as a formatted string such as "62.5 ns".
	 */
	public static final String COG_DEAD_BAND_UNCERTAINTY="dbu";
	/**
	 * Frequency used whenever the clock source option contains "HFINTOSC"; one period is
	 * 1/16000000 s = 62.5 ns.
	 */
	public static final double CLOCK_HFINTOSC=16000000;
	public static final String RISING_DEAD_BAND="risingdb";
	public static final String FALLING_DEAD_BAND="fallingdb";
	public static final String RISING_BLANKING="risingb";
	public static final String FALLING_BLANKING="fallingb";
	public static final String RISING_PHASE_DELAY="risingpd";
	public static final String FALLING_PHASE_DELAY="fallingpd";
	
	/**
	 * Time per count when a dead band source uses the delay chain, independent of any clock: for
	 * example, 10 counts give 10 × 5 ns = 50 ns.
	 */
	public static final double ASYNC_DELAY_ELEMENT=5e-09; //5ns
	
	/**
	 * Default mode constructor.
	 * 
	 * @param moduleBase
	 *            module base element
	 */
	public Cogv1DefaultMode(Module moduleBase) {
		// Registers this mode under the name "default", which getConfigurationDescription later
		// returns through getModeName.
		super(moduleBase,"default");
		// The model starts empty; enableMode or reloadConfiguration fills it, and the module name
		// "COG" is fixed here.
		this.model=new DefaultModuleModel("COG",null);
	}
	
	/**
	 * Called when a pin is assigned to this module. The pin's name in the using module is matched
	 * by substring against each expected name, and on a match the pin is stored, configured by its
	 * setter and its missing-pin alert is cleared. Each name is tested on its own, so a name
	 * containing two of the strings would be stored in both fields. The method always returns
	 * null.
	 */
	@Override
	public String pinAllocated(Pin pin) {
		String pinName = "COGIN";
		if (pin.getNameInUsingModule().contains(pinName)) {
			setCOGIN(pin,pinName);				
			removeAlert(ALERT_ID_NO_COGIN_PIN);
		}
		pinName = "COG1A";
		if (pin.getNameInUsingModule().contains(pinName)) {
			setCOGA(pin,pinName);				
			removeAlert(ALERT_ID_NO_COGA_PIN);
		}
		pinName = "COG1B";
		if (pin.getNameInUsingModule().contains(pinName)) {
			setCOGB(pin,pinName);				
			removeAlert(ALERT_ID_NO_COGB_PIN);
		}
		pinName = "COG1C";
		if (pin.getNameInUsingModule().contains(pinName)) {
			setCOGC(pin,pinName);				
			removeAlert(ALERT_ID_NO_COGC_PIN);
		}
		pinName = "COG1D";
		if (pin.getNameInUsingModule().contains(pinName)) {
			setCOGD(pin,pinName);				
			removeAlert(ALERT_ID_NO_COGD_PIN);
		}
		return null;
	}
	
	@Override
	public void pinDeallocated(Pin pin) {
		// When COGIN is taken away, an alert is raised only if
		// anyInitializerExceptSelectedUsesByAlias reports source 0 (rising or falling) or GAS0E as
		// enabled; otherwise losing the pin is silent. The field is cleared either way so that
		// later code treats the pin as unclaimed.
		if(pin.equals(pinCOGIN)){
			//raise warning if one of the input sources is used
			if(model.anyInitializerExceptSelectedUsesByAlias(RISING_INPUT_SOURCE_0,"enabled") || 
				model.anyInitializerExceptSelectedUsesByAlias(FALLING_INPUT_SOURCE_0,"enabled") ||
				model.anyInitializerExceptSelectedUsesByAlias(AUTO_SHUTDOWN_PPS,"enabled")){
				reportAlert(ALERT_ID_NO_COGIN_PIN, ALERT_MESSAGE_NO_COGIN_PIN);	
			}
			pinCOGIN=null;
		}
		// Output pins always raise their alert on removal because, unlike COGIN, they are claimed
		// without depending on any setting.
		if(pin.equals(pinCOGA)){
				reportAlert(ALERT_ID_NO_COGA_PIN, ALERT_MESSAGE_NO_COGA_PIN);	
				pinCOGA=null;
		}
		if(pin.equals(pinCOGB)){
			reportAlert(ALERT_ID_NO_COGB_PIN, ALERT_MESSAGE_NO_COGB_PIN);	
			pinCOGB=null;
		}
		if(pin.equals(pinCOGC)){
			reportAlert(ALERT_ID_NO_COGC_PIN, ALERT_MESSAGE_NO_COGC_PIN);	
			pinCOGC=null;
		}
		if(pin.equals(pinCOGD)){
			reportAlert(ALERT_ID_NO_COGD_PIN, ALERT_MESSAGE_NO_COGD_PIN);	
			pinCOGD=null;
		}
	}
	
	/**
	 * Builds an initializer holding the interface of every register in the module data, appends it
	 * to the model, selects it as the last index and then fills in the derived time strings. This
	 * derivation block is also written out in reloadConfiguration, pcgSettingChanged and
	 * viewerSetting, so a change to how times are derived has to be made in all four places to
	 * stay consistent.
	 */
	private void addNewInitializer(String name) {
		//create new initializer
		Initializer init=new Initializer(name);
		//get register data
		ModuleData moduleData=super.getModuleData();
		//add all the registers to the initializer
		Iterator<Register> registersIterator=moduleData.getRegistersIterator();
		while(registersIterator.hasNext()){
			init.add(registersIterator.next().getRegisterInterface());
		}
		//add to the model
		model.addInitializer(init);
		//select the new initializer
		model.setSelectedInitializer(model.getInitializers().size()-1);
		
		// The clock is read from the new initializer's own clock source option, so a fresh
		// initializer starts with times that match its default source.
		double clock=getClockValue(init);
		
		// Uncertainty is one clock period: with HFINTOSC, 1/16 MHz = 62.5e-9 s, formatted as "62.5
		// ns".
		String dbUncertainty=getDoubleToStringTime(getPeriod(clock));

		init.setAdditionalSetting(COG_DEAD_BAND_UNCERTAINTY, dbUncertainty);
		
		// Blanking and phase delay counts reuse the dead band source of the same edge, so a rising
		// count is always timed with the rising source and a falling count with the falling
		// source.
		String risingSync=init.getOptionByAlias(RISING_DEAD_BAND_SOURCE);
		String fallingSync=init.getOptionByAlias(FALLING_DEAD_BAND_SOURCE);
		
		// Example: a count option of "0x04" with a clock-based source at 16 MHz gives 4 × 62.5 ns
		// = 250 ns, stored as "250.0 ns".
		int counts=getDecimalCounts(init.getOptionByAlias(RISING_DEAD_BAND_COUNT));
		String time=getDoubleToStringTime(getCountTime(init, counts, risingSync));
		init.setAdditionalSetting(RISING_DEAD_BAND, time);
		
		counts=getDecimalCounts(init.getOptionByAlias(FALLING_DEAD_BAND_COUNT));
		time=getDoubleToStringTime(getCountTime(init, counts, fallingSync));
		init.setAdditionalSetting(FALLING_DEAD_BAND, time);
		
		counts=getDecimalCounts(init.getOptionByAlias(RISING_BLANKING_COUNT));
		time=getDoubleToStringTime(getCountTime(init, counts, risingSync));
		init.setAdditionalSetting(RISING_BLANKING, time);
		
		counts=getDecimalCounts(init.getOptionByAlias(FALLING_BLANKING_COUNT));
		time=getDoubleToStringTime(getCountTime(init, counts, fallingSync));
		init.setAdditionalSetting(FALLING_BLANKING, time);
		
		counts=getDecimalCounts(init.getOptionByAlias(RISING_PHASE_DELAY_COUNT));
		time=getDoubleToStringTime(getCountTime(init, counts, risingSync));
		init.setAdditionalSetting(RISING_PHASE_DELAY, time);
		
		counts=getDecimalCounts(init.getOptionByAlias(FALLING_PHASE_DELAY_COUNT));
		time=getDoubleToStringTime(getCountTime(init, counts, fallingSync));
		init.setAdditionalSetting(FALLING_PHASE_DELAY, time);
		
	}
	
	/**
	 * Refreshes the viewer from the model's selected index and initializer; callers run it after
	 * any change to the selection or to the list.
	 */
	private void displayCurrentInitializerSettings() {
		viewer.displayCurrentInitializerSettings(model.getSelectedInitializerIndex(), model.getSelectedInitializer());
	}
	
	@Override
	public ModeContainer getViewer() {
		return viewer;
	}
	
	@Override
	public void enableMode() {
		
		// At least one initializer must exist before the viewer is built, because the viewer shows
		// the selected one straight away.
		if(model.getInitializers().isEmpty()){
			addNewInitializer("initializerDefault");
			
		}
		
		ModuleData data = super.getModuleData();

		
		// The viewer receives the initializer list and the module-level settings for the clock
		// source, mode and both auto-shutdown states, which it presumably uses to fill its option
		// choices.
		viewer=new Cogv1DefaultModeViewer(model.getInitializers(),
				data.getSettingByAlias(COG_CLOCK_SOURCE),
				data.getSettingByAlias(COG_MODE),
				data.getSettingByAlias(AUTO_SHUTDOWN_AC_STATE),
				data.getSettingByAlias(AUTO_SHUTDOWN_BD_STATE));
		
		
		viewer.setName(getModuleName());
		// Registering this mode as listener sends every later viewer edit to viewerChanged.
		viewer.addViewerListener(this);
		//display current initializer settings
		displayCurrentInitializerSettings();

		//input pin has to be allocated manually by user
				
		//configure pins
		if (pinCOGA == null) {
			String pinName = "COG1A";
			if (PCGManager.getManager().isPinAvailable(pinName,moduleBase)){
				Pin pin = PCGManager.getManager().requestPin(pinName,moduleBase);
				setCOGA(pin,pinName);
			}
			else {
				reportAlert(ALERT_ID_NO_COGA_PIN, ALERT_MESSAGE_NO_COGA_PIN);
			}
		}
		if (pinCOGB == null) {
			String pinName = "COG1B";
			if (PCGManager.getManager().isPinAvailable(pinName,moduleBase)){
				Pin pin = PCGManager.getManager().requestPin(pinName,moduleBase);
				setCOGB(pin,pinName);
			}
			else {
				reportAlert(ALERT_ID_NO_COGB_PIN, ALERT_MESSAGE_NO_COGB_PIN);
			}
		}
		if (pinCOGC== null) {
			String pinName = "COG1C";
			if (PCGManager.getManager().isPinAvailable(pinName,moduleBase)){
				Pin pin = PCGManager.getManager().requestPin(pinName,moduleBase);
				setCOGC(pin,pinName);	
			}
			else {
				reportAlert(ALERT_ID_NO_COGC_PIN, ALERT_MESSAGE_NO_COGC_PIN);
			}
		}
		if (pinCOGD== null) {
			String pinName = "COG1D";
			if (PCGManager.getManager().isPinAvailable(pinName,moduleBase)){
				Pin pin = PCGManager.getManager().requestPin(pinName,moduleBase);
				setCOGD(pin,pinName);
			}
			else {
				reportAlert(ALERT_ID_NO_COGD_PIN, ALERT_MESSAGE_NO_COGD_PIN);
			}
		}
	}
	
	/**
	 * Subscribes to manager events so that pcgSettingChanged sees clock changes, then queues code
	 * generation for the current settings.
	 */
	@Override
	public void additionalActions() {
		//start listening to the PCG source
		PCGManager.getManager().addPCGListener(this);
		//generate code
		addToGenerateList();
		needsFocus();
	}
	
	/**
	 * Tears down in order: model, viewer (listener removed before its own cleanup), each held pin,
	 * then the manager subscription and the generation entry. Nulling each pin field lets a later
	 * enableMode request the outputs again.
	 */
	@Override
	public void cleanUp() {
		// clean up model
		if (model != null) {
			model.cleanUp();
		}
		// clean up viewer
		if (viewer != null) {
			viewer.removeViewerListener(this);
			viewer.cleanUp();
			viewer = null;
		}
		
		if (pinCOGIN != null) {
			PCGManager.getManager().releasePin(pinCOGIN);
			pinCOGIN = null;
		}
		if (pinCOGA != null) {
			PCGManager.getManager().releasePin(pinCOGA);
			pinCOGA = null;
		}
		if (pinCOGB != null) {
			PCGManager.getManager().releasePin(pinCOGB);
			pinCOGB = null;
		}
		if (pinCOGC != null) {
			PCGManager.getManager().releasePin(pinCOGC);
			pinCOGC = null;
		}
		if (pinCOGD != null) {
			PCGManager.getManager().releasePin(pinCOGD);
			pinCOGD = null;
		}
		//stop listening to the PCG source
		PCGManager.getManager().removePCGListener(this);
		//remove from generate list
		removeFromGenerateList();
	}
	
	/**
	 * Saves every initializer plus every pin currently held; a null pin field is simply left out
	 * rather than saved as missing.
	 */
	@Override
	public SaveConfigurationData getSaveConfiguration() {
		// prepare configuration data
		SaveConfigurationData retVal=new SaveConfigurationData(model.getInitializers());
		//add pins to retVal
		if (pinCOGA != null) {
			retVal.addUsedPin(pinCOGA, true);
		}
		if (pinCOGB != null) {
			retVal.addUsedPin(pinCOGB, true);
		}
		if (pinCOGC != null) {
			retVal.addUsedPin(pinCOGC, true);
		}
		if (pinCOGD != null) {
			retVal.addUsedPin(pinCOGD, true);
		}
		if (pinCOGIN != null) {
			retVal.addUsedPin(pinCOGIN, true);
		}
		return retVal;
	}
	
	@Override
	public String getConfigurationDescription() {
		// The saved configuration is described only by the mode name given in the constructor,
		// "default".
		return getModeName();
	}
	
	/**
	 * Taking the mode off the generate list stops repeat generation; setting the flag lets
	 * viewerChanged put it back on the next real edit.
	 */
	@Override
	public void codeGenerationSuccessful() {
		//don't generate code for the next change
		removeFromGenerateList();
		codeGenerated=true;
	}
	
	@Override
	public void codeGenerationFailed() {
	}
	
	@Override
	public ModuleConfigurationModel getDataModel() {
		// Data Model that is used to generate the code.
		return model;
	}

	/**
	 * Reloads the configuration.
	 */
	@Override
	public String reloadConfiguration(ReloadModuleData data) {
		// always returns a null string
		Iterator <ReloadModuleData.ReloadedInitializer> initializers = data.getInitializersIterator();
		//get register data
		ModuleData moduleData=super.getModuleData();
				
		while (initializers.hasNext()) {
			//get initializer
			ReloadModuleData.ReloadedInitializer reloaded = initializers.next();
			//create initializer using data from the file
			Initializer init=new Initializer(reloaded.getName());
			// Each reloaded initializer gets the full register set first, so every saved option
			// has a register to land in when setOption runs below.
			init.setComment(reloaded.getComment());
			//add all the registers to the initializer
			Iterator<Register> registersIterator=moduleData.getRegistersIterator();
			while(registersIterator.hasNext()){
				init.add(registersIterator.next().getRegisterInterface());
			}
			//add options to the newly created initializer
			Iterator<String> settings=reloaded.getSettings();
			while(settings.hasNext()){
				String settingName=settings.next();
				// Options are applied by their saved setting name, not by alias; only settings
				// present in the file are changed and the rest keep their register defaults.
				init.setOption(settingName, reloaded.getOption(settingName));
			}
					
			// Same derivation as in addNewInitializer, run after the saved options are applied so
			// the times reflect the saved clock source, dead band sources and counts.
			double clock=getClockValue(init);
			
			String dbUncertainty=getDoubleToStringTime(getPeriod(clock));
			init.setAdditionalSetting(COG_DEAD_BAND_UNCERTAINTY, dbUncertainty);
			
			String risingSync=init.getOptionByAlias(RISING_DEAD_BAND_SOURCE);
			String fallingSync=init.getOptionByAlias(FALLING_DEAD_BAND_SOURCE);
			
			int counts=getDecimalCounts(init.getOptionByAlias(RISING_DEAD_BAND_COUNT));
			String time=getDoubleToStringTime(getCountTime(init, counts, risingSync));
			init.setAdditionalSetting(RISING_DEAD_BAND, time);
			
			counts=getDecimalCounts(init.getOptionByAlias(FALLING_DEAD_BAND_COUNT));
			time=getDoubleToStringTime(getCountTime(init, counts, fallingSync));
			init.setAdditionalSetting(FALLING_DEAD_BAND, time);
			
			counts=getDecimalCounts(init.getOptionByAlias(RISING_BLANKING_COUNT));
			time=getDoubleToStringTime(getCountTime(init, counts, risingSync));
			init.setAdditionalSetting(RISING_BLANKING, time);
			
			counts=getDecimalCounts(init.getOptionByAlias(FALLING_BLANKING_COUNT));
			time=getDoubleToStringTime(getCountTime(init, counts, fallingSync));
			init.setAdditionalSetting(FALLING_BLANKING, time);
			
			counts=getDecimalCounts(init.getOptionByAlias(RISING_PHASE_DELAY_COUNT));
			time=getDoubleToStringTime(getCountTime(init, counts, risingSync));
			init.setAdditionalSetting(RISING_PHASE_DELAY, time);
			
			counts=getDecimalCounts(init.getOptionByAlias(FALLING_PHASE_DELAY_COUNT));
			time=getDoubleToStringTime(getCountTime(init, counts, fallingSync));
			init.setAdditionalSetting(FALLING_PHASE_DELAY, time);
					
			//add to the model
			model.addInitializer(init);
		}
		//configure pins
		if (pinCOGA == null) {
			String pinName = "COG1A";
			if (PCGManager.getManager().isPinAvailable(pinName,moduleBase)){
				Pin pin = PCGManager.getManager().requestPin(pinName,moduleBase);
				setCOGA(pin,pinName);
			}
			else {
				reportAlert(ALERT_ID_NO_COGA_PIN, ALERT_MESSAGE_NO_COGA_PIN);
			}
		}
		if (pinCOGB == null) {
			String pinName = "COG1B";
			if (PCGManager.getManager().isPinAvailable(pinName,moduleBase)){
				Pin pin = PCGManager.getManager().requestPin(pinName,moduleBase);
				setCOGB(pin,pinName);
			}
			else {
				reportAlert(ALERT_ID_NO_COGB_PIN, ALERT_MESSAGE_NO_COGB_PIN);
			}
		}
		if (pinCOGC== null) {
			String pinName = "COG1C";
			if (PCGManager.getManager().isPinAvailable(pinName,moduleBase)){
				Pin pin = PCGManager.getManager().requestPin(pinName,moduleBase);
				setCOGC(pin,pinName);	
			}
			else {
				reportAlert(ALERT_ID_NO_COGC_PIN, ALERT_MESSAGE_NO_COGC_PIN);
			}
		}
		if (pinCOGD== null) {
			String pinName = "COG1D";
			if (PCGManager.getManager().isPinAvailable(pinName,moduleBase)){
				Pin pin = PCGManager.getManager().requestPin(pinName,moduleBase);
				setCOGD(pin,pinName);
			}
			else {
				reportAlert(ALERT_ID_NO_COGD_PIN, ALERT_MESSAGE_NO_COGD_PIN);
			}
		}
		//initialize input pin
		if ((model.anyInitializerUsesByAlias(RISING_INPUT_SOURCE_0,"enabled")||
			model.anyInitializerUsesByAlias(FALLING_INPUT_SOURCE_0,"enabled")||
			model.anyInitializerUsesByAlias(AUTO_SHUTDOWN_PPS,"enabled"))	&&
			pinCOGIN==null){
			String pinName="COGIN";
			//check the availability of the pin
			if(PCGManager.getManager().isPinAvailable(pinName,moduleBase)){
				//request a pin allocation
				Pin pin=PCGManager.getManager().requestPin(pinName,moduleBase);
				setCOGIN(pin,pinName);
			}							
		}
		//request other modules
		if ((model.anyInitializerUsesByAlias(RISING_INPUT_SOURCE_1,"enabled")||model.anyInitializerUsesByAlias(FALLING_INPUT_SOURCE_1,"enabled")||
				model.anyInitializerUsesByAlias(AUTO_SHUTDOWN_CMP1,"enabled"))&& 
				!usesModule("CMP1")){
			requestModule("CMP1",null,this);
		}
		if((model.anyInitializerUsesByAlias(RISING_INPUT_SOURCE_2,"enabled")||model.anyInitializerUsesByAlias(FALLING_INPUT_SOURCE_2,"enabled")||
				model.anyInitializerUsesByAlias(AUTO_SHUTDOWN_CMP2,"enabled"))&& 
				!usesModule("CMP2")){
			requestModule("CMP2",null,this);
		}
		if((model.anyInitializerUsesByAlias(RISING_INPUT_SOURCE_3,"enabled")||model.anyInitializerUsesByAlias(FALLING_INPUT_SOURCE_3,"enabled"))&& 
				!usesModule("CLC1")){
			requestModule("CLC1",null,this);
		}
		if((model.anyInitializerUsesByAlias(RISING_INPUT_SOURCE_4,"enabled")||model.anyInitializerUsesByAlias(FALLING_INPUT_SOURCE_4,"enabled"))&& 
				!usesModule("CCP1")){
			requestModule("CCP1","PWM",this);
		}
		if((model.anyInitializerUsesByAlias(RISING_INPUT_SOURCE_5,"enabled")||model.anyInitializerUsesByAlias(FALLING_INPUT_SOURCE_5,"enabled"))&& 
				!usesModule("CCP2")){
			requestModule("CCP2","PWM",this);
		}
		if((model.anyInitializerUsesByAlias(RISING_INPUT_SOURCE_6,"enabled")||model.anyInitializerUsesByAlias(FALLING_INPUT_SOURCE_6,"enabled"))&& 
				!usesModule("PWM3")){
			requestModule("PWM3",null,this);
		}
		if((model.anyInitializerUsesByAlias(AUTO_SHUTDOWN_CLC2,"enabled"))&& 
				!usesModule("CLC2")){
			requestModule("CLC2",null,this);
		}
		return null;
	}
	
	/**
	 * Classpath resource used as the template for the generated C source; getHTemplate gives its
	 * header counterpart.
	 */
	@Override
	public String getCTemplate() {
		// any C template
		return "/dallarel/templates/noninterrupt/template_c.c";
	}

	@Override
	public String getHTemplate() {
		// any H template
		return "/dallarel/templates/noninterrupt/template_h.h";
	}
	
	/**
	 * Handles only "clockChanged". The system clock affects only initializers whose clock source
	 * contains "FOSC", which matches both "FOSC" and "FOSC/4", so only those get their uncertainty
	 * and six derived times recomputed; HFINTOSC initializers keep their fixed 16 MHz values.
	 */
	@Override
	public void pcgSettingChanged(PCGEvent evt) {
		if(evt.getEventType().equals("clockChanged")){
			List<Initializer> initializers=model.getInitializers();
			for(int i=0;i<initializers.size();i++){
				Initializer init=initializers.get(i);
				String clkSrc=init.getOptionByAlias(COG_CLOCK_SOURCE);
				// Example: if the system clock changes to 32 MHz, a "FOSC/4" source gives 8 MHz,
				// so the uncertainty becomes 1/8 MHz = 125 ns.
				if(clkSrc.contains("FOSC")){
					//recalculate dead-band uncertainty
					String dbUncertainty=getDoubleToStringTime(getPeriod(getClockValue(init)));
					init.setAdditionalSetting(COG_DEAD_BAND_UNCERTAINTY, dbUncertainty);
					//get source options
					String risingSync=init.getOptionByAlias(RISING_DEAD_BAND_SOURCE);
					String fallingSync=init.getOptionByAlias(FALLING_DEAD_BAND_SOURCE);
					//recalculate rising dead-band
					int counts=getDecimalCounts(init.getOptionByAlias(RISING_DEAD_BAND_COUNT));
					String time=getDoubleToStringTime(getCountTime(init, counts, risingSync));
					init.setAdditionalSetting(RISING_DEAD_BAND, time);
					//recalculate falling dead-band
					counts=getDecimalCounts(init.getOptionByAlias(FALLING_DEAD_BAND_COUNT));
					time=getDoubleToStringTime(getCountTime(init, counts, fallingSync));
					init.setAdditionalSetting(FALLING_DEAD_BAND, time);
					//recalculate rising blanking
					counts=getDecimalCounts(init.getOptionByAlias(RISING_BLANKING_COUNT));
					time=getDoubleToStringTime(getCountTime(init, counts, risingSync));
					init.setAdditionalSetting(RISING_BLANKING, time);
					//recalculate falling blanking
					counts=getDecimalCounts(init.getOptionByAlias(FALLING_BLANKING_COUNT));
					time=getDoubleToStringTime(getCountTime(init, counts, fallingSync));
					init.setAdditionalSetting(FALLING_BLANKING, time);
					//recalculate rising phase delay
					counts=getDecimalCounts(init.getOptionByAlias(RISING_PHASE_DELAY_COUNT));
					time=getDoubleToStringTime(getCountTime(init, counts, risingSync));
					init.setAdditionalSetting(RISING_PHASE_DELAY, time);
					//recalculate falling phase delay
					counts=getDecimalCounts(init.getOptionByAlias(FALLING_PHASE_DELAY_COUNT));
					time=getDoubleToStringTime(getCountTime(init, counts, fallingSync));
					init.setAdditionalSetting(FALLING_PHASE_DELAY, time);
					//update viewer
					viewer.displayCurrentInitializerSettings(model.getSelectedInitializerIndex(),model.getSelectedInitializer());
				}
			}
			//check if PCG settings changed actually change this module's settings
			if(model.anyInitializerUsesByAlias(COG_CLOCK_SOURCE, "FOSC") ||
					model.anyInitializerUsesByAlias(COG_CLOCK_SOURCE, "FOSC/4")){
				//regenerate code
				addToGenerateList();
				needsFocus();
			}
		}
	}
	
	/**
	 * Sends "action" events to viewerAction and "setting" events to viewerSetting; other types are
	 * only checked for the regeneration rule below.
	 */
	@Override
	public void viewerChanged(ViewerEvent ve) {
		// get event type and proceed depending on it
		String property = ve.getProperty();
		String type = ve.getType();
		//handle actions
		if (type.equals("action")) { 
			viewerAction(ve);
			//handle settings
		} else if (type.equals("setting")) {
			viewerSetting(ve);
		}
		if (codeGenerated) {
			// Selecting another initializer changes no settings, so it is the one event that does
			// not put the mode back on the generate list after a generation.
			if (!property.equals("initializerChanged")) {
				//regenerate code after the first change following code generation
				codeGenerated = false;
				addToGenerateList();
			}
		}
	}
	
	//action handler
	private void viewerAction(ViewerEvent ve){
		String property = ve.getProperty();
		if (property.equals("addInitializer")) { //ADD
			// getInitializerUniqueName builds a name from "initializerNew" that does not clash
			// with the names in the current list.
			addNewInitializer(Initializer.getInitializerUniqueName("initializerNew",model.getInitializers()));
			//display current initializer settings
			displayCurrentInitializerSettings();
		} else if (property.equals("removeInit")) { //REMOVE
			//check if it is the last initializer using the input to release the pin if not used anymore
			if(!model.anyInitializerExceptSelectedUsesByAlias(RISING_INPUT_SOURCE_0,"enabled") && 
					!model.anyInitializerExceptSelectedUsesByAlias(FALLING_INPUT_SOURCE_0,"enabled")&&
					!model.anyInitializerExceptSelectedUsesByAlias(AUTO_SHUTDOWN_PPS,"enabled")){
				if (pinCOGIN != null) {
					PCGManager.getManager().releasePin(pinCOGIN);
					pinCOGIN = null;
				}
			}
			//release modules
			if(!model.anyInitializerExceptSelectedUsesByAlias(RISING_INPUT_SOURCE_1,"enabled") && 
					!model.anyInitializerExceptSelectedUsesByAlias(FALLING_INPUT_SOURCE_1,"enabled")&&
					!model.anyInitializerExceptSelectedUsesByAlias(AUTO_SHUTDOWN_CMP1,"enabled")){
				if(usesModule("CMP1")){
					releaseModule("CMP1", this);
				}
			}
			if(!model.anyInitializerExceptSelectedUsesByAlias(RISING_INPUT_SOURCE_2,"enabled") && 
					!model.anyInitializerExceptSelectedUsesByAlias(FALLING_INPUT_SOURCE_2,"enabled")&&
					!model.anyInitializerExceptSelectedUsesByAlias(AUTO_SHUTDOWN_CMP2,"enabled")){
				if(usesModule("CMP2")){
					releaseModule("CMP2", this);
				}
			}
			if(!model.anyInitializerExceptSelectedUsesByAlias(RISING_INPUT_SOURCE_3,"enabled") && 
					!model.anyInitializerExceptSelectedUsesByAlias(FALLING_INPUT_SOURCE_3,"enabled")){
				if(usesModule("CLC1")){
					releaseModule("CLC1", this);
				}
			}
			if(!model.anyInitializerExceptSelectedUsesByAlias(RISING_INPUT_SOURCE_4,"enabled") && 
					!model.anyInitializerExceptSelectedUsesByAlias(FALLING_INPUT_SOURCE_4,"enabled")){
				if(usesModule("CCP1")){
					releaseModule("CCP1", this);
				}
			}
			if(!model.anyInitializerExceptSelectedUsesByAlias(RISING_INPUT_SOURCE_5,"enabled") && 
					!model.anyInitializerExceptSelectedUsesByAlias(FALLING_INPUT_SOURCE_5,"enabled")){
				if(usesModule("CCP2")){
					releaseModule("CCP2", this);
				}
			}
			if(!model.anyInitializerExceptSelectedUsesByAlias(RISING_INPUT_SOURCE_6,"enabled") && 
					!model.anyInitializerExceptSelectedUsesByAlias(FALLING_INPUT_SOURCE_6,"enabled")){
				if(usesModule("PWM3")){
					releaseModule("PWM3", this);
				}
			}
			if(!model.anyInitializerExceptSelectedUsesByAlias(AUTO_SHUTDOWN_CLC2,"enabled")){
				if(usesModule("CLC2")){
					releaseModule("CLC2", this);
				}
			}
			//remove initializer from model
			model.removeSelectedInitializer();
			//display current initializer settings
			displayCurrentInitializerSettings();
		} else if (property.equals("initializerChanged")) { //SELECT
			//set index of new initializer
			int selectedInitializerIndex=(Integer) ve.getValue();
			model.setSelectedInitializer(selectedInitializerIndex);
			//display current initializer settings
			displayCurrentInitializerSettings();
		}else if (property.equals("initializerNameChanged")) {
			model.setSelectedInitializerName(ve.getValue().toString());
		}else if (property.equals("initializerComment")) {
			model.setSelectedInitializerComment(ve.getValue().toString());
		}
	}
	
	//settings handler
	private void viewerSetting(ViewerEvent ve){
		String property=ve.getProperty();
		String option=ve.getValue().toString();
		Initializer init=model.getSelectedInitializer();
		int counts;
		String risingSync;
		String fallingSync;
		
		// Clock source edits update the model before recomputing because getCountTime reads the
		// clock back from the initializer through getClockValue. The uncertainty and all six times
		// are refreshed, since every clock-based count changes with the clock.
		if(property.equals(COG_CLOCK_SOURCE)){
			double clock;
			// "FOSC/4" is tested before "FOSC" because both strings contain "FOSC"; any option
			// with neither is treated as HFINTOSC. Example: a 32 MHz system clock with "FOSC/4"
			// gives 8 MHz, and a period of 125 ns.
			if(option.contains("FOSC/4")) {
				
				clock=PCGManager.getManager().getClockFrequency()/4.0;
			}
			else if(option.contains("FOSC")){
				clock=PCGManager.getManager().getClockFrequency();
				
			} else {
				//hfintosc
				clock=CLOCK_HFINTOSC;
				
			}
			//update source
			model.updateSelectedInitializerByAlias(COG_CLOCK_SOURCE,option);
			//update uncertainty
			String dbUncertainty=getDoubleToStringTime(getPeriod(clock));
			init.setAdditionalSetting(COG_DEAD_BAND_UNCERTAINTY, dbUncertainty);
			viewer.setUncertainty(dbUncertainty);
			//update source options
			risingSync=init.getOptionByAlias(RISING_DEAD_BAND_SOURCE);
			fallingSync=init.getOptionByAlias(FALLING_DEAD_BAND_SOURCE);
			//update rising dead-band
			counts=getDecimalCounts(init.getOptionByAlias(RISING_DEAD_BAND_COUNT));
			String time=getDoubleToStringTime(getCountTime(init, counts, risingSync));
			init.setAdditionalSetting(RISING_DEAD_BAND, time);
			viewer.setRisingDB(time);
			//update falling dead-band
			counts=getDecimalCounts(init.getOptionByAlias(FALLING_DEAD_BAND_COUNT));
			time=getDoubleToStringTime(getCountTime(init, counts, fallingSync));
			init.setAdditionalSetting(FALLING_DEAD_BAND, time);
			viewer.setFallingDB(time);
			//update rising blanking
			counts=getDecimalCounts(init.getOptionByAlias(RISING_BLANKING_COUNT));
			time=getDoubleToStringTime(getCountTime(init, counts, risingSync));
			init.setAdditionalSetting(RISING_BLANKING, time);
			viewer.setRisingB(time);
			//update falling blanking
			counts=getDecimalCounts(init.getOptionByAlias(FALLING_BLANKING_COUNT));
			time=getDoubleToStringTime(getCountTime(init, counts, fallingSync));
			init.setAdditionalSetting(FALLING_BLANKING, time);
			viewer.setFallingB(time);
			//update rising phase delay
			counts=getDecimalCounts(init.getOptionByAlias(RISING_PHASE_DELAY_COUNT));
			time=getDoubleToStringTime(getCountTime(init, counts, risingSync));
			init.setAdditionalSetting(RISING_PHASE_DELAY, time);
			viewer.setRisingPD(time);
			//update falling phase delay
			counts=getDecimalCounts(init.getOptionByAlias(FALLING_PHASE_DELAY_COUNT));
			time=getDoubleToStringTime(getCountTime(init, counts, fallingSync));
			init.setAdditionalSetting(FALLING_PHASE_DELAY, time);
			viewer.setFallingPD(time);
			// Returning here skips the pin and module checks and the final model update, which the
			// line above has already done.
			return;
		}		
		// The new source arrives in option, so it is passed straight to getCountTime; reading the
		// alias would still return the old source, since the model is only updated at the end of
		// the method. Dead band, blanking and phase delay for this edge are all recomputed because
		// they share the source.
		if(property.equals(RISING_DEAD_BAND_SOURCE)){
			//recalculate rising dead-band
			counts=getDecimalCounts(init.getOptionByAlias(RISING_DEAD_BAND_COUNT));
			String time=getDoubleToStringTime(getCountTime(init, counts, option));
			init.setAdditionalSetting(RISING_DEAD_BAND, time);
			viewer.setRisingDB(time);
			//recalculate rising blanking
			counts=getDecimalCounts(init.getOptionByAlias(RISING_BLANKING_COUNT));
			time=getDoubleToStringTime(getCountTime(init, counts, option));
			init.setAdditionalSetting(RISING_BLANKING, time);
			viewer.setRisingB(time);
			//recalculate rising phase delay
			counts=getDecimalCounts(init.getOptionByAlias(RISING_PHASE_DELAY_COUNT));
			time=getDoubleToStringTime(getCountTime(init, counts, option));
			init.setAdditionalSetting(RISING_PHASE_DELAY, time);
			viewer.setRisingPD(time);
		}else if(property.equals(FALLING_DEAD_BAND_SOURCE)){
			//recalculate falling dead-band
			counts=getDecimalCounts(init.getOptionByAlias(FALLING_DEAD_BAND_COUNT));
			String time=getDoubleToStringTime(getCountTime(init, counts, option));
			init.setAdditionalSetting(FALLING_DEAD_BAND, time);
			viewer.setFallingDB(time);
			//recalculate falling blanking
			counts=getDecimalCounts(init.getOptionByAlias(FALLING_BLANKING_COUNT));
			time=getDoubleToStringTime(getCountTime(init, counts, option));
			init.setAdditionalSetting(FALLING_BLANKING, time);
			viewer.setFallingB(time);
			//recalculate falling phase delay
			counts=getDecimalCounts(init.getOptionByAlias(FALLING_PHASE_DELAY_COUNT));
			time=getDoubleToStringTime(getCountTime(init, counts, option));
			init.setAdditionalSetting(FALLING_PHASE_DELAY, time);
			viewer.setFallingPD(time);
		}else if(property.equals(RISING_DEAD_BAND_COUNT)){
			// The new count comes from the event, while the source is read from the initializer,
			// which is unchanged by a count edit.
			counts=getDecimalCounts(option);
			risingSync=init.getOptionByAlias(RISING_DEAD_BAND_SOURCE);
			String time=getDoubleToStringTime(getCountTime(init, counts, risingSync));
			init.setAdditionalSetting(RISING_DEAD_BAND, time);
			viewer.setRisingDB(time);
		}else if(property.equals(FALLING_DEAD_BAND_COUNT)){
			counts=getDecimalCounts(option);
			fallingSync=init.getOptionByAlias(FALLING_DEAD_BAND_SOURCE);
			String time=getDoubleToStringTime(getCountTime(init, counts, fallingSync));
			init.setAdditionalSetting(FALLING_DEAD_BAND, time);
			viewer.setFallingDB(time);
		}else if(property.equals(RISING_BLANKING_COUNT)){
			counts=getDecimalCounts(option);
			risingSync=init.getOptionByAlias(RISING_DEAD_BAND_SOURCE);
			String time=getDoubleToStringTime(getCountTime(init, counts, risingSync));
			init.setAdditionalSetting(RISING_BLANKING, time);
			viewer.setRisingB(time);
		}else if(property.equals(FALLING_BLANKING_COUNT)){
			counts=getDecimalCounts(option);
			fallingSync=init.getOptionByAlias(FALLING_DEAD_BAND_SOURCE);
			String time=getDoubleToStringTime(getCountTime(init, counts, fallingSync));
			init.setAdditionalSetting(FALLING_BLANKING, time);
			viewer.setFallingB(time);
		}else if(property.equals(RISING_PHASE_DELAY_COUNT)){
			counts=getDecimalCounts(option);
			risingSync=init.getOptionByAlias(RISING_DEAD_BAND_SOURCE);
			String time=getDoubleToStringTime(getCountTime(init, counts, risingSync));
			init.setAdditionalSetting(RISING_PHASE_DELAY, time);
			viewer.setRisingPD(time);
		}else if(property.equals(FALLING_PHASE_DELAY_COUNT)){
			counts=getDecimalCounts(option);
			fallingSync=init.getOptionByAlias(FALLING_DEAD_BAND_SOURCE);
			String time=getDoubleToStringTime(getCountTime(init, counts, fallingSync));
			init.setAdditionalSetting(FALLING_PHASE_DELAY, time);
			viewer.setFallingPD(time);
		}
		//check if there is a need to allocate/deallocate pins, request/release modules
		//COGIN pin
		if((property.equals(RISING_INPUT_SOURCE_0) && option.equals("enabled") ||
				property.equals(FALLING_INPUT_SOURCE_0) && option.equals("enabled") || 
				property.equals(AUTO_SHUTDOWN_PPS) && option.equals("enabled"))&& 
				pinCOGIN==null){
			//check the availability of the pin
			if(PCGManager.getManager().isPinAvailable("COGIN",moduleBase)){
				//request a pin allocation
				Pin pin=PCGManager.getManager().requestPin("COGIN",moduleBase);
				setCOGIN(pin,"COGIN");
				
				//remove alert
				removeAlert(ALERT_ID_NO_COGIN_PIN);
			}
			else{
				//report alert
				reportAlert(ALERT_ID_NO_COGIN_PIN, ALERT_MESSAGE_NO_COGIN_PIN);
			}
			
			
		}else if((property.equals(RISING_INPUT_SOURCE_0) && option.equals("disabled") &&
				!model.anyInitializerExceptSelectedUsesByAlias(RISING_INPUT_SOURCE_0,"enabled") && !model.anyInitializerUsesByAlias(FALLING_INPUT_SOURCE_0,"enabled")&&
				!model.anyInitializerUsesByAlias(AUTO_SHUTDOWN_PPS, "enabled")||
				property.equals(FALLING_INPUT_SOURCE_0) && option.equals("disabled") && !model.anyInitializerExceptSelectedUsesByAlias(FALLING_INPUT_SOURCE_0,"enabled") && 
				!model.anyInitializerUsesByAlias(RISING_INPUT_SOURCE_0,"enabled")&&
				!model.anyInitializerUsesByAlias(AUTO_SHUTDOWN_PPS, "enabled")||
				property.equals(AUTO_SHUTDOWN_PPS) && option.equals("disabled") && !model.anyInitializerExceptSelectedUsesByAlias(AUTO_SHUTDOWN_PPS,"enabled")&&
				!model.anyInitializerUsesByAlias(RISING_INPUT_SOURCE_0,"enabled") &&
				!model.anyInitializerUsesByAlias(FALLING_INPUT_SOURCE_0,"enabled"))&&
				pinCOGIN!=null){
			PCGManager.getManager().releasePin(pinCOGIN);
			pinCOGIN=null;
			
			//remove alert
			removeAlert(ALERT_ID_NO_COGIN_PIN);
		}
		//CMP1 and CMP2
		if(property.equals(RISING_INPUT_SOURCE_1)||property.equals(FALLING_INPUT_SOURCE_1)||property.equals(AUTO_SHUTDOWN_CMP1)){
			if(option.equals("enabled") && !usesModule("CMP1")) {
				requestModule("CMP1",null,this);
			} else if(usesModule("CMP1")&& option.equals("disabled")&&
					(property.equals(RISING_INPUT_SOURCE_1) && !model.anyInitializerExceptSelectedUsesByAlias(RISING_INPUT_SOURCE_1,"enabled") && 
					!model.anyInitializerUsesByAlias(FALLING_INPUT_SOURCE_1,"enabled")&&
					!model.anyInitializerUsesByAlias(AUTO_SHUTDOWN_CMP1,"enabled")||
					property.equals(FALLING_INPUT_SOURCE_1)&& !model.anyInitializerExceptSelectedUsesByAlias(FALLING_INPUT_SOURCE_1,"enabled") && 
					!model.anyInitializerUsesByAlias(RISING_INPUT_SOURCE_1,"enabled")&&
					!model.anyInitializerUsesByAlias(AUTO_SHUTDOWN_CMP1,"enabled")||
					property.equals(AUTO_SHUTDOWN_CMP1)&&!model.anyInitializerExceptSelectedUsesByAlias(AUTO_SHUTDOWN_CMP1,"enabled")&&
					!model.anyInitializerUsesByAlias(FALLING_INPUT_SOURCE_1,"enabled")&&
					!model.anyInitializerUsesByAlias(RISING_INPUT_SOURCE_1,"enabled"))) {
						releaseModule("CMP1", this);
			}
		}
		// Same rule as CMP1, for source 2 and GAS2E.
		if(property.equals(RISING_INPUT_SOURCE_2)||property.equals(FALLING_INPUT_SOURCE_2)||property.equals(AUTO_SHUTDOWN_CMP2)){
			if(option.equals("enabled") && !usesModule("CMP2")) {
				requestModule("CMP2",null,this);
			} else if(usesModule("CMP2")&& option.equals("disabled")&&
					(property.equals(RISING_INPUT_SOURCE_2) && !model.anyInitializerExceptSelectedUsesByAlias(RISING_INPUT_SOURCE_2,"enabled") && 
					!model.anyInitializerUsesByAlias(FALLING_INPUT_SOURCE_2,"enabled")&&
					!model.anyInitializerUsesByAlias(AUTO_SHUTDOWN_CMP2,"enabled")||
					property.equals(FALLING_INPUT_SOURCE_2)&& !model.anyInitializerExceptSelectedUsesByAlias(FALLING_INPUT_SOURCE_2,"enabled") && 
					!model.anyInitializerUsesByAlias(RISING_INPUT_SOURCE_2,"enabled")&&
					!model.anyInitializerUsesByAlias(AUTO_SHUTDOWN_CMP2,"enabled")||
					property.equals(AUTO_SHUTDOWN_CMP2)&&!model.anyInitializerExceptSelectedUsesByAlias(AUTO_SHUTDOWN_CMP2,"enabled")&&
					!model.anyInitializerUsesByAlias(FALLING_INPUT_SOURCE_2,"enabled")&&
					!model.anyInitializerUsesByAlias(RISING_INPUT_SOURCE_2,"enabled"))) {
						releaseModule("CMP2", this);
			}
		}
		//CLC1 and CLC2
		if(property.equals(RISING_INPUT_SOURCE_3)||property.equals(FALLING_INPUT_SOURCE_3)){
			if(option.equals("enabled") && !usesModule("CLC1")) {
				requestModule("CLC1",null,this);
			} else if(usesModule("CLC1")&& option.equals("disabled")&&
				(property.equals(RISING_INPUT_SOURCE_3) && !model.anyInitializerExceptSelectedUsesByAlias(RISING_INPUT_SOURCE_3,"enabled") && 
				!model.anyInitializerUsesByAlias(FALLING_INPUT_SOURCE_3,"enabled")||
				property.equals(FALLING_INPUT_SOURCE_3)&& !model.anyInitializerExceptSelectedUsesByAlias(FALLING_INPUT_SOURCE_3,"enabled") && 
				!model.anyInitializerUsesByAlias(RISING_INPUT_SOURCE_3,"enabled"))) {
					releaseModule("CLC1", this);
			}
		}
		// CLC2 depends only on GAS3E, so it is released as soon as no other initializer enables
		// that alias.
		if(property.equals(AUTO_SHUTDOWN_CLC2)){
			if(option.equals("enabled") && !usesModule("CLC2")) {
				requestModule("CLC2",null,this);
			} else if(usesModule("CLC2")&& option.equals("disabled")&&
					!model.anyInitializerExceptSelectedUsesByAlias(AUTO_SHUTDOWN_CLC2,"enabled")){
						releaseModule("CLC2", this);
			}
		}
		//CCP1 AND CCP2
		if(property.equals(RISING_INPUT_SOURCE_4)||property.equals(FALLING_INPUT_SOURCE_4)){
			if(option.equals("enabled") && !usesModule("CCP1")) {
				requestModule("CCP1","PWM",this);
			} else if(usesModule("CCP1")&& option.equals("disabled")&&
					(property.equals(RISING_INPUT_SOURCE_4) && !model.anyInitializerExceptSelectedUsesByAlias(RISING_INPUT_SOURCE_4,"enabled") && 
					!model.anyInitializerUsesByAlias(FALLING_INPUT_SOURCE_4,"enabled")||
					property.equals(FALLING_INPUT_SOURCE_4)&& !model.anyInitializerExceptSelectedUsesByAlias(FALLING_INPUT_SOURCE_4,"enabled") && 
					!model.anyInitializerUsesByAlias(RISING_INPUT_SOURCE_4,"enabled"))) {
						releaseModule("CCP1", this);
			}
		}
		if(property.equals(RISING_INPUT_SOURCE_5)||property.equals(FALLING_INPUT_SOURCE_5)){
			if(option.equals("enabled") && !usesModule("CCP2")) {
				requestModule("CCP2","PWM",this);
			} else if(usesModule("CCP2")&& option.equals("disabled")&&
					(property.equals(RISING_INPUT_SOURCE_5) && !model.anyInitializerExceptSelectedUsesByAlias(RISING_INPUT_SOURCE_5,"enabled") && 
					!model.anyInitializerUsesByAlias(FALLING_INPUT_SOURCE_5,"enabled")||
					property.equals(FALLING_INPUT_SOURCE_5)&& !model.anyInitializerExceptSelectedUsesByAlias(FALLING_INPUT_SOURCE_5,"enabled") && 
					!model.anyInitializerUsesByAlias(RISING_INPUT_SOURCE_5,"enabled"))) {
						releaseModule("CCP2", this);
			}
		}
		//PWM3
		if(property.equals(RISING_INPUT_SOURCE_6)||property.equals(FALLING_INPUT_SOURCE_6)){
			if(option.equals("enabled") && !usesModule("PWM3")) {
				requestModule("PWM3",null,this);
			} else if(usesModule("PWM3")&& option.equals("disabled")&&
					(property.equals(RISING_INPUT_SOURCE_6) && !model.anyInitializerExceptSelectedUsesByAlias(RISING_INPUT_SOURCE_6,"enabled") && 
					!model.anyInitializerUsesByAlias(FALLING_INPUT_SOURCE_6,"enabled")||
					property.equals(FALLING_INPUT_SOURCE_6)&& !model.anyInitializerExceptSelectedUsesByAlias(FALLING_INPUT_SOURCE_6,"enabled") && 
					!model.anyInitializerUsesByAlias(RISING_INPUT_SOURCE_6,"enabled"))) {
						releaseModule("PWM3", this);
			}
		}
		//update model
		model.updateSelectedInitializerByAlias(property,option);
		
	}
		
	/**
	 * Events from other modules are ignored; this mode reacts only to viewer edits and manager
	 * clock changes.
	 */
	@Override
	public void moduleChanged(ModuleEvent me) {
		//do nothing
	}
	
	//pin settings setters
	private void setCOGIN(Pin pin, String pinName){
		pinCOGIN=pin;
		pinCOGIN.setCustomName(pinName);
		pinCOGIN.setDirection(Pin.INPUT);
		pinCOGIN.setDigital(true);
		pinCOGIN.setStartingValue(false);
		pinCOGIN.setWpuEnable(false);
	}
	private void setCOGA(Pin pin, String pinName){
		pinCOGA=pin;
		pinCOGA.setCustomName(pinName);
		pinCOGA.setDirection(Pin.OUTPUT);
		pinCOGA.setDigital(true);
		pinCOGA.setStartingValue(false);
		pinCOGA.setWpuEnable(false);
	}
	private void setCOGB(Pin pin, String pinName){
		pinCOGB=pin;
		pinCOGB.setCustomName(pinName);
		pinCOGB.setDirection(Pin.OUTPUT);
		pinCOGB.setDigital(true);
		pinCOGB.setStartingValue(false);
		pinCOGB.setWpuEnable(false);
	}
	private void setCOGC(Pin pin, String pinName){
		pinCOGC=pin;
		pinCOGC.setCustomName(pinName);
		pinCOGC.setDirection(Pin.OUTPUT);
		pinCOGC.setDigital(true);
		pinCOGC.setStartingValue(false);
		pinCOGC.setWpuEnable(false);
	}
	private void setCOGD(Pin pin, String pinName){
		pinCOGD=pin;
		pinCOGD.setCustomName(pinName);
		pinCOGD.setDirection(Pin.OUTPUT);
		pinCOGD.setDigital(true);
		pinCOGD.setStartingValue(false);
		pinCOGD.setWpuEnable(false);
	}
	
	/**
	 * Chooses the frequency from the initializer's clock source option: any option containing
	 * "HFINTOSC" gives the fixed 16 MHz, one containing "FOSC/4" gives the manager's clock divided
	 * by 4, and anything else gives the manager's clock.
	 */
	public double getClockValue(Initializer init){
		String clockOption=init.getOptionByAlias(COG_CLOCK_SOURCE);
		if(clockOption.contains("HFINTOSC")) return CLOCK_HFINTOSC;//16MHz
		else if(clockOption.contains("FOSC/4")) {
			
			return PCGManager.getManager().getClockFrequency()/4;
		} else {
			
			return PCGManager.getManager().getClockFrequency();
			
		}
	}
	
	/**
	 * Formats seconds with a unit chosen by counting how many times the value must be multiplied
	 * by 10 to reach at least 1. Example: 62.5e-9 needs 8 steps, which selects ns, so it prints
	 * "62.5 ns". A count of 0 selects s, 1 to 3 select ms, 4 to 6 select us and 7 or more select
	 * ns. Zero or negative input skips the loop and is forced to ns, so 0 counts prints "0.0 ns".
	 * The number is printed through Double.toString, hence "250.0".
	 */
	public String getDoubleToStringTime(double time){
		int counter;
		String units;
		if (time > 0)
		{
			double scaledTime = time;
			counter = 0;
			while( scaledTime < 1) {
				scaledTime *= 10; counter++;
				
			}
			
		} else {
			counter = 7;
			
		}
		if (counter==0) {
			time = roundThreeDecimals(time);
			units = " s";
			
		} else if(counter > 6) {
			time = roundThreeDecimals(time*1e9);
			units = " ns";
			
		} else if(counter > 3) {
			time = roundThreeDecimals(time*1e6);
			units = " us";
			
		} else {
			time = roundThreeDecimals(time*1e3);
			units = " ms";
			
		}
		return time + units;
	}
	
	/**
	 * Returns seconds per cycle as a double; with 16000000 Hz this gives 6.25e-8 s.
	 */
	public double getPeriod(double clock){
		return 1/clock;
	}
	
	/**
	 * One method serves both edges because the source string is compared against both the rising
	 * and the falling delay-chain values. Example: 4 counts with the delay chain gives 4 × 5 ns =
	 * 20 ns; with a clock source at 16 MHz it gives 4 × 62.5 ns = 250 ns.
	 */
	public double getCountTime(Initializer init,int counts,String sync){
		//asynchronous dead-band uses the delay chain
		if(sync.equals(RISING_DEAD_BAND_SOURCE_DELAY)||
				sync.equals(FALLING_DEAD_BAND_SOURCE_DELAY)){
			return counts*ASYNC_DELAY_ELEMENT;
			//synchronous dead-band
		}else{
			//one clock period per count
			return counts*getPeriod(getClockValue(init));
		}
	}
	
	/**
	 * Rounds to at most three decimals by formatting and parsing again, for example 0.12345
	 * becomes 0.123. The separator is forced to '.' so that Double.valueOf can parse the text
	 * whatever the default locale is, and the pattern has no grouping, so large values carry no
	 * separators.
	 */
	private double roundThreeDecimals(double d) {
		DecimalFormat df = new DecimalFormat("#.###");
	    DecimalFormatSymbols dfs = new DecimalFormatSymbols();
	    dfs.setDecimalSeparator('.');
	    df.setDecimalFormatSymbols(dfs);
        return Double.valueOf(df.format(d));
    }
	
	/**
	 * Any value containing "0x" is read as hex after every "0x" is removed, so "0x1F" gives 31;
	 * other text is parsed as decimal. Text that is not a number, or that parses beyond int range,
	 * makes Integer.parseInt throw NumberFormatException.
	 */
	private int getDecimalCounts(String stringCounts){
		if(stringCounts.contains("0x")){
			//hex
			return Integer.parseInt(stringCounts.replaceAll("0x", ""), 16);
		}else{
			//dec
			return Integer.parseInt(stringCounts);
		}
		
	
	}
}

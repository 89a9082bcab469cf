/*
 * Drives Cogv1DefaultMode through its viewer much as a user would. Before each test, setUp builds
 * a project with the COGIN pin, four output pins and a 32 MHz clock, and the tests then change
 * controls found by component name, so each change passes through the panel's listeners to the
 * mode. Assertions read back the selected initializer, label and field text, pin availability,
 * alerts and the manager's generate list. Every test except the last two calls start() first,
 * because enableMode creates the default initializer and takes the output pins; the reload test
 * builds a new mode and starts it only after reloadConfiguration.
 */
package dallarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.microchip.mplab.modules.pcg.core.Module;
import com.microchip.mplab.modules.pcg.core.PCGManager;
import com.microchip.mplab.modules.pcg.core.elements.Initializer;
import com.microchip.mplab.modules.pcg.core.elements.Pin;
import com.microchip.mplab.modules.pcg.core.elements.ReloadModuleData;
import com.microchip.mplab.modules.pcg.core.elements.SaveConfigurationData;
import com.microchip.mplab.modules.pcg.core.events.ViewerEvent;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.text.JTextComponent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Cogv1DefaultModeTest {

	private PCGManager manager;
	private Module module;
	private Cogv1DefaultMode mode;
	/**
	 * Held as fields so tests can release these exact pins and then check their direction and
	 * name.
	 */
	private Pin cogin=new Pin("RA2","COGIN");
	private Pin cogA=new Pin("RC5","COG1A");
	private Pin cogD=new Pin("RC2","COG1D");

	/**
	 * JUnit makes a new empty folder for each test and deletes it afterwards; the generate test
	 * writes into it.
	 */
	@Rule
	public TemporaryFolder folder=new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		// Runs before every test, so each test gets new pins, a new module and a new mode.
		manager=PCGManager.newProject();
		manager.addPin(cogin);
		manager.addPin(cogA);
		manager.addPin(new Pin("RC4","COG1B"));
		manager.addPin(new Pin("RC3","COG1C"));
		manager.addPin(cogD);
		manager.setClockFrequency(32e6);
		module=new Module("COG1","/dallarel/cogv1.xml");
		// The mode is only constructed here; start() enables it.
		mode=new Cogv1DefaultMode(module);
	}

	/**
	 * enableMode must come before additionalActions, and before any control lookup, as the tests
	 * below rely on.
	 */
	private void start() {
		mode.enableMode();
		mode.additionalActions();
	}

	/**
	 * A depth-first search that returns the first component whose name matches, or null when none
	 * does.
	 */
	private static Component find(Container container, String name) {
		for(Component component:container.getComponents()){
			if(name.equals(component.getName())) return component;
			if(component instanceof Container){
				Component found=find((Container)component,name);
				if(found!=null) return found;
			}
		}
		return null;
	}

	private Component control(String name) {
		return find(mode.getViewer(),name);
	}

	private void choose(String alias, String option) {
		((JComboBox<?>)control(alias)).setSelectedItem(option);
	}

	private void tick(String alias, boolean on) {
		((JCheckBox)control(alias)).setSelected(on);
	}

	private void count(String alias, int counts) {
		((JSpinner)control(alias)).setValue(counts);
	}

	private String text(String name) {
		Component component=control(name);
		return component instanceof JLabel ? ((JLabel)component).getText() : ((JTextComponent)component).getText();
	}

	/**
	 * Relies on the list position of the initializerChanged combo matching the position in the
	 * data model's list.
	 */
	private Initializer selected() {
		return mode.getDataModel().getInitializers().get(((JComboBox<?>)control("initializerChanged")).getSelectedIndex());
	}

	@Test
	public void enableModeMakesTheDefaultInitializerAndTakesTheOutputPins() {
		start();
		List<Initializer> initializers=mode.getDataModel().getInitializers();
		assertEquals(1,initializers.size());
		Initializer init=initializers.get(0);
		assertEquals("initializerDefault",init.getName());
		assertEquals("FOSC/4",init.getOptionByAlias(Cogv1DefaultMode.COG_CLOCK_SOURCE));
		// At 32 MHz the FOSC/4 default gives 8 MHz, so the period is 1/8e6 = 125 ns.
		assertEquals("125.0 ns",init.getAdditionalSetting(Cogv1DefaultMode.COG_DEAD_BAND_UNCERTAINTY));
		assertEquals("0.0 ns",init.getAdditionalSetting(Cogv1DefaultMode.FALLING_PHASE_DELAY));
		assertEquals("initializerDefault",text("initializerNameChanged"));
		assertEquals("125.0 ns",text(Cogv1DefaultMode.COG_DEAD_BAND_UNCERTAINTY));
		assertFalse(manager.isPinAvailable("COG1A",module));
		assertFalse(manager.isPinAvailable("COG1D",module));
		assertTrue(manager.isPinAvailable("COGIN",module));
		assertTrue(mode.getAlerts().isEmpty());
		assertTrue(manager.getGenerateList().contains(mode));
	}

	@Test
	public void outputPinHeldElsewhereRaisesItsAlertUntilAssigned() throws Exception {
		Module other=new Module("CWG1","/dallarel/cogv1.xml");
		manager.requestPin("COG1D",other);
		start();
		// In this test the alert under id 4 is the one that follows COG1D, which another module is
		// holding.
		assertTrue(mode.getAlerts().containsKey(4));
		//the user moves the pin to the COG
		manager.releasePin(cogD);
		mode.pinAllocated(manager.requestPin("COG1D",module));
		assertFalse(mode.getAlerts().containsKey(4));
		assertEquals(Pin.OUTPUT,cogD.getDirection());
		assertTrue(cogD.isDigital());
		assertEquals("COG1D",cogD.getCustomName());
		mode.pinDeallocated(cogD);
		assertTrue(mode.getAlerts().containsKey(4));
	}

	@Test
	public void coginAlertFollowsTheInitializersThatUseIt() throws Exception {
		manager.requestPin("COGIN",new Module("CWG1","/dallarel/cogv1.xml"));
		start();
		tick(Cogv1DefaultMode.RISING_INPUT_SOURCE_0,true);
		assertTrue(mode.getAlerts().containsKey(0));
		manager.releasePin(cogin);
		mode.pinAllocated(manager.requestPin("COGIN",module));
		assertFalse(mode.getAlerts().containsKey(0));
		assertEquals(Pin.INPUT,cogin.getDirection());
		//only the selected initializer uses COGIN: freeing it raises no alert
		mode.pinDeallocated(cogin);
		assertFalse(mode.getAlerts().containsKey(0));
		mode.pinAllocated(cogin);
		((AbstractButton)control("addInitializer")).doClick();
		mode.pinDeallocated(cogin);
		assertTrue(mode.getAlerts().containsKey(0));
	}

	@Test
	public void viewerAddsSelectsRenamesAndRemovesInitializers() {
		start();
		((AbstractButton)control("addInitializer")).doClick();
		((AbstractButton)control("addInitializer")).doClick();
		// The second addition is numbered "initializerNew1" and becomes selected.
		assertEquals("initializerNew1",selected().getName());
		assertEquals("0.0 ns",selected().getAdditionalSetting(Cogv1DefaultMode.RISING_DEAD_BAND));
		((JComboBox<?>)control("initializerChanged")).setSelectedIndex(1);
		assertEquals("initializerNew",text("initializerNameChanged"));
		((JTextComponent)control("initializerNameChanged")).setText("softStart");
		((JTextComponent)control("initializerComment")).setText("ramp up");
		assertEquals("softStart",selected().getName());
		assertEquals("ramp up",selected().getComment());
		assertEquals("softStart",((JComboBox<?>)control("initializerChanged")).getItemAt(1));
		((AbstractButton)control("removeInit")).doClick();
		List<Initializer> initializers=mode.getDataModel().getInitializers();
		assertEquals(2,initializers.size());
		assertEquals("initializerNew1",initializers.get(1).getName());
		assertEquals("initializerNew1",text("initializerNameChanged"));
	}

	@Test
	public void clockSourceRecomputesUncertaintyAndTimes() {
		start();
		count(Cogv1DefaultMode.RISING_DEAD_BAND_COUNT,10);
		// HFINTOSC gives a 62.5 ns period, so 10 counts give 625 ns; FOSC at 32 MHz gives 31.25
		// ns, so 10 counts give 312.5 ns.
		choose(Cogv1DefaultMode.COG_CLOCK_SOURCE,"HFINTOSC");
		assertEquals("62.5 ns",text(Cogv1DefaultMode.COG_DEAD_BAND_UNCERTAINTY));
		assertEquals("625.0 ns",text(Cogv1DefaultMode.RISING_DEAD_BAND));
		choose(Cogv1DefaultMode.COG_CLOCK_SOURCE,"FOSC");
		assertEquals("312.5 ns",text(Cogv1DefaultMode.RISING_DEAD_BAND));
	}

	@Test
	public void delayChainSourceGivesFiveNanosecondsACount() {
		start();
		count(Cogv1DefaultMode.FALLING_DEAD_BAND_COUNT,10);
		count(Cogv1DefaultMode.FALLING_BLANKING_COUNT,4);
		// The delay-chain source counts 5 ns each, so 10 counts give 50 ns and 4 give 20 ns, while
		// the rising edge keeps 0 ns.
		choose(Cogv1DefaultMode.FALLING_DEAD_BAND_SOURCE,Cogv1DefaultMode.FALLING_DEAD_BAND_SOURCE_DELAY);
		assertEquals("50.0 ns",text(Cogv1DefaultMode.FALLING_DEAD_BAND));
		assertEquals("20.0 ns",selected().getAdditionalSetting(Cogv1DefaultMode.FALLING_BLANKING));
		assertEquals("0.0 ns",text(Cogv1DefaultMode.RISING_DEAD_BAND));
	}

	@Test
	public void countRecomputesItsTime() {
		start();
		count(Cogv1DefaultMode.RISING_PHASE_DELAY_COUNT,10);
		// 10 counts at 125 ns give 1.25 us, and the option is stored as the spinner's hex "0xA".
		assertEquals("1.25 us",text(Cogv1DefaultMode.RISING_PHASE_DELAY));
		assertEquals("0xA",selected().getOptionByAlias(Cogv1DefaultMode.RISING_PHASE_DELAY_COUNT));
	}

	@Test
	public void hexAndDecimalCountsGiveTheSameTime() {
		start();
		// Sent straight to the mode, bypassing the spinner, to show that 0x1F and 31 both give 31
		// × 125 ns = 3.875 us.
		mode.viewerChanged(new ViewerEvent("setting",Cogv1DefaultMode.FALLING_BLANKING_COUNT,"0x1F"));
		String hex=text(Cogv1DefaultMode.FALLING_BLANKING);
		mode.viewerChanged(new ViewerEvent("setting",Cogv1DefaultMode.FALLING_BLANKING_COUNT,"31"));
		assertEquals("3.875 us",hex);
		assertEquals(hex,text(Cogv1DefaultMode.FALLING_BLANKING));
	}

	@Test
	public void inputSourcesRequestAndReleasePinAndModules() {
		start();
		tick(Cogv1DefaultMode.RISING_INPUT_SOURCE_0,true);
		// Falling source 4 is CCP1 and shutdown source 3 is CLC2, so these requests are seen
		// through usesModule.
		tick(Cogv1DefaultMode.FALLING_INPUT_SOURCE_4,true);
		tick(Cogv1DefaultMode.AUTO_SHUTDOWN_CLC2,true);
		assertFalse(manager.isPinAvailable("COGIN",module));
		assertTrue(mode.usesModule("CCP1"));
		assertTrue(mode.usesModule("CLC2"));
		tick(Cogv1DefaultMode.RISING_INPUT_SOURCE_0,false);
		tick(Cogv1DefaultMode.FALLING_INPUT_SOURCE_4,false);
		tick(Cogv1DefaultMode.AUTO_SHUTDOWN_CLC2,false);
		assertTrue(manager.isPinAvailable("COGIN",module));
		assertFalse(mode.usesModule("CCP1"));
		assertFalse(mode.usesModule("CLC2"));
	}

	@Test
	public void sourceModuleIsReleasedOnlyWhenNoInitializerUsesIt() {
		start();
		// The trace: CMP1 is used by both initializers and CLC1 only by the second, so removing
		// the second releases CLC1 but keeps CMP1.
		tick(Cogv1DefaultMode.RISING_INPUT_SOURCE_1,true);
		((AbstractButton)control("addInitializer")).doClick();
		tick(Cogv1DefaultMode.RISING_INPUT_SOURCE_1,true);
		tick(Cogv1DefaultMode.FALLING_INPUT_SOURCE_3,true);
		((AbstractButton)control("removeInit")).doClick();
		assertTrue(mode.usesModule("CMP1"));
		assertFalse(mode.usesModule("CLC1"));
		tick(Cogv1DefaultMode.RISING_INPUT_SOURCE_1,false);
		assertFalse(mode.usesModule("CMP1"));
		//another initializer's other input or auto-shutdown keeps the pin and module
		tick(Cogv1DefaultMode.FALLING_INPUT_SOURCE_0,true);
		tick(Cogv1DefaultMode.AUTO_SHUTDOWN_CMP1,true);
		tick(Cogv1DefaultMode.FALLING_INPUT_SOURCE_2,true);
		((AbstractButton)control("addInitializer")).doClick();
		// Ticking and unticking on the third initializer must not release COGIN, CMP1 or CMP2,
		// which the first still uses.
		String[] aliases={Cogv1DefaultMode.RISING_INPUT_SOURCE_0,Cogv1DefaultMode.AUTO_SHUTDOWN_CMP1,Cogv1DefaultMode.RISING_INPUT_SOURCE_2};
		for(String alias:aliases){
			tick(alias,true);
			tick(alias,false);
		}
		// CLC2 is used only by the third initializer, so removing it releases the module.
		tick(Cogv1DefaultMode.AUTO_SHUTDOWN_CLC2,true);
		((AbstractButton)control("removeInit")).doClick();
		assertFalse(manager.isPinAvailable("COGIN",module));
		assertTrue(mode.usesModule("CMP1"));
		assertTrue(mode.usesModule("CMP2"));
		assertFalse(mode.usesModule("CLC2"));
	}

	@Test
	public void otherOptionsReachTheSelectedInitializer() {
		start();
		tick(Cogv1DefaultMode.COG_ENABLE,true);
		choose(Cogv1DefaultMode.OUTPUT_B_POLARITY,Cogv1DefaultMode.OUTPUT_POLARITY_INV);
		choose(Cogv1DefaultMode.AUTO_SHUTDOWN_BD_STATE,"logic 1");
		assertEquals("enabled",selected().getOptionByAlias(Cogv1DefaultMode.COG_ENABLE));
		assertEquals("Active low",selected().getOptionByAlias(Cogv1DefaultMode.OUTPUT_B_POLARITY));
		assertEquals("logic 1",selected().getOptionByAlias(Cogv1DefaultMode.AUTO_SHUTDOWN_BD_STATE));
	}

	@Test
	public void systemClockChangeRecomputesFoscInitializers() {
		start();
		count(Cogv1DefaultMode.RISING_DEAD_BAND_COUNT,10);
		// Generation success takes the mode off the generate list, so the later assertion shows
		// that the clock change puts it back.
		mode.codeGenerationSuccessful();
		manager.setClockFrequency(16e6);
		assertEquals("250.0 ns",text(Cogv1DefaultMode.COG_DEAD_BAND_UNCERTAINTY));
		// At 16 MHz, FOSC/4 gives 4 MHz and 250 ns, so 10 counts give 2.5 us.
		assertEquals("2.5 us",selected().getAdditionalSetting(Cogv1DefaultMode.RISING_DEAD_BAND));
		assertTrue(manager.getGenerateList().contains(mode));
	}

	@Test
	public void systemClockChangeKeepsShowingTheSelectedInitializer() {
		start();
		choose(Cogv1DefaultMode.COG_CLOCK_SOURCE,"FOSC");
		((AbstractButton)control("addInitializer")).doClick();
		// The selected second initializer uses HFINTOSC, which a system clock change does not
		// touch, so the view must stay on it.
		choose(Cogv1DefaultMode.COG_CLOCK_SOURCE,"HFINTOSC");
		manager.setClockFrequency(16e6);
		assertEquals("initializerNew",text("initializerNameChanged"));
		assertEquals("HFINTOSC",((JComboBox<?>)control(Cogv1DefaultMode.COG_CLOCK_SOURCE)).getSelectedItem());
	}

	@Test
	public void clockSourceUncertaintyIsStoredInTheInitializer() {
		start();
		choose(Cogv1DefaultMode.COG_CLOCK_SOURCE,"HFINTOSC");
		((AbstractButton)control("addInitializer")).doClick();
		((JComboBox<?>)control("initializerChanged")).setSelectedIndex(0);
		// Shows that the first initializer kept the uncertainty stored when its source was
		// changed, not the value of the one added after it.
		assertEquals("62.5 ns",text(Cogv1DefaultMode.COG_DEAD_BAND_UNCERTAINTY));
	}

	@Test
	public void saveAndReloadKeepInitializersPinsAndModules() {
		start();
		((JTextComponent)control("initializerComment")).setText("drive");
		count(Cogv1DefaultMode.RISING_DEAD_BAND_COUNT,10);
		choose(Cogv1DefaultMode.COG_CLOCK_SOURCE,"HFINTOSC");
		tick(Cogv1DefaultMode.AUTO_SHUTDOWN_PPS,true);
		tick(Cogv1DefaultMode.FALLING_INPUT_SOURCE_2,true);
		SaveConfigurationData saved=mode.getSaveConfiguration();
		assertTrue(saved.getUsedPins().keySet().contains(cogin));
		assertTrue(saved.getUsedPins().keySet().contains(cogA));
		// Five pins: COGIN and the four outputs.
		assertEquals(5,saved.getUsedPins().size());
		mode.cleanUp();

		mode=new Cogv1DefaultMode(module);
		// Reload comes before start(), so enableMode works on the reloaded initializers instead of
		// making a new default.
		mode.reloadConfiguration(new ReloadModuleData(saved));
		start();
		Initializer init=selected();
		assertEquals("initializerDefault",init.getName());
		assertEquals("drive",init.getComment());
		assertEquals("625.0 ns",text(Cogv1DefaultMode.RISING_DEAD_BAND));
		assertFalse(manager.isPinAvailable("COGIN",module));
		assertTrue(mode.usesModule("CMP2"));
		assertTrue(mode.getAlerts().isEmpty());
	}

	@Test
	public void generatedRegistersFollowTheOptions() throws Exception {
		start();
		tick(Cogv1DefaultMode.COG_ENABLE,true);
		choose(Cogv1DefaultMode.COG_CLOCK_SOURCE,"HFINTOSC");
		count(Cogv1DefaultMode.RISING_DEAD_BAND_COUNT,10);
		((AbstractButton)control("addInitializer")).doClick();
		//a folder that cannot be made fails and leaves the module on the generate list
		manager.generate(folder.newFile());
		assertTrue(manager.getGenerateList().contains(mode));
		File out=folder.newFolder();
		// One initializer function per initializer goes into the two files cog1.c and cog1.h, so
		// both register writes appear.
		assertEquals(2,manager.generate(out).size());
		String c=new String(Files.readAllBytes(new File(out,"cog1.c").toPath()),"UTF-8");
		String h=new String(Files.readAllBytes(new File(out,"cog1.h").toPath()),"UTF-8");
		assertTrue(c.contains("COG1CON0 = 0x90;"));
		// The count of 10 is written as hex 0x0A.
		assertTrue(c.contains("COG1DBR = 0x0A;"));
		assertTrue(c.contains("COG1CON0 = 0x00;"));
		assertTrue(h.contains("void COG1_initializerDefault(void);"));
		assertFalse(manager.getGenerateList().contains(mode));
		((JComboBox<?>)control("initializerChanged")).setSelectedIndex(0);
		// Selecting another initializer changes nothing to generate, but changing an option does.
		assertFalse(manager.getGenerateList().contains(mode));
		choose(Cogv1DefaultMode.COG_MODE,"push-pull");
		assertTrue(manager.getGenerateList().contains(mode));
	}

	@Test
	public void cleanUpReleasesEverything() {
		start();
		tick(Cogv1DefaultMode.FALLING_INPUT_SOURCE_0,true);
		mode.cleanUp();
		assertTrue(manager.isPinAvailable("COGIN",module));
		assertTrue(manager.isPinAvailable("COG1A",module));
		assertNull(mode.getViewer());
		assertFalse(manager.getGenerateList().contains(mode));
	}

	@Test
	public void timeArithmetic() {
		// 16 MHz has a 62.5 ns period; the unit is picked by size, so 1.5e-6 s is "1.5 us", 0.25 s
		// is "250.0 ms" and zero is "0.0 ns".
		assertEquals("62.5 ns",mode.getDoubleToStringTime(mode.getPeriod(16e6)));
		assertEquals("1.5 us",mode.getDoubleToStringTime(1.5e-6));
		assertEquals("250.0 ms",mode.getDoubleToStringTime(0.25));
		assertEquals("0.0 ns",mode.getDoubleToStringTime(0));
	}

	@Test
	public void configurationDescriptionIsTheModeName() {
		assertEquals("default",mode.getConfigurationDescription());
	}
}

/*
 * Builds the Swing panel for a mode's initializers and COG options and turns each user edit into a
 * ViewerEvent for the panel's listeners. Combo boxes, check boxes and count spinners send
 * "setting" events under the alias they were registered with, while the add and remove buttons,
 * the list selection and the name and comment fields send "action" events. The owner pushes state
 * back through displayCurrentInitializerSettings, which fills every registered control and label
 * from one Initializer, and through the set methods for single time labels. The displaying flag is
 * raised during those fills so the panel does not echo the values it is given back as edits.
 */
package dallarel;

import com.microchip.mplab.modules.pcg.core.ModeContainer;
import com.microchip.mplab.modules.pcg.core.elements.Initializer;
import com.microchip.mplab.modules.pcg.core.elements.Setting;
import com.microchip.mplab.modules.pcg.core.events.ViewerEvent;

import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Panel of the default mode. Each control is named after the alias of the setting it changes and
 * sends a "setting" event with the option text; the initializer controls send "action" events.
 * The time labels are named after the additional-setting keys they show.
 */
public class Cogv1DefaultModeViewer extends ModeContainer {

	/**
	 * Check boxes send these two words, and when an initializer is shown only an option exactly
	 * equal to ENABLED ticks a box.
	 */
	private static final String ENABLED="enabled";
	private static final String DISABLED="disabled";
	//edge input sources 0-6 and auto-shutdown sources 0-3, in register bit order
	private static final String[] INPUT_SOURCES={"COGIN pin","CMP1","CMP2","CLC1","CCP1","CCP2","PWM3"};
	/**
	 * Index i gives the alias "GAS"+i+"E", so "GAS3E" is the CLC2 shutdown box.
	 */
	private static final String[] SHUTDOWN_SOURCES={"COGIN pin","CMP1","CMP2","CLC2"};

	/**
	 * The owner's own list, held by reference, is read for the list names and for the Remove
	 * button state, so the owner must change it before asking for a redisplay.
	 */
	private final List<Initializer> initializers;
	/**
	 * Insertion-ordered map from alias to control; every alias put here is looked up in the
	 * initializer each time one is displayed.
	 */
	private final Map<String,JComponent> controls=new LinkedHashMap<String,JComponent>();
	/**
	 * Time labels keyed by additional-setting key, refilled from the initializer on display or one
	 * at a time by the set methods.
	 */
	private final Map<String,JLabel> labels=new LinkedHashMap<String,JLabel>();
	/**
	 * Positions in this list match positions in initializers, and the selected index is what the
	 * initializerChanged event carries.
	 */
	private final JComboBox<String> initializerList=new JComboBox<String>();
	/**
	 * Kept as a field because each display re-enables or disables it.
	 */
	private final JButton removeButton=new JButton("Remove");
	private final JTextField nameField=new JTextField(14);
	private final JTextField commentField=new JTextField(24);
	/**
	 * Set while an initializer is being shown, so that filling the controls sends no event.
	 */
	private boolean displaying;

	/**
	 * The four Setting arguments supply the option lists for the combos whose choices come from
	 * the register description, while outputs and counts use fixed lists; sections appear top to
	 * bottom in the order they are built here.
	 */
	public Cogv1DefaultModeViewer(List<Initializer> initializers, Setting clockSource, Setting mode, Setting acState, Setting bdState) {
		this.initializers=initializers;
		setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));

		//initializers
		JPanel panel=section("Initializers",1);
		// The component name doubles as the event property, and the tests also find controls by
		// it.
		JButton addButton=new JButton("Add");
		addButton.setName("addInitializer");
		addButton.addActionListener(action("addInitializer"));
		removeButton.setName("removeInit");
		removeButton.addActionListener(action("removeInit"));
		initializerList.setName("initializerChanged");
		initializerList.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				// showNames fires this listener while it empties and refills the list, and an
				// emptied list reports index -1, so both cases are skipped.
				if(!displaying && initializerList.getSelectedIndex()>=0){
					fireViewerEvent(new ViewerEvent("action","initializerChanged",initializerList.getSelectedIndex()));
				}
			}
		});
		// textAction sends the field name as the event property, so renaming a field changes what
		// the owner receives.
		nameField.setName("initializerNameChanged");
		commentField.setName("initializerComment");
		textAction(nameField);
		textAction(commentField);
		panel.add(row(initializerList,addButton,removeButton,new JLabel("Name"),nameField,new JLabel("Comment"),commentField));

		//COG
		panel=section("COG",1);
		panel.add(row(check(Cogv1DefaultMode.COG_ENABLE,"Enable COG"),
				new JLabel("Clock source"),combo(Cogv1DefaultMode.COG_CLOCK_SOURCE,clockSource.getOptions()),
				new JLabel("Mode"),combo(Cogv1DefaultMode.COG_MODE,mode.getOptions()),
				new JLabel("Dead-band uncertainty"),label(Cogv1DefaultMode.COG_DEAD_BAND_UNCERTAINTY)));

		//outputs A-D
		panel=section("Outputs",4);
		// Output aliases are built by letter, so "GPOLB", "GSTRB" and "GSDATB" are output B's
		// polarity, steering and static level.
		String[] outputs={"A","B","C","D"};
		for(int i=0;i<outputs.length;i++){
			panel.add(row(new JLabel("COG1"+outputs[i]),
					combo("GPOL"+outputs[i],new String[]{Cogv1DefaultMode.OUTPUT_POLARITY_NINV,Cogv1DefaultMode.OUTPUT_POLARITY_INV}),
					combo("GSTR"+outputs[i],new String[]{Cogv1DefaultMode.OUTPUT_STEERING_STATIC,Cogv1DefaultMode.OUTPUT_STEERING_WAVEFORM}),
					combo("GSDAT"+outputs[i],new String[]{Cogv1DefaultMode.OUTPUT_STATIC_LEVEL_LOW,Cogv1DefaultMode.OUTPUT_STATIC_LEVEL_HIGH})));
		}

		//edges
		JPanel edges=new JPanel(new GridLayout(1,2));
		// With these prefixes the rising edge gets check aliases GRIS0 to GRIS6, each paired with
		// a mode combo GRSIM0 to GRSIM6.
		edges.add(edge("Rising edge",Cogv1DefaultMode.RISING_DEAD_BAND_SOURCE,
				new String[]{Cogv1DefaultMode.RISING_DEAD_BAND_SOURCE_CLOCK,Cogv1DefaultMode.RISING_DEAD_BAND_SOURCE_DELAY},
				new String[]{Cogv1DefaultMode.RISING_DEAD_BAND_COUNT,Cogv1DefaultMode.RISING_BLANKING_COUNT,Cogv1DefaultMode.RISING_PHASE_DELAY_COUNT},
				new String[]{Cogv1DefaultMode.RISING_DEAD_BAND,Cogv1DefaultMode.RISING_BLANKING,Cogv1DefaultMode.RISING_PHASE_DELAY},
				"GRIS","GRSIM",new String[]{Cogv1DefaultMode.RISING_INPUT_SOURCE_MODE_NO_DELAY,Cogv1DefaultMode.RISING_INPUT_SOURCE_MODE_DELAY}));
		edges.add(edge("Falling edge",Cogv1DefaultMode.FALLING_DEAD_BAND_SOURCE,
				new String[]{Cogv1DefaultMode.FALLING_DEAD_BAND_SOURCE_CLOCK,Cogv1DefaultMode.FALLING_DEAD_BAND_SOURCE_DELAY},
				new String[]{Cogv1DefaultMode.FALLING_DEAD_BAND_COUNT,Cogv1DefaultMode.FALLING_BLANKING_COUNT,Cogv1DefaultMode.FALLING_PHASE_DELAY_COUNT},
				new String[]{Cogv1DefaultMode.FALLING_DEAD_BAND,Cogv1DefaultMode.FALLING_BLANKING,Cogv1DefaultMode.FALLING_PHASE_DELAY},
				"GFIS","GFSIM",new String[]{Cogv1DefaultMode.FALLING_INPUT_SOURCE_MODE_NO_DELAY,Cogv1DefaultMode.FALLING_INPUT_SOURCE_MODE_DELAY}));
		// The edge panel is added directly rather than through section, so it sits between Outputs
		// and Auto-shutdown.
		add(edges);

		//auto-shutdown
		panel=section("Auto-shutdown",2);
		panel.add(row(check(Cogv1DefaultMode.AUTO_SHUTDOWN_RESTART,"Auto-restart"),
				new JLabel("A/C state"),combo(Cogv1DefaultMode.AUTO_SHUTDOWN_AC_STATE,acState.getOptions()),
				new JLabel("B/D state"),combo(Cogv1DefaultMode.AUTO_SHUTDOWN_BD_STATE,bdState.getOptions())));
		// Starts with a label only; the loop then appends one box per shutdown source.
		JPanel sources=row(new JLabel("Sources"));
		for(int i=0;i<SHUTDOWN_SOURCES.length;i++){
			sources.add(check("GAS"+i+"E",SHUTDOWN_SOURCES[i]));
		}
		panel.add(sources);
	}

	/**
	 * counts and times are paired by index with countNames, so both arrays must be given in
	 * dead-band, blanking, phase-delay order and hold no more than three entries.
	 */
	private JPanel edge(String title, String source, String[] sourceOptions, String[] counts, String[] times, String inputPrefix, String modePrefix, String[] modeOptions) {
		JPanel panel=new JPanel(new GridLayout(0,1));
		panel.setBorder(BorderFactory.createTitledBorder(title));
		panel.add(row(new JLabel("Dead-band source"),combo(source,sourceOptions)));
		String[] countNames={"Dead-band","Blanking","Phase delay"};
		for(int i=0;i<counts.length;i++){
			panel.add(row(new JLabel(countNames[i]),count(counts[i]),label(times[i])));
		}
		for(int i=0;i<INPUT_SOURCES.length;i++){
			panel.add(row(check(inputPrefix+i,INPUT_SOURCES[i]),combo(modePrefix+i,modeOptions)));
		}
		return panel;
	}

	/**
	 * Adds the panel to this viewer at once, so the call order sets the vertical order, and rows
	 * fixes the grid height.
	 */
	private JPanel section(String title, int rows) {
		JPanel panel=new JPanel(new GridLayout(rows,1));
		panel.setBorder(BorderFactory.createTitledBorder(title));
		add(panel);
		return panel;
	}

	private JPanel row(JComponent... components) {
		JPanel panel=new JPanel(new FlowLayout(FlowLayout.LEFT));
		for(JComponent component:components){
			panel.add(component);
		}
		return panel;
	}

	/**
	 * The one gate for every setting event, so control changes made during a display are never
	 * reported.
	 */
	private void setting(String alias, String option) {
		if(!displaying){
			fireViewerEvent(new ViewerEvent("setting",alias,option));
		}
	}

	/**
	 * Carries no value, and has no displaying check because buttons change only on a click.
	 */
	private ActionListener action(final String property) {
		return new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				fireViewerEvent(new ViewerEvent("action",property,null));
			}
		};
	}

	//sends the field's text on each edit
	private void textAction(final JTextField field) {
		// A plain text field reports edits through insertUpdate and removeUpdate, so both are
		// routed to changedUpdate, and each edit sends the whole current text.
		field.getDocument().addDocumentListener(new DocumentListener(){
			@Override
			public void insertUpdate(DocumentEvent e) {
				changedUpdate(e);
			}
			@Override
			public void removeUpdate(DocumentEvent e) {
				changedUpdate(e);
			}
			@Override
			public void changedUpdate(DocumentEvent e) {
				if(!displaying){
					fireViewerEvent(new ViewerEvent("action",field.getName(),field.getText()));
					//a new name shows in the list at once
					showNames(initializerList.getSelectedIndex());
				}
			}
		});
	}

	private JComboBox<String> combo(final String alias, String[] options) {
		// The selected item is sent as the option text, so the options must match the
		// initializer's option strings exactly.
		final JComboBox<String> combo=new JComboBox<String>(options);
		combo.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				setting(alias,(String)combo.getSelectedItem());
			}
		});
		return put(alias,combo);
	}

	private JCheckBox check(final String alias, String text) {
		final JCheckBox check=new JCheckBox(text);
		check.addItemListener(new ItemListener(){
			@Override
			public void itemStateChanged(ItemEvent e) {
				setting(alias,check.isSelected() ? ENABLED : DISABLED);
			}
		});
		return put(alias,check);
	}

	//a count 0-63, sent in hex as the register holds it
	private JSpinner count(final String alias) {
		// The value starts at 0 and stays within 0 to 63 in steps of 1; for example, 10 is sent as
		// "0xA".
		final JSpinner spinner=new JSpinner(new SpinnerNumberModel(0,0,63,1));
		spinner.addChangeListener(new ChangeListener(){
			@Override
			public void stateChanged(ChangeEvent e) {
				setting(alias,String.format("0x%X",spinner.getValue()));
			}
		});
		return put(alias,spinner);
	}

	/**
	 * Setting the name is what makes the alias both the event key and the lookup name used by the
	 * tests.
	 */
	private <T extends JComponent> T put(String alias, T control) {
		control.setName(alias);
		controls.put(alias,control);
		return control;
	}

	private JLabel label(String key) {
		JLabel label=new JLabel();
		label.setName(key);
		labels.put(key,label);
		return label;
	}

	/**
	 * Passing -1 leaves nothing selected; the flag is cleared on exit whatever the caller
	 * expected.
	 */
	private void showNames(int index) {
		displaying=true;
		initializerList.removeAllItems();
		for(Initializer initializer:initializers){
			initializerList.addItem(initializer.getName());
		}
		initializerList.setSelectedIndex(index);
		displaying=false;
	}

	/**
	 * Shows the given initializer, selected in the list, without sending any event.
	 */
	public void displayCurrentInitializerSettings(int index, Initializer init) {
		showNames(index);
		// showNames has just cleared the flag, so it is raised again before the controls are
		// filled.
		displaying=true;
		//the mode always keeps one initializer
		removeButton.setEnabled(initializers.size()>1);
		nameField.setText(init.getName());
		commentField.setText(init.getComment());
		// Combos take the option as the selected item, boxes tick only on "enabled", and spinners
		// use Integer.decode, so both "0xA" and "10" give 10.
		for(Map.Entry<String,JComponent> entry:controls.entrySet()){
			String option=init.getOptionByAlias(entry.getKey());
			JComponent control=entry.getValue();
			if(control instanceof JComboBox){
				((JComboBox<?>)control).setSelectedItem(option);
			}else if(control instanceof JCheckBox){
				((JCheckBox)control).setSelected(option.equals(ENABLED));
			}else{
				((JSpinner)control).setValue(Integer.decode(option));
			}
		}
		// Labels show the stored additional settings as they are, without recomputing them from
		// the counts.
		for(Map.Entry<String,JLabel> entry:labels.entrySet()){
			entry.getValue().setText(init.getAdditionalSetting(entry.getKey()));
		}
		displaying=false;
	}

	/**
	 * These setters change only the shown text; the stored additional setting in the initializer
	 * is not touched.
	 */
	public void setUncertainty(String time) {
		labels.get(Cogv1DefaultMode.COG_DEAD_BAND_UNCERTAINTY).setText(time);
	}

	public void setRisingDB(String time) {
		labels.get(Cogv1DefaultMode.RISING_DEAD_BAND).setText(time);
	}

	public void setFallingDB(String time) {
		labels.get(Cogv1DefaultMode.FALLING_DEAD_BAND).setText(time);
	}

	public void setRisingB(String time) {
		labels.get(Cogv1DefaultMode.RISING_BLANKING).setText(time);
	}

	public void setFallingB(String time) {
		labels.get(Cogv1DefaultMode.FALLING_BLANKING).setText(time);
	}

	public void setRisingPD(String time) {
		labels.get(Cogv1DefaultMode.RISING_PHASE_DELAY).setText(time);
	}

	public void setFallingPD(String time) {
		labels.get(Cogv1DefaultMode.FALLING_PHASE_DELAY).setText(time);
	}
}

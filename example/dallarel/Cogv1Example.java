package dallarel;

import com.microchip.mplab.modules.pcg.core.Module;
import com.microchip.mplab.modules.pcg.core.PCGManager;
import com.microchip.mplab.modules.pcg.core.elements.Pin;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JScrollPane;

/**
 * Plays the host: a device with the COG pins and a 32 MHz system clock, the COG1 module and its
 * default mode in a window, and a Generate button that writes the code into the folder given as
 * the first argument (default "generated").
 */
public class Cogv1Example {

	public static void main(String[] args) throws Exception {
		final File folder=new File(args.length>0 ? args[0] : "generated");
		final PCGManager manager=PCGManager.getManager();
		manager.addPin(new Pin("RA2","COGIN"));
		manager.addPin(new Pin("RC5","COG1A"));
		manager.addPin(new Pin("RC4","COG1B"));
		manager.addPin(new Pin("RC3","COG1C"));
		manager.addPin(new Pin("RC2","COG1D"));
		manager.setClockFrequency(32e6);
		Cogv1DefaultMode mode=new Cogv1DefaultMode(new Module("COG1","/dallarel/cogv1.xml"));
		mode.enableMode();
		mode.additionalActions();

		JButton generate=new JButton("Generate");
		generate.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				System.out.println("files written: "+manager.generate(folder));
			}
		});
		JFrame frame=new JFrame("COG1 default mode");
		frame.add(new JScrollPane(mode.getViewer()));
		frame.add(generate,BorderLayout.SOUTH);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.pack();
		frame.setVisible(true);
	}
}

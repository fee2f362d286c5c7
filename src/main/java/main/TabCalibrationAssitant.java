/*
 * Builds the Swing panel of a calibration assistant. It has name, ID and description fields, combo
 * boxes for the fit algorithm and the unit, a list of reference points with a second list for the
 * selected point's measurements, a graph, and buttons for fit parameters. Every widget is held in
 * a static field, so Create must run before function or any listener, and a second call replaces
 * the shared widgets. Listeners parse the user's input and pass it to static Calibration methods,
 * which supply the list models and the graph image. function receives a function text and a
 * fehlerB value and shows them in the panel.
 */
package main;

import data.Word;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class TabCalibrationAssitant {
	
	private static JTextField txtID, txtName, txtDescription;
	public static JButton btnMessungAusloesen,  btnGueltigkeitsgrenze;
	private static JButton btnPartnerID, btnKnickpunkt, btnFehlerOffset, btnFehlerSteigung, btnFinish;
	private static JLabel lblFunction;
	private static JComboBox<String> cboCaliassAlgo, cboUnit;	
	/**
	 * Becomes true once the user enters fehlerB by hand and turns false again on clear-all. While
	 * it is true, function leaves the fehlerB button text alone.
	 */
	private static boolean fehlerBSet = false;		
    public static JList<String> lstPoints;
    private static JList<String> lstMessungen;
    
	/**
	 * Always puts the function text on the label. It returns true only when it also wrote the
	 * given fehlerB onto the button. For example, after the user typed 0.5, function(f, 0.3) keeps
	 * showing 0.5 and returns false.
	 */
	static boolean function(String function, double fehlerB)
	{
		lblFunction.setText(function);
		
		if(!fehlerBSet)
		{
			btnFehlerSteigung.setText(Word.word("fehlerB") + ": " + fehlerB);
			
			return true;
		}
		else
			return false;		
	}
	
	public static JPanel Create(){
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		
		JPanel north = new JPanel();
		
		// Caps the total document length by rejecting an insert that would go past maxLength,
		// rather than cutting it down. With maxLength 10 and 8 characters present, inserting "abc"
		// gives 11, so nothing is inserted.
		class Document extends PlainDocument {
			private int maxLength = Integer.MAX_VALUE;
			
			Document(final int length){				
				maxLength = length;		
			}
			
			@Override
			public void insertString(final int offs, final String s, final AttributeSet a) throws BadLocationException{				
				// A null insert is ignored rather than passed on to the parent class.
				if(s == null)
					return;
				
				if((getLength() + s.length()) <= maxLength)
					super.insertString(offs, s, a);
			}			
		}
	
		
		// The starting text is set through insertString as well, so it is also held to the limit
		// of 11, or 10 for the ID field.
		txtName = new JTextField(new Document(11), Word.word("name"), 10);		
		north.add(txtName);
		
		txtID = new JTextField(new Document(10), "ID", 9);
		north.add(txtID);
		
		// The description field uses a plain document and so has no length limit.
		txtDescription = new JTextField(Word.word("description"), 20);
		north.add(txtDescription);
		
		cboCaliassAlgo = new JComboBox<String>(new String[]{
				Word.word("lin"),
				Word.word("sq")
		});
		cboCaliassAlgo.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// Index 0 selects the linear algorithm; the other entry turns it off.
				Calibration.setAlgoLinear(cboCaliassAlgo.getSelectedIndex() == 0);
			}
		});
		north.add(cboCaliassAlgo);
		
		cboUnit = new JComboBox<String>(new String[]{
				Word.word("unit1"),
				Word.word("unit2"),
				Word.word("unit3")
		});
		cboUnit.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// The factor is picked by the selected index, so this array must stay in the same
				// order as the cboUnit entries: unit1 gives 1, unit2 gives 1000 and unit3 gives
				// Main.QUADRATFUSSFAKTOR.
				Calibration.factor(new double[]{
					1,
					1000,
					Main.QUADRATFUSSFAKTOR
				}[cboUnit.getSelectedIndex()]);
			}
		});
		north.add(cboUnit);
		
		panel.add(north, BorderLayout.NORTH);
		
		
		lstPoints = new JList<String>(Calibration.getListModel());
        lstPoints.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);		
        lstPoints.addListSelectionListener(new ListSelectionListener(){
            public void valueChanged(ListSelectionEvent e) {
                
            	// After clearSelection the index is -1. When Calibration returns null, the
            	// measurement list keeps its previous model. listChangedG runs on every selection
            	// change, deselection included.
            	ListModel<String> model = Calibration.selection(lstPoints.getSelectedIndex());
            	
            	if(model != null)
            		lstMessungen.setModel(model);
            	            	
            	Calibration.listChangedG();
            }
        });
        JButton btnNewPoint = new JButton(Word.word("new_point"));
        btnNewPoint.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent ae) {
				// Commas are turned into dots before parsing, so "1,5" parses as 1.5. Cancel
				// returns early, and unparseable text is only logged at finer level.
				String sollStr = JOptionPane.showInputDialog(Word.word("soll") + " (" + cboUnit.getSelectedItem() + ")", "0");
				
				if(sollStr == null)
					return;
				
				sollStr = sollStr.replaceAll(",", "\\.");
				
				try{
					double soll = Double.parseDouble(sollStr);
					
					Calibration.add(soll);
					
					
					// Selecting the last row fires the selection listener, which loads the
					// measurement model for that row.
					lstPoints.setSelectedIndex(lstPoints.getModel().getSize() - 1);					
				}
				catch(NumberFormatException nfe){
					Main.log.finer("nfe ca1: " + nfe);
				}
			}
		});        
        
        btnMessungAusloesen = new JButton(Word.word("singleMeasure"));
        btnMessungAusloesen.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent ae) {
            	// No measurement starts while the device is referencing.
            	if(Main.APP_DEVICE.isReferencing()) return;
            	
            	Main.APP_DEVICE.startMeasure(2000);				
			}
		});
        
        JButton btnDeActivate = new JButton(Word.word("de_activate"));
        btnDeActivate.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent ae) {
				
				if(lstPoints.getSelectedIndex() == -1) return;
				
				// activate takes no index, so it works on whatever Calibration took from the last
				// selection call. The guard above makes sure a point is selected first.
				Calibration.activate();
			}
		});
        
        JButton correct = new JButton(Word.word("correct"));
        correct.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent ae) {				
				if(lstPoints.getSelectedIndex() == -1) return;
				
				// Unlike the new-point dialog, this one has no default value.
				String sollStr = JOptionPane.showInputDialog(Word.word("soll") + " (" + cboUnit.getSelectedItem() + ")");
				
				if(sollStr == null) return;
				
				sollStr = sollStr.replaceAll(",", "\\.");
				
				try{
					double soll = Double.parseDouble(sollStr);
					
					Calibration.rename(soll);
				}
				catch(NumberFormatException nfe){
					Main.log.finer("nfe ca2: " + nfe);
				}
			}
		});
        
        JButton clearLeft = new JButton(Word.word("clear"));
        clearLeft.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent ae) {
				if(lstPoints.getSelectedIndex() == -1) return;
				
				Calibration.clear(lstPoints.getSelectedIndex());
				
				// The selected point is gone, so the selection is dropped rather than left on the
				// next point or out of range.
				lstPoints.clearSelection();
			}
		});
        
        JButton clearLeftAll = new JButton(Word.word("clear_all"));
        clearLeftAll.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent ae) {	
				// Any answer other than OK, including closing the dialog, leaves the data
				// untouched.
				if(JOptionPane.showConfirmDialog(
						Main.frameMain,
						Word.word("sure"),
						Word.word("clear"),
						JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
						return;
				
				Calibration.clear();				
				lstPoints.clearSelection();
				
				
				// Clearing the flag lets function show the computed fehlerB again, and setG(0)
				// resets the limit held in Calibration.
				fehlerBSet = false;
				Calibration.setG(0);
			}
		});
        
        JPanel west = new JPanel();
        west.setLayout(new BoxLayout(west, BoxLayout.Y_AXIS));
        west.add(Main.wrapWithPanel(lstPoints));
        west.add(Main.wrapWithPanel(btnNewPoint));
        west.add(Main.wrapWithPanel(btnDeActivate));        
        west.add(Main.wrapWithPanel(correct));
        west.add(Main.wrapWithPanel(clearLeft));
        west.add(Main.wrapWithPanel(clearLeftAll));
        panel.add(new JScrollPane(west), BorderLayout.WEST);
        
        
        JPanel center = new JPanel();
        center.setLayout(new BoxLayout(center, BoxLayout.Y_AXIS));
        // Starts with an empty model until a point is selected and its model arrives through the
        // listener above.
        lstMessungen = new JList<String>();
        lstMessungen.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        center.add(Main.wrapWithPanel(lstMessungen));
                     
        JButton clearRight = new JButton(Word.word("clear"));
        clearRight.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent ae) {
				if(lstMessungen.getSelectedIndex() == -1) return;
				
				// The index refers to the measurement model of the currently selected point.
				Calibration.clearMess(lstMessungen.getSelectedIndex());
			}
		});
        
        center.add(Main.wrapWithPanel(btnMessungAusloesen));
        center.add(Main.wrapWithPanel(clearRight));
        panel.add(new JScrollPane(center), BorderLayout.CENTER);
        
        
        JPanel graph = new JPanel(){
        	
        	@Override
        	public void paintComponent(Graphics g){
        		// The graph image is requested at the panel's current size on every repaint, so it
        		// follows resizes.
        		g.drawImage(
        			Calibration.graph(getWidth(), getHeight()),
        			0, 0,
        			this);
        	}
        };
        // The preferred size is read from Main.frameMain when Create runs, so the frame must
        // already exist and be sized. Later frame resizes do not change this value.
        graph.setPreferredSize(
        	new Dimension(Main.frameMain.getWidth() * 2 / 3, Main.frameMain.getHeight() * 4 / 5));
        
        panel.add(graph, BorderLayout.EAST);
        
        
        JPanel south = new JPanel();
        lblFunction = new JLabel("");
        south.add(lblFunction);
        
        btnKnickpunkt = new JButton(Word.word("knickpunkt") + ": 0");
        btnKnickpunkt.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent ae) {
				String input = JOptionPane.showInputDialog(Word.word("new_value") + " (" + cboUnit.getSelectedItem() + ")");
				
				if(input == null)
					return;
				
				double value;
				
				try{					
					// The same comma-to-dot step as for new points; a failed parse returns before
					// anything changes.
					value = Double.parseDouble(input.replaceAll(",", "\\."));					
				}
				catch(NumberFormatException nfe){
					Main.log.finer("nfe ca3: " + nfe);
					return;
				}				
				
				// The button shows the input exactly as typed, comma included, while Calibration
				// receives the parsed number.
				btnKnickpunkt.setText(Word.word("knickpunkt") + ": " + input);
				
				Calibration.setD(value);	
			}
		});
        south.add(btnKnickpunkt);
                
        // Because of operator precedence, replaceAll runs only on the literal ": 0.1", before it
        // is joined to the word. With a comma separator the label reads "...: 0,1", and any dot
        // inside the word itself is kept.
        btnFehlerOffset = new JButton(Word.word("fehlerA") + ": 0.1".replaceAll("\\.", Main.decimalSeparator));
        btnFehlerOffset.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent ae) {
				String input = JOptionPane.showInputDialog(Word.word("new_value") + " (" + cboUnit.getSelectedItem() + ")");
				
				if(input == null)
					return;
				
				double value;				
				
				try{
					value = Double.parseDouble(input.replaceAll(",", "\\."));					
				}
				catch(NumberFormatException nfe){
					Main.log.finer("nfe ca4: " + nfe);
					return;
				}				
				
				btnFehlerOffset.setText(Word.word("fehlerA") + ": " + input);
				
				Calibration.setH(value);
			}
		});
        south.add(btnFehlerOffset);
        
        // Starts with the same locale-formatted 0.1 as the offset button.
        btnFehlerSteigung = new JButton(Word.word("fehlerB") + ": 0.1".replaceAll("\\.", Main.decimalSeparator));
        btnFehlerSteigung.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent ae) {
				String input = JOptionPane.showInputDialog(Word.word("new_value") + " (" + cboUnit.getSelectedItem() + ")");
				
				if(input == null)
					return;
				
				double value;				
				
				try{
					value = Double.parseDouble(input.replaceAll(",", "\\."));					
				}
				catch(NumberFormatException nfe){
					Main.log.finer("nfe ca5: " + nfe);
					return;
				}				
				
				btnFehlerSteigung.setText(Word.word("fehlerB") + ": " + input);
				
				// Marks the value as user-set so that later calls to function do not overwrite the
				// button text.
				fehlerBSet = true;
				Calibration.setF(value);
			}
		});
        south.add(btnFehlerSteigung);
        
        btnGueltigkeitsgrenze = new JButton(Word.word("obergrenze") + ": 0");
        btnGueltigkeitsgrenze.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent ae) {
				String input = JOptionPane.showInputDialog(Word.word("new_value") + " (" + cboUnit.getSelectedItem() + ")");
				
				if(input == null)
					return;
				
				double value;
				
				try{					
					value = Double.parseDouble(input.replaceAll(",", "\\."));					
				}
				catch(NumberFormatException nfe){
					Main.log.finer("nfe ca6: " + nfe);
					return;
				}				
				
				// Only the value is passed on; this handler does not change the button text.
				Calibration.setG(value);				
			}
		});
        south.add(btnGueltigkeitsgrenze);
        
        btnPartnerID = new JButton(Word.word("partnerID") + ": -");
        btnPartnerID.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent ae) {
				// The partner ID is kept as text and not parsed, so any string, even an empty one,
				// is accepted.
				String input = JOptionPane.showInputDialog(Word.word("new_value"));
				
				if(input == null)
					return;
				
				btnPartnerID.setText(Word.word("partnerID") + ": " + input);
				
				Calibration.setJ(input);				
			}
		});
        south.add(btnPartnerID);        
        
        btnFinish = new JButton(Word.word("finish"));
        btnFinish.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent ae) {
				
				// Passes the raw field texts, so a field the user never edited still holds its
				// starting text.
				Calibration.finish(txtID.getText(), txtName.getText(), txtDescription.getText());				
			}
		});
        
        south.add(btnFinish);        
        
        panel.add(south, BorderLayout.SOUTH);
		
		return panel;
	}
}

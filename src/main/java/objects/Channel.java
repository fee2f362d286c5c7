/*
 * Holds one calibration record as fourteen semicolon-separated text fields, with the numeric
 * fields parsed into a constants array, and manages three static lists of records. Factory records
 * come from an encoded package file that the nested Stream class decodes; custom records come from
 * plain text files; the selection holds copies of chosen records in upload order. Two list models
 * show the factory-then-custom options and the selection, and listChanged notifies them, so
 * options() and selection() must have been called before anything that calls listChanged.
 * uploadCalibrations checks the device serial number against the package's unit list, links
 * partner IDs to selection positions in copies, and sends each copy to the device.
 */
package objects;

import data.Conf;
import data.Word;

import fenster.Fortschritt;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Stack;

import javax.swing.AbstractListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import komm.Device;
import komm.Komm_Serial;

import main.Main;

/**
* A channel is a calibration data set consisting of an ID, a name, a partner ID and a description plus some constants.
*/
public class Channel
{
	/**
	 * The constants array gets NUM_CONSTANTS+1 slots, so indices 0 to 10 are valid.
	 */
	public static final int NUM_CONSTANTS = 10;
	/**
	 * Custom records keep their ID with a leading "X" added on load; toString and link strip it
	 * again before showing or comparing.
	 */
	private final String[] values;
	/**
	 * Passing true skips the "X" prefix and truncation; if the fixed string fails to parse, this
	 * logs and returns null.
	 */
	public static Channel createTestChannel()
	{
		try
		{
			return new Channel("ID0100;Test;0;1;0;0;0;0.1;15;0.1;1;100;0;intermediates",true);
		} catch (Exception ex)
		{
			Main.log.severe("creating test channel failed");
		}
		return null;
	}
	/**
	 * Slot 9 is always 0; the other slots come from fields 2 to 10 and field 12, as storeConsts
	 * maps them.
	 */
	private double[] consts = new double[Channel.NUM_CONSTANTS+1];
	/**
	 * Position in this stack is the slot index sent to the device and the index link writes into
	 * partner fields.
	 */
	private static Stack<Channel> selectedCalibrations = new Stack<>();
	/**
	 * Both stay null until loaded; the options list places factory records first, so a combined
	 * index below the factory count is a factory index and any other index minus that count is a
	 * custom index.
	 */
	private static Stack<Channel> factoryCalibrations, customCalibrations;
	/**
	 * Lines of the package's unitIDs.txt substream; uploadCalibrations refuses to upload while
	 * this is null unless the Modbus flag is set.
	 */
	private static Stack<String> units;
	
	/**
	 * Set by options() and selection(); only the model created last receives change events.
	 */
	private static ListModelOption options;
	private static ListModelSelection selection;
	
	/**
	 * Copies each field into a new String and reparses the constants, so edits to the copy's
	 * fields leave the source record unchanged; no prefix or truncation is applied.
	 */
	private Channel(String[] values){
		this.values = new String[values.length];
		for(int i=0;i<values.length;i++)
			this.values[i] = new String(values[i]);
		storeConsts(values);
	}
	
	/**
	 * split drops trailing empty strings, so a line whose last fields are empty gives fewer than
	 * 14 parts and is rejected; a non-numeric constant makes storeConsts throw.
	 */
	public Channel(String data, boolean factory) throws Exception{
		if(!factory) Main.log.finer("adding "+data);
		values = data.split(";");
		if(values.length != 14){
			throw new Exception((factory?"Factory":"Custom")+" data is corrupt");
		}
		// For custom data the "X" is added before truncation, so only 10 characters of the given
		// ID survive: "ABCDEFGHIJKL" becomes "XABCDEFGHIJ".
		if(!factory){
			// only store max 11 chars for IDs and names
			values[0] = "X"+values[0];
			if(values[0].length() > 11){
				values[0] = values[0].substring(0, 11);
			}
			if(values[1].length() > 11){
				values[1] = values[1].substring(0, 11);
			}
		}
		storeConsts(values);
	}
	
	/**
	 * Returns the record's own array, so a caller's changes alter this record.
	 */
	public double[] getConsts(){
		return consts;
	}
	
	/**
	 * For the test record "ID0100;Test;0;1;0;0;0;0.1;15;0.1;1;100;0;intermediates", the constants
	 * become 0,1,0,0,0,0.1,15,0.1,1,0,0; a bad number throws NumberFormatException.
	 */
	public void storeConsts(String[] values){
			// value 0 (ID), value 1 (name), value 11 (partner) and value 13 (description) are not constants
			consts[0] = Double.parseDouble(values[2]);
			consts[1] = Double.parseDouble(values[3]);
			consts[2] = Double.parseDouble(values[4]);
			consts[3] = Double.parseDouble(values[5]);
			consts[4] = Double.parseDouble(values[6]);
			consts[5] = Double.parseDouble(values[7]);
			consts[6] = Double.parseDouble(values[8]);
			consts[7] = Double.parseDouble(values[9]);
			consts[8] = Double.parseDouble(values[10]);
			consts[9] = 0;
			consts[10] = Double.parseDouble(values[12]);
	}
	
	public static int getCustomCount()
	{
		// null until custom calibrations are loaded
		return customCalibrations!= null ? customCalibrations.size() : 0;
	}
	
	/**
	 * Rejoins all fields with ";" after dropping a leading "X" from the ID, so the output reloads
	 * through the custom constructor, which adds the "X" back.
	 */
	@Override
	public String toString(){
		String s = values[0];
		if(s.startsWith("X"))s = s.substring(1);
		for(int i=1;i<values.length;i++)
			s += ";"+values[i];
		return s;
	}
	
	/**
	 * Index 3 gives "03\tID\tName", index -1 gives "ID\tName\tDescription", and -2 gives just
	 * "ID\tName"; an index of 100 or more prints three digits.
	 */
	private String toString(int index){
		return (index >= 0 ? (index < 10?"0":"")+index+"\t" : "")+values[0]+"\t"+values[1]+(index == -1 ? "\t" + values[13] : "");
	}
	
	/**
	 * Returns null for an index at or past the end of the selection.
	 */
	private static Channel cali(int index){
		if(index < selectedCalibrations.size()){
			return selectedCalibrations.get(index);
		}else return null;
	}
	/**
	 * The dialog is prefilled with the current name; Cancel returns null and leaves it unchanged.
	 * Only the selection copy is renamed, so only the selection list is refreshed.
	 */
	public static void rename(int index){
		final Channel c = cali(index);
		final String newName = JOptionPane.showInputDialog(Word.word("new_name"),c.values[1]);
		if(newName==null){
			return;
		}else{
			c.values[1]=newName;
			// Names longer than 11 characters are cut to their first 11, matching the limit the
			// constructor applies.
			if(c.values[1].length() > 11){
				c.values[1] = c.values[1].substring(0, 11);
			}
		}
		listChanged(false);
	}
	
	/**
	 * Same as the dialog version, but with the name given by the caller.
	 */
	public static void rename(int index, String newName){
		final Channel c = cali(index);
		if(newName==null){
			return;
		}else{
			c.values[1]=newName;
			if(c.values[1].length() > 11){
				c.values[1] = c.values[1].substring(0, 11);
			}
		}
		listChanged(false);
	}
	
	/**
	 * Inserting first pushes the original one place down, then it is removed: [A,B,C] with up(2)
	 * becomes [A,C,B,C], then [A,C,B]. The index must be at least 1, and no list event is fired
	 * here.
	 */
	public static void up(int index){
		selectedCalibrations.insertElementAt(selectedCalibrations.get(index), index-1);
		selectedCalibrations.remove(index+1);
	}
	
	/**
	 * [A,B,C] with down(0) becomes [A,B,A,C] after the insert and [B,A,C] after removing index 0;
	 * the index must be at most size-2.
	 */
	public static void down(int index){
		selectedCalibrations.insertElementAt(selectedCalibrations.get(index), index+2);
		selectedCalibrations.remove(index);
	}
	
	/**
	 * The index is a combined options index; it is shifted by the factory count so that negative
	 * values mark factory records.
	 */
	public static boolean isEditable(int index){
		if(factoryCalibrations != null) {
            index -= factoryCalibrations.size();
		}
		// factory records
		if (index < 0) return false;
		// if > max index for custom records
		if (index >= customCalibrations.size()) return false;
		return(customCalibrations.get(index) != null);
	}

	/**
	 * Edits the first custom record among the given indices, in the order given, and returns its
	 * combined index, or -1 if none is custom. The frame is shown without blocking, so this
	 * returns before the user answers; values are written back only when OK is pressed. Selection
	 * copies made earlier keep their old values.
	 */
	public static int edit(int[] indices)
	{
		// Fixed at 0, so the first custom record among the indices is used.
		int test = 0;//0: edit the first custom record among the indices, 1: create test record
		Channel c = null;
		int ret = -1;
		if(test == 1){
			try {
				c = new Channel("ID2;Name1;0.88731;-10.32227;35.60121;0.14;0.0;0.5;0.5;0.02;1.03522;-;0.0;Beschreibung3",false);
			} catch (Exception ex)
			{
				Main.log.fine(ex.getMessage());
				return -1;
			}
		}else{
			for(int index:indices) {
                if (factoryCalibrations == null || index >= factoryCalibrations.size()) {
                    c = customCalibrations.get(index - (factoryCalibrations == null?0:factoryCalibrations.size()));
                    ret = index;
                    break;
                }
            }
			if(c == null) return -1;
		}
		final JFrame frmChannelEdit = new JFrame();
		frmChannelEdit.setTitle(Word.word("edit")+" "+c.values[0]);
		// Builds the form and writes the fields back on OK; closed records how the frame was
		// closed.
		class ChannelEditListener extends WindowAdapter{
			public final int CEL_CLOSED_NOT = 0;
			public final int CEL_CLOSED_CANCELLED = 1;
			public final int CEL_CLOSED_OK = 2;
			public static final int CEL_TYPE_DEFAULT = 0;
			public static final int CEL_TYPE_ID = 1;
			public static final int CEL_TYPE_XID = 2;
			private final JTextField txtID;
			private final JTextField txtName;
			private final JTextField txtPartner;
			private final JTextField txtDesc;
			private final JButton btnOK, btnCancel;
			private Channel channel;
			private final JFrame f;
			public int closed = 0;
			ChannelEditListener(JFrame f,Channel chn){
				this.f = f;
				channel = chn;
				// The ID field shows the ID without its "X" and allows 10 characters, so the
				// stored ID, with the "X" restored, stays within 11. The partner field also allows
				// 10, the name 11, and the description has no limit.
				txtID = new JTextField(new ChannelEditDocument(10, CEL_TYPE_ID),channel.values[0].substring(1),20);
				txtName = new JTextField(new ChannelEditDocument(11),channel.values[1],20);
				txtPartner = new JTextField(new ChannelEditDocument(10),channel.values[11],20);
				txtDesc = new JTextField(channel.values[13],20);
				Container cp = f.getContentPane();
				cp.setLayout(new GridBagLayout());
				// Labels stack in column 0 through RELATIVE rows, then the text fields start again
				// at row 0 in column 1 so each sits beside its label.
				GridBagConstraints c = new GridBagConstraints();
				c.gridx = 0;
				c.gridy = GridBagConstraints.RELATIVE;
				c.gridwidth = 1;
				c.gridheight = 1;
				c.insets = new Insets(2, 2, 2, 2);
				c.anchor = GridBagConstraints.EAST;
				cp.add(new JLabel(Word.word("calID")+" ", SwingConstants.RIGHT),c);
				cp.add(new JLabel(Word.word("name")+" ", SwingConstants.RIGHT),c);
				cp.add(new JLabel(Word.word("partnerID")+" ", SwingConstants.RIGHT),c);
				cp.add(new JLabel(Word.word("description")+" ", SwingConstants.RIGHT),c);
				c.gridx = 1;
				c.gridy = 0;
				c.weightx = 1.0;
				c.fill = GridBagConstraints.HORIZONTAL;
				c.anchor = GridBagConstraints.CENTER;
				cp.add(txtID, c);
				c.gridx = 1;
				c.gridy = GridBagConstraints.RELATIVE;
				cp.add(txtName, c);
				cp.add(txtPartner, c);
				cp.add(txtDesc, c);
				c.weightx = 0;
				c.fill = GridBagConstraints.NONE;
				
				btnOK = new JButton(Word.word("buttonOK", "OK"));
				btnCancel = new JButton(Word.word("buttonCancel", "Cancel"));
				
				btnOK.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						close(CEL_CLOSED_OK);
					}
				});
				btnCancel.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						close(CEL_CLOSED_CANCELLED);
					}
				});
				JPanel pnlButtons = new JPanel();
				pnlButtons.add(btnOK,c);
				pnlButtons.add(btnCancel,c);
				// The constraints still hold column 1 and RELATIVE rows, so the button panel lands
				// below the description field.
				cp.add(pnlButtons,c);
				f.pack();
			}
			/**
			 * On OK the ID gets its "X" back and the options list is refreshed; on cancel nothing
			 * is stored and the selection list is refreshed instead.
			 */
			private void close(int closer){
				closed = closer;
				if(closed == CEL_CLOSED_OK){
					channel.values[0] = checkXID("X"+txtID.getText());
					channel.values[1] = txtName.getText();
					channel.values[11] = checkID(txtPartner.getText());
					channel.values[13] = txtDesc.getText();
				}
				f.dispose();
				Channel.listChanged(closed == CEL_CLOSED_OK);
			}
			@Override
			public void windowClosing(WindowEvent e) {
				close(CEL_CLOSED_CANCELLED);
			}
			
			// no check is done yet; the input is returned unchanged
			private String checkXID(String in){
				if(Conf.getConfigValueInt("checkXID") == 0) return in;
				return in;
			}
			// no check is done yet; the input is returned unchanged
			private String checkID(String in){
				if(Conf.getConfigValueInt("checkID") == 0) return in;
				return in;
			}
			
			/**
			 * Inserts text one character at a time and drops each character once the length
			 * reaches maxLength: with a limit of 10 and 8 characters present, pasting "ABCD" keeps
			 * only "AB".
			 */
			class ChannelEditDocument extends PlainDocument{
				private int maxLength = Integer.MAX_VALUE;
				private int type = CEL_TYPE_DEFAULT;
				ChannelEditDocument(int maxLength){
					this.maxLength = maxLength;
					type = CEL_TYPE_DEFAULT;
				}
				ChannelEditDocument(int maxLength, int type){
					this.maxLength = maxLength;
					this.type = type;
				}
				@Override
				public void insertString(int offs, String text, AttributeSet attributes) throws BadLocationException {
					Main.log.finer("Input: '"+text+"'");
					int offset = offs;
					// Null text is ignored, so nothing is inserted.
					if(text == null) return;		// check input
					for(int i=0;i<text.length();i++){
						// check length
						if(getLength()+1 > maxLength){
							Main.log.finer("DEFault Limited to "+ maxLength +" characters");
							continue;
						}
						super.insertString(offset, text.substring(i, i+1), attributes);   // get string from text, because text itself may be longer than one char!
						offset++;   // update offset
					}
				}
			}
		}
		// Registering as a window listener makes the frame's close button act like Cancel through
		// windowClosing.
		final ChannelEditListener l = new ChannelEditListener(frmChannelEdit, c);
		frmChannelEdit.addWindowListener(l);
		frmChannelEdit.setResizable(false);
		frmChannelEdit.setLocationRelativeTo(Main.frameMain);
		frmChannelEdit.setVisible(true);
		return ret;
	}
	
	/**
	* saves the calibration list to a file
	* @param path target file
	*/
	public static void store(String path){
		// Each selected record becomes one "ID\tName" line; custom IDs keep their leading "X"
		// here.
		try (BufferedWriter w = new BufferedWriter(new FileWriter(path))) {
			for (final Channel c : selectedCalibrations) {
                // -2 means: omit the prepending index and the description
                w.write(c.toString(-2));
                w.newLine();
            }
			w.close();
		} catch (final Exception e) {
			Main.error(Word.word("error_message_file_write_error"), e);
		}
	}

    /**
    * uploads the selected calibrations to the device
     * @return true if everything was OK
    */
	public static Boolean uploadCalibrations(){
		// The serial number and unit checks run only when the Modbus flag is false.
		if (!Main.APP_MODBUS_CONN)
        {
            if (units != null)
            {
                String sn = "";
                int serialNumber = 0;

                boolean access = false;
                // Up to three tries: send "s", read the reply, and stop at the first reply that
                // converts to a nonzero number. A failed send aborts at once.
                for (int i = 0; i < 3; i++)
                {
                    if (!Komm_Serial.write("s"))
                    {
                        Main.error("Sending problem", null);
                        return false;
                    }
                    sn = Komm_Serial.read();
                    Main.log.fine(i + ": sn '" + sn + "'");
                    // check if serial number from unit is valid
                    serialNumber = Device.ConvertAndCheckSerialNumber(sn);
                    if (serialNumber != 0)
                    {
                        break;
                    } else
                    {
                        Main.log.fine(i + ": sn '" + sn + "' invalid!");
                    }
                }
                Main.log.fine("check for access");
                // The raw reply string is compared, not the parsed number; after three invalid
                // replies, the last reply is still compared.
                for (String unit : units)
                {
                    if (unit.equals(sn))
                    {
                        // access granted
                        Main.log.finer("unit: " + unit + " access granted");
                        access = true;
                        break;
                    }
                }
                if (!access)
                {
                    Main.error("Wrong instrument!", null);
                    return false;
                }
            } else
            {
                JOptionPane.showMessageDialog(null, "No package loaded!");
                return false;
            }
        }

		// resolve partner IDs of the selected calibrations, in copies that are uploaded
		final Stack<Channel> linked = Channel.link();
		// link runs before this check, so an empty selection simply gives an empty list.
		if(selectedCalibrations.size() < 1){
			JOptionPane.showMessageDialog(null, "No selection made!");
			return false;
		}
		// tell unit that we are uploading calibrations
		Main.APP_DEVICE.uploadCalibrationPrepare();
		// upload calibrations to unit
		for(int i=0;i<selectedCalibrations.size();i++){
			// The name is shown from the selection entry, while the data sent is the linked copy
			// at the same position.
			String channelname = selectedCalibrations.elementAt(i).values[1];
			Fortschritt.displayMessage("Uploading channel '"+ channelname +"'");
			Main.log.info("Uploading channel '"+ channelname +"'");
			Main.APP_DEVICE.uploadCalibration(i,linked.elementAt(i));
		}
		// finish the upload
		Main.APP_DEVICE.uploadCalibrationFinalize();
		Fortschritt.close();
		return true;
	}
	
	// copies the selection, each partner ID replaced by the index of the partner in the selection;
	// the selection itself keeps the IDs for a later upload
	private static Stack<Channel> link(){
		// IDs are compared without their "X", and the first match wins: a selection XA (partner
		// B), B (partner A), C (partner Z) gives copies with partners 1, 0 and 100.
		final Stack<Channel> linked = new Stack<>();
		for(final Channel selected : selectedCalibrations){
			final Channel c = new Channel(selected.values);
			linked.push(c);
			boolean found = false;
			int i = 0;
			for(final Channel other : selectedCalibrations){
				String s = other.values[0];
				if(s.startsWith("X")) s = s.substring(1);
				if(s.equals(c.values[11])){
					c.values[11] = i+"";
					found = true;
					break;
				}
				i++;
			}
			if(!found) c.values[11] = "100";		// corresponds to No Partner
		}
		return linked;
	}
	/**
	 * Replaces the unit list and the factory list with the package contents. Blank lines and lines
	 * starting with "*" are skipped, and lines that fail to parse are reported and skipped. The
	 * selection is cleared because combined indices shift when the factory count changes.
	 */
	public static void loadFactoyCalib(){
		final JFileChooser fc = new JFileChooser();
		fc.setFileFilter(new FileNameExtensionFilter("Infralytic Packages (*.ios)","ios"));
		fc.setCurrentDirectory(Main.GetDataDir());
		if(fc.showOpenDialog(null) != JFileChooser.APPROVE_OPTION){
			return;
		}
		if(!Stream.open(fc.getSelectedFile().getAbsolutePath())) return;
		String line;
		// The unit list is replaced before any calibration line is read, whatever the calibration
		// lines contain.
		units = new Stack<String>();
		while((line = Stream.readLine("unitIDs.txt")) != null){
			units.push(line);
		}
		factoryCalibrations = new Stack<Channel>();
		while((line = Stream.readLine("calis.txt")) != null){
			if(line.startsWith("*")) continue;
			if(line.equals("")) continue;
            try
            {
                factoryCalibrations.push(new Channel(line, true));
            } catch (Exception ex)
            {
                Main.log.fine(ex.getMessage());
                Main.error("Factory Calibration data contains invalid values", null);
            }
        }
		// Drops the decoded streams; later readLine calls return null until another package is
		// opened.
		Stream.close();
		// The options list is refreshed first, then the selection is emptied and its list
		// refreshed.
		listChanged(true);
		selectedCalibrations.clear();
		listChanged(false);
	}
	
	/**
	 * Appends to any custom records already loaded. The list is created even when the chooser is
	 * cancelled, so later code sees an empty list rather than null. Blank lines are skipped but
	 * still counted, so reported line numbers are 1-based positions in the file.
	 */
	public static void loadCustomCalib(){
		if(customCalibrations == null) customCalibrations = new Stack<>();
		final JFileChooser fc = new JFileChooser();
		fc.setFileFilter(new FileNameExtensionFilter("Text Files","txt"));
		fc.setCurrentDirectory(Main.GetDataDir());
		if(fc.showOpenDialog(null) != JFileChooser.APPROVE_OPTION){
			return;
		}
		try (final BufferedReader r = new BufferedReader(new FileReader(fc.getSelectedFile()))) {
			String line;
			int linenr = 0;
			while((line = r.readLine()) != null){
				linenr++;
				if(line.equals("")) continue;
                try
                {
                    customCalibrations.push(new Channel(line, false));
                } catch (Exception ex)
                {
                    Main.log.fine(ex.getMessage() + " at line " + linenr);
                    Main.error("Calibration data contains invalid values at line "+ linenr, null);
                }
            }
			r.close();
		} catch (final IOException e) {
			Main.error("The File '"+fc.getSelectedFile()+"' does not exist or is corrupt",e);
		}
		listChanged(true);
	}
	
	/**
	 * Works from the last index down so that earlier removals do not shift indices not yet
	 * processed; this relies on the indices being in ascending order. With 2 factory records and
	 * indices [1,3], custom 1 is removed first, then factory 1. The selection is emptied
	 * afterwards.
	 */
	public static void clearCustom(int[] indices){
		final int factoryCount = factoryCalibrations != null ? factoryCalibrations.size() : 0;
		for(int i=indices.length-1;i>=0;i--){
			if(indices[i] >= factoryCount) customCalibrations.remove(indices[i]-factoryCount);
			else factoryCalibrations.remove(indices[i]);
		}
		listChanged(true);
		selection(new int[0]);
	}
	
	/**
	 * Writes only custom records, through toString, so the "X" is dropped and the file reloads
	 * with loadCustomCalib.
	 */
	public static void saveCustomCalibList(){
		if(customCalibrations == null) return;
		final JFileChooser fc = new JFileChooser();
		fc.setFileFilter(new FileNameExtensionFilter("Text Files","txt"));
		fc.setCurrentDirectory(Main.GetDataDir());
		if(fc.showSaveDialog(null) != JFileChooser.APPROVE_OPTION){
			return;
		}
		String path = fc.getSelectedFile().getAbsolutePath();
		if(!path.endsWith(".txt")) path += ".txt";
		// YES_OPTION and OK_OPTION share the same value, so answering Yes lets the write go on.
		if(new File(path).exists()) if(JOptionPane.showConfirmDialog(null, "File already exists. Do you wish to override it?", "Warning", JOptionPane.YES_NO_OPTION) != JOptionPane.OK_OPTION) return;
		try (BufferedWriter w = new BufferedWriter(new FileWriter(path))) {
			for (final Channel c : customCalibrations) {
                w.write(c.toString());
                w.newLine();
            }
 			w.close();
		} catch (final Exception e) {
			Main.error(Word.word("error_message_file_write_error"),e);
		}
	}
	
	/**
	 * Makes the selection match the given combined indices. Entries whose ID matches a chosen
	 * record keep their place, new records are appended as copies, and unmatched entries are
	 * removed. Selection [A,B] with B and C chosen becomes [A,B,C], then [B,C]. IDs are compared
	 * with their "X", so a factory "A" and a custom "XA" are different records.
	 */
	public static void selection(int[] indices){
		final boolean[] verified = new boolean[selectedCalibrations.size()];
		for(int i=0;i<verified.length;i++) verified[i] = false;
		for(final int index : indices){
			Channel c = null;
			if(factoryCalibrations != null && index < factoryCalibrations.size()){
				c = factoryCalibrations.get(index);
			}else if(customCalibrations != null){
				c = customCalibrations.get(index-(factoryCalibrations != null ? factoryCalibrations.size() : 0));
			}
			boolean exists = false;
			for(int i=0;i<selectedCalibrations.size();i++){
				if(selectedCalibrations.get(i).values[0].equals(c.values[0])){
					verified[i] = true;
					exists = true;
					break;
				}
			}
			if(!exists){
				selectedCalibrations.push(new Channel(c.values));
			}
		}
		// Entries appended in this call lie past verified.length and are never removed; going
		// backwards keeps the remaining indices valid.
		for(int i=verified.length-1;i>=0;i--){
			if(!verified[i]) selectedCalibrations.remove(i);
		}
		listChanged(false);
	}
	
	/**
	 * Reports the whole list as changed; for an empty list the range is 0 to -1.
	 */
	private static void listChanged(boolean optionsChanged){
		if(optionsChanged)
			options.fireContentsChanged(options, 0, options.getSize()-1);
		else
			selection.fireContentsChanged(selection, 0, selection.getSize()-1);
	}
	
	/**
	 * Each call builds and stores a new model, replacing the one listChanged notifies.
	 */
	public static ListModel<String> options(){
		return(options = new ListModelOption());
	}
	
	public static ListModel<String> selection(){
		return(selection = new ListModelSelection());
	}
	
	public String[] getValues(){
		return values;
	}
	
	/**
	 * fireContentsChanged is protected in AbstractListModel; the public override lets Channel's
	 * static code call it.
	 */
	private static class ListModelOption extends AbstractListModel<String>{
		@Override
		public void fireContentsChanged(Object obj, int index0, int index1){
			super.fireContentsChanged(obj, index0, index1);
		}
		@Override
		public int getSize(){
			// An unloaded list counts as zero records.
			return((factoryCalibrations==null?0 : factoryCalibrations.size())
			     + (customCalibrations==null?0 : customCalibrations.size()));
		}
		@Override
		public String getElementAt(int index){
			if(factoryCalibrations != null && index < factoryCalibrations.size())
				return(factoryCalibrations.get(index).toString(-1));
			else if(customCalibrations != null)
				return(customCalibrations.get(index-(factoryCalibrations==null?0 : factoryCalibrations.size())).toString(-1));
			else return(null);
		}
	}
	
	private static class ListModelSelection extends AbstractListModel<String>{
		@Override
		public void fireContentsChanged(Object obj, int index0, int index1){
			super.fireContentsChanged(obj, index0, index1);
		}
		@Override
		public int getSize(){
			return(selectedCalibrations.size());
		}
		@Override
		public String getElementAt(int index){
			// Rows show the two-digit position, the ID and the name.
			return(selectedCalibrations.get(index).toString(index));
		}
	}

	/*
	 * Reads an encoded package file that contains several interleaved substreams (files).
	 */
	private static class Stream {
		/**
		 * The key's characters seed the permutation built in convert(boolean), and its length is
		 * the cycle after which the byte round counter k wraps back to 1.
		 */
		private static final String KEY = "&'9:;<\u00e4\u00e5\u00e6fgh\u00ac\u00ff\u00ad\u00b3\u00b4\u00b7\u00b8\u00d1FGABCHNkl!#mn\u00eastudeij)*~\u00a2\u00b0\u00b1\u00b2\u00c2\u00c3\u00a5!#\u00a6\u00a7\u00c5\u00c6\u00c7\u00c8\u00dc\u00dd567\u00e2\u00e3\u00e7\u00e8\u00e9\u00ec\u00ed48\u00df>!#@\u00f1\u00f2\u00f7\u00f8VWX23\u00d5\u00d6\u00d7\u00d8\u00d9!#\u00da\u00db\u00de\u00a4\u00a8\u00a9MOP$\u00fc\u00fd\u00fe\u00bf\u00c0\u00f4\u00f5\u00f6\u00f9U!#YS\u00bc\u00bdxy(\u00e1\u00eb|}w\u00e0\u00ee\u00efpq\u00d2\u00d3\u00d4vz{Z[]^IJ!#KL\u00d0\u00f0\u00f3=Dor\u00a3\u00bb\u00be\u00c4\u00c9\u00ca\u00af\u00b5\u00b6\u00b9T_!#\u00cb\u00cc\u00cd0\u00ce\u00aa\u00ab\u00ae\u00baQR\u00c1\u00cf\u00fa1E`abc\u00fb,-%+.!#";
		/**
		 * One queue of decoded byte values per substream, in the same order as files.
		 */
		private static LinkedList<Integer>[] streams;
		private static String[] files;
		 // reads the whole file and stores the bytes of each substream
		 // returns false and reports an error if the file is missing or corrupt
		private static boolean open(String path){
			// A header of "name#size" entries, ended by the separator character and closed by '*',
			// comes first; k starts at 1 and rises after each separator. An entry without "#" or
			// with a non-numeric size throws and is reported as corrupt, and so does end of file,
			// because -1 cannot index the table.
			try {
				final int[] convert = convert(false);
				final FileInputStream reader = new FileInputStream(path);
				int k = 1;
				String file = "";
				int[] sizes;

				final Stack<String> stack = new Stack<String>();

				// fetch files and streams
				for (;;) {
					final char c = (char) convert(reader.read(), convert, k);
					switch (c) {
						case '*':
							files = new String[stack.size()];
							sizes = new int[stack.size()];
							String line;
							// Popping in reverse keeps files and sizes in header order.
							for (int i = files.length - 1; i >= 0; i--) {
								line = stack.pop();
								files[i] = line.split("#")[0];
								sizes[i] = Integer.parseInt(line.split("#")[1]);
							}
							streams = new LinkedList[files.length];
							for (int i = 0; i < files.length; i++) {
								streams[i] = new LinkedList<Integer>();
							}
							k = 1;
							boolean finish;
							// read eachs streams bytes and put them in respective linked list
							while (true) {
								finish = true;
								for (int i = 0; i < sizes.length; i++) {
									if (sizes[i] > 0) {
										finish = false;
										break;
									}
								}
								if (finish) break;
								for (int i = 0; i < streams.length; i++) {
									if (sizes[i] > 0) {
										streams[i].offer(convert(reader.read(), convert, k));
										sizes[i]--;
									}
								}
								k++;
								if (k > KEY.length()) k = 1;
							}
							reader.close();
							return true;
						case '\247':
							stack.push(file);
							file = "";
							k++;
							break;
						default:
							file += c;
					}
				}
			} catch (final IOException e) {
				Main.error("chosen data file does not exist", e);
			} catch (final Exception e) {
				Main.error("chosen data file is corrupt", e);
			}
			return false;
		}
		
		/**
		 * removes the streams setting them to null
		 */
		private static void close(){
			streams = null;
		}
		// creates a conversion table
		private static int[] convert(boolean direction){
			final int[] convert = new int[256];
			final boolean[] assigned = new boolean[convert.length];
			int j;
			for(int i=0;i<assigned.length;i++) assigned[i] = false;
			for(int i=0;i<convert.length;i++){
				for(j=(i+KEY.toCharArray()[i%KEY.length()])%convert.length;assigned[j];j=(j+1)%convert.length);
				assigned[j] = true;
				if(direction) convert[i] = j;
				else convert[j] = i;
			}
			return convert;
		}
		// applies the conversion table k times to c
		private static int convert(int c, int[] convert, int k){
			while(k > 0){
				c = convert[c];
				k--;
			}
			return c;
		}
		// returns the next byte of the named substream, or -1 if there is none
		private static int read(String file){
			if(streams == null) return -1;
			int i;
			i = -1;

			for (int j = 0; j < files.length; j++) {
                if (files[j].equals(file)) {
                    i = j;
                }
            }

			if(i == -1)
				return -1;
			Integer byt = streams[i].poll();
			if(byt == null) return -1;
			return(byt);
		}

		// reads the next line of the named substream; null at its end, "" for a blank line
		private static String readLine(String file){
			// Only '\r' ends a line and '\n' characters are dropped, so lines must end in "\r" or
			// "\r\n". Text left at the end of the stream is returned once, then null.
			String line = "";
			int k;
			while((k = read(file)) >= 0 && k != '\r'){
				if((char)k != '\n') line += (char)k;
			}
			return(k < 0 && "".equals(line)?null:line);
		}
	}
}

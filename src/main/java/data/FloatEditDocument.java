package data;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import main.Main;

/**
 * JTextField-Helper class for float fields.
 * @see main.Main
 */
public class FloatEditDocument extends PlainDocument {

  /** configured value separator */
  public char separator;

  /**
   * Constructor
   * @param separator
   */
  public FloatEditDocument(char separator) {
    this.separator = separator;
  }

  /**
   * Constructor
   * @param separator
   */
  public FloatEditDocument(int separator) {
    // Comma
  	if (separator == 1) this.separator = ',';
  	// Point
    else this.separator = '.';
  }

  /**
   * @see PlainDocument#insertString(int, String, AttributeSet)
   */
  @Override
  public void insertString(int offs, String str, AttributeSet attributes)
        throws BadLocationException
    {
      // Characters are filtered one at a time, and anything else is dropped silently. The offset
      // advances only for accepted characters, so they stay contiguous: pasting "1a,5" inserts
      // "1.5".
      int offset = offs;
      if(str == null)
        return;
      
      // Only the whole string "NaN", in any case, is rejected here. Inside longer input its
      // letters are dropped by the filter anyway.
      if(str.equalsIgnoreCase("NAN")) return; // 'NAN' input is ignored

      for(int i = 0; i < str.length(); i++) {
        char test = str.charAt(i);
        if(Character.isDigit(test)) {
        	Main.log.finest("Input: '" + str + "'");
          super.insertString(offset, "" + test, attributes);
          offset++;
        }
        // Signs are accepted at any position and any number of times.
        if(test == '-' || test == '+') {
        	Main.log.finest("Input: '" + str + "'");
          super.insertString(offset, "" + test, attributes);
          offset++;
        }
        // The exponent of Double's own string form, as in "5.0E-4", is kept, so that a value
        // set from a double reads back as the same value.
        if(test == 'E' || test == 'e') {
          super.insertString(offset, "" + test, attributes);
          offset++;
        }
        // The check looks at the whole document, including characters inserted earlier in this
        // same call. Pasting "1,2.3" therefore yields "1.23".
        if(test == ',' || test == '.') {
        	// any separator is stored as '.', at most once
          if(super.getText(0, super.getLength()).indexOf('.') < 0) {
        		Main.log.finest("Input: '" + str + "'");
            super.insertString(offset, ".", attributes);
            offset++;
          } else {
          	Main.log.finest("separator already exists");
          }
        }
    }
  }

}

/*
 * Text-field document that admits only digit characters: each typed or pasted string is filtered
 * one character at a time, and the digits are inserted in order at the given offset.
 */
package data;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import main.Main;

/**
 * JTextField-Helper class for integer fields.
 * <br>Just filters 0-9
 * @see Main
 */
public class IntEditDocument extends PlainDocument {


  /**
   * Constructor
   */
  public IntEditDocument() {
    super();
  }

  /**
   * @see PlainDocument#insertString(int, String, AttributeSet)
   */
  @Override
  public void insertString(int offs, String str, AttributeSet attributes)
        throws BadLocationException
    {
      int offset = offs;
      if(str == null)
        return;
      
      if(str.equalsIgnoreCase("NAN")) return; // 'NAN' input is ignored

      // The offset advances once per inserted digit, so kept characters keep their order; for
      // example pasting "1a-2" inserts "12", dropping signs and separators.
      for(int i = 0; i < str.length(); i++) {
        char test = str.charAt(i);
        if(Character.isDigit(test)) {
        	Main.log.finest("Input: '" + str + "'");
          super.insertString(offset, "" + str.charAt(i), attributes);
          offset++;
        }
    }
  }

}

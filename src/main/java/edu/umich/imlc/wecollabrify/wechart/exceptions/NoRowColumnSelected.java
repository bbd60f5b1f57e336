/*
 * A checked SpreadsheetException subtype that only forwards its message to the parent.
 */
package edu.umich.imlc.wecollabrify.wechart.exceptions;

@SuppressWarnings("serial")
public class NoRowColumnSelected extends SpreadsheetException {
  
  public NoRowColumnSelected(String message_) {
    super(message_);
  }
  
}

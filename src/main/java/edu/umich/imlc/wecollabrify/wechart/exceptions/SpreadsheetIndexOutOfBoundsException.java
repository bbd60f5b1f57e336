/*
 * Checked SpreadsheetException subtype; its constructor only forwards the message, so callers can
 * catch it alone or through the parent.
 */
package edu.umich.imlc.wecollabrify.wechart.exceptions;

@SuppressWarnings("serial")
public class SpreadsheetIndexOutOfBoundsException extends SpreadsheetException {

  public SpreadsheetIndexOutOfBoundsException(String message_) {
    super(message_);
  }
}

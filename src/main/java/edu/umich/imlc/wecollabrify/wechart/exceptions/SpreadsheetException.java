/*
 * Checked exception base class; its only state is the message passed to Exception.
 */
package edu.umich.imlc.wecollabrify.wechart.exceptions;

@SuppressWarnings("serial")
public class SpreadsheetException extends Exception {

  public SpreadsheetException(String message_) { 
    super(message_);
  }
}

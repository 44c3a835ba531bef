package com.elrenia.autosamplerdemo.autosamplerapi.xmodem;

/**
 * ExTransferStart.java
 *
 * A receive that never started: the sender did not answer the start requests.
 */
public class ExTransferStart extends XMException
{
  /**
   * Being an XMException, handlers for failed transfers catch this too.
   */
  public ExTransferStart(String message)
  {
    super(message);
  }
}

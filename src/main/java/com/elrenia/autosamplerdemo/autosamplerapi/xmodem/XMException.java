package com.elrenia.autosamplerdemo.autosamplerapi.xmodem;

import java.io.IOException;

/**
 * XMException.java
 *
 * A failed XModem transfer.
 */
public class XMException extends IOException
{
  /**
   * An IOException, so methods declaring IOException may throw it as it is.
   */
  public XMException(String message)
  {
    super(message);
  }
}

package com.elrenia.autosamplerdemo.autosamplerapi.base;

import com.elrenia.autosamplerdemo.autosamplerapi.xmodem.XModemListener;
import com.elrenia.autosamplerdemo.autosamplerapi.xmodem.XModemPort;
import com.fazecast.jSerialComm.SerialPort;
import java.io.IOException;

/**
 * FirmwareUpdate.java
 *
 * Sends a firmware file to the autosampler by XModem over an open serial port.
 */
public class FirmwareUpdate
{
  /**
   * The port must already be open; burn only takes its streams.
   */
  private SerialPort m_port;

  public FirmwareUpdate(SerialPort port)
  {
    m_port = port;
  }

  /**
   * Starts sending the file and returns at once; the listener hears of the
   * transfer, and transferDone comes on success and on failure alike.
   *
   * @param listener progress listener
   * @param fileName firmware file
   * @exception IOException the transfer could not start
   */
  public void burn(XModemListener listener, String fileName) throws IOException
  {
    // Each burn makes a new XModemPort, so listeners from an earlier burn never hear this one.
    XModemPort xmp = new XModemPort(m_port.getOutputStream(), m_port.getInputStream());
    xmp.addXModemListener(listener);
    // Returns as soon as the transfer is under way; later failures reach the listener, not this
    // caller.
    xmp.send(fileName);
  }
}

package com.elrenia.autosamplerdemo.autosamplerapi.xmodem;

/**
 * XMConstants.java
 *
 * The XModem control characters.
 */
public interface XMConstants
{
  int SOH = 0x01; // start of a 128 byte block
  int STX = 0x02; // start of a 1024 byte block
  int EOT = 0x04; // end of transmission
  /**
   * ACK accepts a block; NAK asks for it to be sent again.
   */
  int ACK = 0x06;
  int NAK = 0x15;
  int CAN = 0x18; // cancel
}

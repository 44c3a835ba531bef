package com.elrenia.autosamplerdemo.autosamplerapi.xmodem;

/**
 * CRCCalc.java
 *
 * The XModem CRC-16: polynomial 0x1021, starting at 0.
 */
public class CRCCalc
{
  /**
   * Adds one data byte to the CRC.
   *
   * @param value the byte, signed or 0..255
   * @param crc the CRC so far
   * @return the new CRC
   */
  public static int updateCRC(int value, int crc)
  {
    // The mask makes a signed byte such as -1 count as 0xff.
    crc ^= (value & 0xff) << 8;
    for (int i = 0; i < 8; i++)
    {
      crc = ((crc & 0x8000) != 0) ? ((crc << 1) ^ 0x1021) : (crc << 1);
    }
    // Shifts leave bits above 16; the mask keeps the CRC in 0..0xffff.
    return crc & 0xffff;
  }
}

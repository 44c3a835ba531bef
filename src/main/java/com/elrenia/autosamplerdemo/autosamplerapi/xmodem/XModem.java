package com.elrenia.autosamplerdemo.autosamplerapi.xmodem;

import java.io.File;
import java.io.IOException;

/**
 * XModem.java
 *
 * Sending and receiving files. Both run on a thread of their own and return at once.
 */
public interface XModem
{
  /**
   * These return at once, so failures after the start never come back as exceptions from the call.
   */
  void send(File source) throws IOException;

  void send(String source) throws IOException;

  void send(File[] sources) throws IOException;

  void send(String[] sources) throws IOException;

  void receive() throws IOException;

  void receive(File dir) throws IOException;
}

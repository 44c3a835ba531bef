package com.elrenia.autosamplerdemo.autosamplerapi.xmodem;

/**
 * XModemListener.java
 *
 * Receives the progress of an XModemPort transfer, on the transfer's own thread.
 */
public interface XModemListener
{
  /**
   * A file starts. With receive the size may be 0 (unknown).
   *
   * @param name file name
   * @param size file length in bytes
   */
  void transferBegin(String name, long size);

  /**
   * Data went out or came in.
   *
   * @param bytes bytes so far in this transfer
   */
  void transferData(long bytes);

  /**
   * The transfer ended, with success or failure; see XModemPort.getTransferException().
   */
  void transferDone();
}

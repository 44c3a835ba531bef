package com.elrenia.autosamplerdemo.autosamplerapi.xmodem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * XModemPort.java
 *
 * XModemPort will either send or receive a file using the Xmodem
 * protocol over a pair of streams.  It supports both send and receive,
 * CRC 16 and simple checksum transmission.  In addition, Ymodem Batch
 * is supported.  The send function sends multiple files and receives multiple
 * file names and lengths.  Ymodem-G is supported for reliable links
 * such as hardwired modem to modem. In Ymodem-G mode packets are sent
 * without waiting for ACKs, so it depends on the link being reliable.
 */
public class XModemPort implements XModem, XMConstants
{
  private String xmpVer = "1.6";

  private OutputStream m_streamOut;
  private InputStream m_streamIn;
  private RcvTask reader;
  private SndTask writer;
  private RandomAccessFile m_fileInput;
  private RandomAccessFile m_fileOutput;
  private File m_fileOutputDescr;
  private int m_byteCnt;
  private int m_checksum;
  private String m_xModemFileName;
  private byte[] m_txBuffer;
  private byte[] m_rxBuffer;
  private int m_fileSent;
  private int m_fileReceived;
  private int m_fileSkipped;
  private int m_rxBytesLeft;
  private Vector<XModemListener> m_listeners;
  private FileOutputStream m_logFile;
  private int m_filesLeft;
  private long m_txBytesLeft;
  // 'b' binary, 't' text, 'a' ascii
  private char m_xmitType = 'b';
  private boolean m_recvFlag;
  private boolean m_sendFlag;
  private boolean m_batchFlag;
  private boolean m_crcMode;
  private boolean m_delFlag;
  private boolean m_longPack = true;
  private boolean m_mdm7Bat;
  private boolean m_YmodemBat = false;
  private boolean m_tooBusy;
  private boolean m_delayFlag;
  private boolean m_noEot = true;
  private boolean m_canCan;
  private boolean m_YmodemG;
  private boolean m_checkLength;
  private int m_nbChr;
  private long m_currentBytes;
  private int startRxRetryTime;

  // parmeters for start of file tranfers
  private int STERRORMAX = 60;    // number of start retries before giving up
  private int CRCSWMAX   = 30;    // how mamy start retries before swapping crc / checksum

  // indicator that port should be closed on cancel
  private boolean closeOnCancel = false;



  // Logging
  private String logFormat = "yyyy.MM.dd HH:mm:ss:SSS";
  private SimpleDateFormat logFmt = new SimpleDateFormat(logFormat);
  private Date now;

  /**
   *   Exception saved when the protocol engine runs on another thread
   */
  private Exception transferException;


  /**
   * Constructor.
   */
  public XModemPort()
  {
    initVars();
  }

  /**
   * Constructor.
   */
  public XModemPort(OutputStream streamOut, InputStream streamIn)
  {
    initVars();
    m_streamOut = streamOut;
    m_streamIn = streamIn;
  }

  /**
   * Set Output Stream.
   */
  public void setOutputStream(OutputStream streamOut)
  {
    m_streamOut = streamOut;
  }

  /**
   * Get Output Stream.
   */
  public OutputStream getOutputStream()
  {
    return m_streamOut;
  }

  /**
   * Set Input Stream.
   */
  public void setInputStream(InputStream streamIn)
  {
    m_streamIn = streamIn;
  }

  /**
   * Get Input Stream.
   */
  public InputStream getInputStream()
  {
    return m_streamIn;
  }

  /**
   * Set transmit buffer.
   *
   * @param txBuffer transmit buffer
   */
  public void setTxBuffer(byte txBuffer[])
  {
    m_txBuffer = txBuffer;
  }

  /**
   * Get transmit buffer.
   *
   * @return transmit buffer
   */
  public byte[] getTxBuffer()
  {
    return m_txBuffer;
  }

  /**
   * Set receive buffer.
   *
   * @param rxBuffer receive buffer
   */
  public void setRxBuffer(byte rxBuffer[])
  {
    m_rxBuffer = rxBuffer;
  }

  /**
   * Get receive buffer.
   *
   * @return receive buffer
   */
  public byte[] getRxBuffer()
  {
    return m_rxBuffer;
  }

  /**
   * Get files sent.
   *
   * @return number of files sent
   */
  public int getFileSent()
  {
    return m_fileSent;
  }

  /**
   * Get files received.
   *
   * @return number of files received
   */
  public int getFileReceived()
  {
    return m_fileReceived;
  }

  /**
   * Specify the transfer mode 'b' (binary), 't' (text) or 'a' (ascii)
   *
   * @param xmitType
   */
  public void setTransferMode(char xmitType)
  {
    m_xmitType = xmitType;
  }

  /**
   * Retrieve the transfer mode 'b' (binary), 't' (text) or 'a' (ascii)
   *
   * @return mode see above
   */
  public char getTransferMode()
  {
    return m_xmitType;
  }

  /**
   * Use 1k or 128 byte packets.
   *
   * @param longPack true for 1k, false for 128 byte.
   */
  public void setLongPack(boolean longPack)
  {
    m_longPack = longPack;
  }

  /**
   * Tells if to use 1k or 128 byte packets.
   *
   * @return true for 1k packets, false for 128 byte packets.
   */
  public boolean getLongPack()
  {
    return m_longPack;
  }

  /**
   * Specify if to use Ymodem or Xmodem.
   *
   * @param ymodemBat if true do Ymodem either send or receive else Xmodem.
   */
  public void setYmodemBat(boolean ymodemBat)
  {
    m_YmodemBat = ymodemBat;
  }

  /**
   * Retrieve if to use Ymodem or Xmodem
   *
   * @return true if using Ymodem else Xmodem
   */
  public boolean getYmodemBat()
  {
    return m_YmodemBat;
  }

  /**
   * Use Modem7 / Xmodem-batch mode.
   *
   * @param mdm7Bat Modem7 true or false
   */
  public void setModem7Bat(boolean mdm7Bat)
  {
    m_mdm7Bat = mdm7Bat;
  }

  /**
   * Tells if in Modem7 / Xmodem-batch mode.
   *
   * @return true for Modem7 else false
   */
  public boolean getModem7Bat()
  {
    return m_mdm7Bat;
  }

  /**
   * Requests CRC mode. This is not a default mode and must be set explicitly.
   *
   * @param crcMode true for CRC else checksum
   */
  public void setMCRCMode(boolean crcMode)
  {
    m_crcMode = crcMode;
  }

  /**
   * Tells if in CRC mode.
   *
   * @return true CRC else checksum
   */
  public boolean getMCRCMode()
  {
    return m_crcMode;
  }

  /**
   * Select Ymodem-G mode for hardline and gateway transfers.
   * Packets are not ACKed, so this should only be used on a reliable link.
   *
   * @param ymodemG send with Ymodem-G true/false
   */
  public void setYmodemG(boolean ymodemG)
  {
    m_YmodemG = ymodemG;
  }

  /**
   * Tells if in Ymodem-G.
   *
   * @return true if Ymodem-G else Xmodem
   */
  public boolean getYmodemG()
  {
    return m_YmodemG;
  }

  /**
   * Sets the file name used on receive. A file name sent by a
   * MODEM7 or Ymodem sender takes its place.
   * This sets m_xModemFileName
   *
   * @param xModemFileName the file name to use
   */
  public void setXModemFileName(String xModemFileName)
  {
    m_xModemFileName = xModemFileName;
  }

  /**
   * gets the XModemFileName.
   *
   * @return file name
   */
  public String getXModemFileName()
  {
    return m_xModemFileName;
  }

  /**
   * Stores the exception that occurred during sending or receiving
   * a file, so it can later be retrieved by getTransferException().
   *
   * @param transferException
   */
  void setTransferException(Exception transferException)
  {
    this.transferException = transferException;
  }


  /**
   * Set a retry timeout for start of receive.
   * The retry time is the time in tenths of a second to wait
   * before repeating the request to send a file.
   *
   * If this time is 0 then an incremental timeout
   * will be applied for each retry.
   *
   * @param startRxRetryTime retry timeout
   */
  public void setStartRxRetryTimeout(int startRxRetryTime)
  {
    this.startRxRetryTime = startRxRetryTime;
  }

  /**
   * This retries the start receive request for the specified
   * number of retries before aborting the receive operation.
   *
   * This value should be greater than the start swap count.
   *
   * @param maxErrors
   */
  public void setStartRxRetryCount(int maxErrors)
  {
    this.STERRORMAX = maxErrors;
  }

  /**
   * During file receive start, if we don't receive a start of packet
   * then swap the error detection method (CRC / checksum) on the
   * specified retry.
   *
   * @param swapCount
   */
  public void setStartRxSwapCount(int swapCount)
  {
    this.CRCSWMAX = swapCount;
  }

  /**
   * If a runtime exception occurs during sending or receiving
   * a file the exception can be retrieved by this call. This
   * function is available due to the closed signature of the
   * Xmodem Interface on sending and receiving files.
   *
   * @return exception caught during transaction (if any)
   */
  public Exception getTransferException()
  {
    return this.transferException;
  }






  /**
   * Set the behaviour on a cancelling of the transfer.
   * The default action is not to close the port neither
   * on sending nor receive.
   *
   * @param onCancel true closes port and kills datastreams / false (default)
   */
  public void setCloseOnCancel(boolean onCancel)
  {
    this.closeOnCancel = onCancel;
  }

  /**
   * Get the behaviour on a cancelling of the transfer
   * (default) the port is not closed on sending or receive.
   *
   * @return true closes port and kills datastreams / false (default)
   */
  public boolean getCloseOnCancel()
  {
    return this.closeOnCancel;
  }

  /**
   * Closes Ports.
   *
   * @exception IOException
   */
  public void close() throws IOException
  {
    if (m_streamOut != null)
    {
      m_streamOut.close();
    }
    if (m_streamIn != null)
    {
      m_streamIn.close();
    }
  }

  /**
   * Send a file.
   *
   * @param source Source File.
   * @exception IOException There was some type of IO exception.
   */
  public void send(File source) throws IOException
  {
    sendImpl(new File[]
    { source });
  }

  /**
   * Send a file.
   *
   * @param source Path to source file.
   * @exception IOException There was some type of IO exception.
   */
  public void send(String source) throws IOException
  {
    send(new File(source));
  }

  /**
   * Send a list of files. Requires YMODEM.
   *
   * @param sources Source files.
   * @exception IOException There was some type of IO exception.
   */
  public void send(File[] sources) throws IOException
  {
    sendImpl(sources);
  }

  /**
   * Send a list of files. Requires YMODEM.
   *
   * @param source Source files.
   * @exception IOException There was some type of IO exception.
   */
  public void send(String[] source) throws IOException
  {
    File[] sources = new File[source.length];
    for (int i = 0; i < source.length; i++)
    {
      sources[i] = new File(source[i]);
    }
    sendImpl(sources);
  }

  /**
   * Send list of files thread.
   *
   * @param sources Source files.
   * @exception IOException There was some type of IO exception.
   */
  protected void sendImpl(File[] sources) throws IOException
  {
    if (m_streamOut == null)
      throw new XMException("Output stream is null");
    if (m_streamIn == null)
      throw new XMException("Responce stream is null");
    if (m_txBuffer == null || m_txBuffer.length < 1024)
      m_txBuffer = new byte[1024];
    if (m_rxBuffer == null || m_rxBuffer.length < 1024)
      m_rxBuffer = new byte[1024];
    m_filesLeft = sources.length;
    m_txBytesLeft = 0;
    for (int i = 0; i < sources.length; i++)
    {
      m_txBytesLeft += sources[i].length();
    }

    writer = new SndTask(this, sources);
    writer.start();
  }

  /**
   * sfile - actually send one file via XMODEM or YMODEM.
   *
   * A null file closes down a batch session.
   */
  protected void sfile(File fn) throws IOException
  {
    // This holds up to 1030 bytes: 3 header bytes, 1024 data bytes and a 2 byte CRC.
    byte[] sector = new byte[1030];
    RandomAccessFile fd = null;
    long sectors = 0;

    m_nbChr = 0;
    // The mode and the Ymodem-G flag start off for each file, and only the receiver's start
    // request turns them on, so the setters have no effect on sending.
    m_crcMode = false;
    m_YmodemG = false;
    boolean longPack = m_longPack;
    boolean canit = false;
    boolean firstsec = true;
    boolean sendFileHeader = false;
    boolean textMode = (m_xmitType == 't');
    boolean asciiMode = (m_xmitType == 'a');
    if (fn == null)
    {
      // A null file outside batch mode is a caller error; the receiver is cancelled with three CAN
      // characters before the exception.
      if (!m_batchFlag)
      {
        sendbyte((byte) CAN);
        sendbyte((byte) CAN);
        sendbyte((byte) CAN);

        throw new XMException("NULL file name in send");
      }
      canit = true;
    }

    if (!canit)
    {
      log("XMODEM Send Function");

      try
      {
        // SndTask closes m_fileInput when the send throws.
        fd = m_fileInput = new RandomAccessFile(fn, "r");
      }
      catch (Exception e)
      {
        sendbyte((byte) CAN);
        sendbyte((byte) CAN);
        sendbyte((byte) CAN);

        throw new XMException("Can't open file " + fn.getName());
      }
      // This is an estimate in 128 byte sectors that rounds up. For example, 300 bytes gives
      // 300/128 + 1 = 3, and exactly 256 bytes also gives 3.
      sectors = fn.length() / 128 + 1;
      System.out.println("File Name:" + fn.getName());
      log("File Name:" + fn.getName() + "  expsect=" + sectors);
      notifyTransferBegin(fn.getName(), fn.length());
    }
    else
    {
      log("XMODEM Send Function");
      log("Closing down Batch Transmission");
    }

    int blklen = (longPack ? 1024 : 128);
    if (longPack && !canit)
      log("1K packet mode chosen on command line");

    boolean doEOT = false;
    // a LF still owed to the next block after a CR in text mode
    boolean pendingLf = false;

    // The receiver acts first: NAK requests checksum mode, 'C' requests
    // CRC mode (a following 'K' requests 1K packets) and 'G' requests
    // Ymodem-G. CAN-CAN aborts.
    int attempts = 0;
    while (true)
    {
      // Each wait is 100 ms, so 120 failed attempts give about 12 seconds for the receiver to
      // start.
      int ch = zread(10);
      if ((ch != NAK) && (ch != 'C') && (ch != 'G') && (ch != CAN))
      {
        // Handle handshake problems by trying 120 times and then giving up.
        if (++attempts > 120)
        {
          if (m_mdm7Bat && firstsec)
          {
            sendbyte((byte) ACK);
            sendbyte((byte) EOT);
          }
          throw new XMException("Remote System Not Responding");
        }
        continue;
      }
      // A single CAN is skipped, and only CAN followed by CAN within 300 ms aborts the send.
      if (((ch & 0x7f) == CAN) && (zread(30) == CAN))
        throw new XMException("Send Canceled by CAN-CAN");
      if (ch == 'G')
      {
        m_crcMode = true;
        m_YmodemG = true;
        m_canCan = true;
        if (!canit)
          log("Receiver invoked YMODEM-G and CRC modes");
      }

      if (ch == 'C')
      {
        m_crcMode = true;
        if (!canit)
          log("Receiver invoked CRC mode");
        // Reading one extra byte here for 'K' consumes it; if a different byte arrives, it is
        // lost.
        if (zread(10) == 'K')
        {
          longPack = true;
          log("Receiver invoked 1K packet mode");
        }
      }

      if ((ch != NAK) && (ch != 'C') && (ch != 'G'))
        continue;

      if (m_mdm7Bat && canit)
      {
        // Modem7 Batch - close down the session
        log("m_mdm7Bat && closeout");
        sendbyte((byte) ACK);
        sendbyte((byte) EOT);
        m_streamOut.flush();
        zread(20);
        return;
      }
      // Plain transfers, and MODEM7 once the name is accepted, go on to data. A rejected MODEM7
      // name resets the attempts and waits for a new request.
      if (!m_mdm7Bat || !firstsec)
        break;
      // Modem7 Batch - the file name goes first
      if (send_name(fn.getName()) == -1)
      {
        attempts = 0;
        continue;
      }
      firstsec = false;
      attempts = 0;
    }

    int currentSector = 1;
    if (m_YmodemBat)
    {
      // The Ymodem file header goes out first as sector 0 in a 128 byte block
      currentSector = 0;
      blklen = 128;
      sendFileHeader = true;
    }

    int nKs = 0;
    long sectcurr = 0;
    long startTime = System.currentTimeMillis();
    do
    {
      // When closing a Ymodem batch, only the empty block 0 goes out, with no data and no EOT.
      if (canit && m_YmodemBat && (currentSector == 1))
      {
        return; // end of batch: only the empty header is sent
      }

      // After block 0 the receiver must ask again (C, G or NAK) before the data. Only 10 bad bytes
      // are allowed at 200 ms each.
      if (m_YmodemBat && (currentSector == 1))
      {
        blklen = (longPack ? 1024 : 128);

        // Wait for C, G or NAK before the file data
        while (true)
        {
          int ch = zread(20);
          if ((ch != 'C') && (ch != 'G') && (ch != NAK) && (ch != CAN))
          {
            if (++nKs > 10)
            {
              throw new XMException("YMODEM protocol botch, C or G expected");
            }
            continue;
          }
          if (((ch & 0x7f) == CAN) && (zread(30) == CAN))
            throw new XMException("Send Canceled by CAN-CAN");
          if ((ch == 'C') || (ch == 'G') || (ch == NAK))
          {
            nKs = 0;
            break;
          }
        }
      }

      // nKs is reset to 0 before each packet's send loop, so the count this step can see comes
      // from the previous packet.
      if ((blklen == 1024) && (nKs > 5))
      {
        log("Reducing packet size to 128 due to excessive errors");
        blklen = 128;
      }

      // If the rest of the file is short, revert to 128 byte packets.
      if ((blklen == 1024) && ((sectors - sectcurr) < 8))
      {
        log("Reducing packet size to 128 for tail end of file");
        blklen = 128;
      }

      if (currentSector > 0)
      {
        // SEND REGULAR PACKET CONTENT
        // A given chunk is filled until it is full or EOF
        int cnt = 0;
        while (cnt < blklen)
        {
          if (pendingLf)
          {
            m_txBuffer[cnt++] = 0x0A;
            pendingLf = false;
          }
          int ch = fd.read();
          if (ch == -1)
          {
            doEOT = true;
            // With EOF at the start of a block, no empty block is sent; the loop ends and EOT
            // follows.
            if (cnt == 0)
            {
              break;
            }
            // A short last block is padded to full length with CP/M EOF bytes, value 26.
            m_txBuffer[cnt++] = 26; // pad with CP/M EOF
          }
          else if (textMode && (ch == 0x0A)) // UNIX/TEXT compatibility sending
          {
            m_txBuffer[cnt++] = 0x0D;
            if (cnt < blklen)
            {
              m_txBuffer[cnt++] = 0x0A;
            }
            else
            {
              // A CRLF split at the end of a block carries its LF over to the start of the next
              // block.
              pendingLf = true;
            }
          }
          else if (asciiMode && (ch == 0x0A)) // PC/ASCII compatibility sending
          {
            m_txBuffer[cnt++] = 0x0D;
          }
          else
          {
            m_txBuffer[cnt++] = (byte) ch;
          }
        } // end loop to fill a block
        if (cnt == 0)
          break;
      }
      else
      {
        // SEND FILE HEADER

        // Initialize block with zeroes, then fill in the info
        for (int i = 0; i < 1024; i++)
        {
          // The header block is zeroed, so the name's terminating NUL and the padding come out as
          // zeros.
          m_txBuffer[i] = 0;
        }

        if (!canit)
        {
          if (!fn.canRead())
          {
            throw new XMException("Can't read from " + fn.getName());
          }
          // Figure chmod bits
          int cmode = 0100400;
          if (fn.canWrite())
            cmode = cmode | 0200;
          // The header reads: name, NUL, then decimal length, octal modification time, octal mode,
          // serial 0, files left, bytes left, and a trailing 0.
          String fnfield = fn.getName() + '\0' + fn.length() + ' ' + Long.toOctalString(fn.lastModified() / 1000) + ' '
              + Integer.toOctalString(cmode) + " 0 " + m_filesLeft + ' ' + m_txBytesLeft + " 0";
          log("YMODEM header information: " + fnfield);

          // A header too long for 128 bytes, counting the sector estimate in the last two bytes,
          // is sent in a 1024 byte block.
          byte[] fnbytes = fnfield.getBytes();
          if (fnbytes.length >= 125)
          {
            blklen = 1024;
            log("YMODEM header sent in 1024 byte packet");
          }
          System.arraycopy(fnbytes, 0, m_txBuffer, 0, fnbytes.length);
          // The sector estimate goes in the last two bytes, low byte first; for example 300 gives
          // 0x2C, 0x01.
          m_txBuffer[blklen - 2] = (byte) (sectors & 0xff);
          m_txBuffer[blklen - 1] = (byte) ((sectors >> 8) & 0xff);
          // Adjust remaining files and bytes
          m_txBytesLeft -= fn.length();
          m_filesLeft--;
          if (m_filesLeft <= 0)
            m_filesLeft = 0;
        }
      }

      // Now we send the whole packet, repeating as necessary if the
      // remote host is unhappy, up to ten tries.
      log("sector " + currentSector);
      int idx = 0;
      sector[idx++] = (byte) ((blklen == 1024) ? STX : SOH);
      // Only the low 8 bits of the block number are sent, so numbers wrap from 255 to 0. The
      // complement byte lets the receiver check them.
      sector[idx++] = (byte) currentSector;
      sector[idx++] = (byte) ~currentSector;
      int checksum = 0;
      for (int i = 0; i < blklen; i++)
      {
        sector[idx++] = m_txBuffer[i];

        if (m_crcMode)
        {
          checksum = CRCCalc.updateCRC(m_txBuffer[i], checksum);
        }
        else
        {
          // In checksum mode this is the sum of the signed bytes modulo 256, which is the same
          // value as the sum of unsigned bytes.
          checksum = ((checksum + m_txBuffer[i]) & 0xff);
        }
      }
      // Write the trailer
      if (m_crcMode)
      {
        checksum = checksum & 0xffff;
        sector[idx++] = (byte) ((checksum >> 8) & 0xff);
        sector[idx++] = (byte) (checksum & 0xff);
      }
      else
      {
        sector[idx++] = (byte) (checksum);
      }
      nKs = 0;
      byte response;
      do
      {
        // The bytes counted include every retry and the framing bytes, so the progress figure can
        // be larger than the file size.
        m_streamOut.write(sector, 0, idx);
        notifyTransferData(m_currentBytes += idx);

        // Ymodem-G doesn't wait for ACKs, so only flush if NOT Ymodem-G
        if (!m_YmodemG)
          m_streamOut.flush();
        // In checksum mode sector[blklen + 4] is outside the frame; it is a stale byte and is only
        // logged.
        log(idx + " byte Packet " + sector[1] + " (" + sector[2] + ") sent, checksum "
            + sector[blklen + 3] + " " + sector[blklen + 4]);

        nKs++;
        // Ymodem-G assumes each packet was accepted, so no reply is read and no retry is sent.
        response = (m_YmodemG ? (byte) ACK : (byte) zread(100));
        if (response != ACK)
        {
          if (response == -1)
            log("Timeout on sector " + sectdisp(sectcurr, blklen, 1));
          if (response == CAN)
          {
            if (m_canCan)
            {
              if (zread(30) == CAN)
              {
                throw new XMException("Send Canceled by CAN-CAN");
              }
            }
            else
            {
              log("ignored CAN on sector" + sectdisp(sectcurr, blklen, 1));
            }
          }
          else if (response == NAK)
            log("NAK on sector " + sectdisp(sectcurr, blklen, 1));
          else
            log("Non-ACK on sector " + sectdisp(sectcurr, blklen, 1));
        }
      }
      while ((response != ACK) && (nKs < 10));
      // Until either the packet goes through or we run out of tries
      currentSector++;

      if (!sendFileHeader)
        sectcurr += (blklen == 128)
            ? 1
            : 8;
      sendFileHeader = false;
      if ((sectcurr % 32) == 0)
        log("Sector " + sectdisp(sectcurr, blklen, 0) + " sent");

    }
    while (!doEOT && (nKs < 10));
    if (nKs >= 10)
    {
      for (int i = 0; i < 5; i++)
        sendbyte((byte) CAN); // Too many errors, send a cancel
      throw new XMException("Too many errors in transmission");
    }

    sendbyte((byte) EOT);
    log("EOT sent");
    int tries = 0;
    // Each EOT waits 1.5 seconds for its ACK, and ten repeats are allowed.
    while ((zread(150) != ACK) && (tries++ < 10))
    {
      if (tries > 1)
        log("EOT not ACKed, try " + tries);
      sendbyte((byte) EOT);
    }
    if (tries > 10)
      throw new XMException("Remote System Not Responding on Completion");

    fd.close();
    m_fileSent++;
    long endTime = System.currentTimeMillis();
    log("Send Complete Time=" + (endTime - startTime) + " ms");
  } // sfile()

  /**
   * send_name - actually send the filename for a Modem7 single-file file
   *
   * This code sends a pre-Xmodem batch handshake. If we are doing that,
   * this function is called to send the filename.
   */
  protected int send_name(String sFilename) throws IOException
  {
    byte[] filename = new byte[sFilename.length()];
    int ch, i;
    short cksum = 0;
    for (i = 0; i < filename.length; i++)
    {
      // Each char is cut to its low byte, and the same bytes are summed for the checksum that the
      // receiver echoes back.
      filename[i] = (byte) sFilename.charAt(i);
      cksum = (short) (cksum + filename[i]);
    }
    cksum = (short) (cksum & 0xFF);

    log("send_name: cksum=" + cksum);

    // ACK begins the MODEM7 name exchange, and every name byte must be answered with ACK.
    sendbyte((byte) ACK);

    i = 0;
    while (i < filename.length)
    {
      sendbyte(filename[i++]);
      ch = zread(150);
      if (ch == -1)
      {
        log("Timeout while sending MODEM7 filename");
        sendbyte((byte) 117);
        return -1;
      }
      if (ch != ACK)
      {
        log("Error while sending MODEM7 filename");
        sendbyte((byte) 117);
        return -1;
      }
    }

    // Now send the end of name marker and CP/M EOF
    sendbyte((byte) 0);
    sendbyte((byte) 26);

    // Now wait for response on cksum
    ch = zread(160);
    if (ch != cksum)
    {
      log("Bad checksum while sending MODEM7 filename: " + ch + " expected " + cksum);
      sendbyte((byte) 117);
      return -1;
    }

    // Finally, send confirmation
    sendbyte((byte) ACK);
    return 0;
  }

  /**
   * sectdisp - return the sector display depending on block size
   *
   */
  String sectdisp(long sectcurr, int blklen, int failure)
  {
    // failure > 0 shows the block still being tried, one step ahead of the last good one. With 1K
    // blocks the range is shown, for example sectcurr 16 gives "9-16".
    if (failure > 0)
      sectcurr =
        sectcurr
            + ((blklen == 128)
                ? 1
                : 8);
    String numbers;
    if ((blklen == 128) || (sectcurr == 0))
      numbers = Long.toString(sectcurr);
    else
      numbers = Long.toString((sectcurr - 7)) + "-" + Long.toString(sectcurr);
    return numbers;
  }

  /**
   * Receive the files mode thread into the current directory.
   * Basic point is to detect the kind of connection the remote side
   * has set up. Afterwards, we call rfile() to receive each file
   *
   * @exception IOException There was some type of IO exception.
   */
  public void receive() throws IOException
  {
    receive(new File("."));
  }

  /**
   * Receive the files mode thread.
   * Basic point is to detect the kind of connection the remote side
   * has set up. Afterwards, we call rfile() to receive each file
   *
   * @param dir A directory where the files should stored.
   * @exception IOException There was some type of IO exception.
   */
  public void receive(File dir) throws IOException
  {
    if (m_streamIn == null)
      throw new XMException("Input stream is null");
    if (m_streamOut == null)
      throw new XMException("Output stream is null");

    // As in sendImpl, buffers shorter than the 1024 bytes of a 1K packet are replaced.
    if (m_txBuffer == null || m_txBuffer.length < 1024)
      m_txBuffer = new byte[1024];
    if (m_rxBuffer == null || m_rxBuffer.length < 1024)
      m_rxBuffer = new byte[1024];

    // thread the process
    reader = new RcvTask(this, dir);
    reader.start();
  }


  /**
   * Call this function to cancel the current operation. Cancel will do
   * stream cleanup as appropriate. Note: Cancel will not undo any interrupted
   * file operations. On receive files should be cleaned up otherwise you
   * should check if the transfer was completed via Listener / return flags
   *
   * @see XModemListener#transferDone()
   * @throws IOException Failed due to IO problems.
   */
  public void cancel() throws IOException
  {
    if (m_streamOut != null)
    {
      // The CAN characters go out before the worker thread is interrupted, so the remote side
      // stops even if the thread is blocked.
      sendbyte((byte) CAN);
      sendbyte((byte) CAN);
      sendbyte((byte) CAN);

      if (reader != null)
      {
        System.out.println("reader.interrupt()");
        reader.interrupt();
      }
      if (writer != null)
      {
        writer.interrupt();
      }
      if (closeOnCancel)
      {
        close();
      }
    }

  }

  /**
   * Receive a file in XModem plain/CRC, YMODEM-batch or YMODEM-G, b/t/a,
   * 1k and regular packet mode.
   * Reads until EOF or an unrecoverable error occurs
   *
   * @return true if a file header was received, so another batch file may follow
   */
  protected boolean rfile(File dir) throws IOException
  // All file errors are terminal, without recovery.
  {
    RandomAccessFile fout = null;
    File fname = null;
    int sectnum = 0;
    int errors = 0;
    long sectcurr = 0;
    long totalleft = 0;
    String xModemFileName = m_xModemFileName;
    long firsttime = 0;
    boolean openf = false;
    log("XMODEM File Receive Function");
    if (m_crcMode)
      log("CRC mode requested on command line");

    m_byteCnt = 0;

    if (m_YmodemG)
    {
      log("YMODEM-G mode requested on command line");
    }
    boolean receivedFileHeader = false;
    // set when the transfer cannot be recovered
    boolean fatal = false;
    int startRxRetryTime = 1;
    int blklen = 128;
    m_checkLength = false;
    boolean ignoreCAN = false;
    boolean textMode = (m_xmitType == 't');
    boolean asciiMode = (m_xmitType == 'a');
    log("tmode=" + textMode + "  amode=" + asciiMode);
    int receiveStartSequence = 0;
    m_streamOut.flush();
    if (m_YmodemG)
    {
      sendbyte((byte) 'G');
    }
    else if (m_crcMode && !m_mdm7Bat)
    {
      sendbyte((byte) 'C');
      if (m_longPack && !m_mdm7Bat)
        sendbyte((byte) 'K');
    }
    else
    {
      sendbyte((byte) NAK);
    }

    int ch;
    do
    {
      boolean cleanup = false;
      // Wait for a packet start, EOT, MODEM7 ACK, CAN or a timeout (-1)
      do
      {
        // zread counts its timeout in 10 ms steps, so startRxRetryTime * 10 is the wait in tenths
        // of a second: 1 gives 100 ms before the first packet, 5 gives 500 ms once a packet has
        // begun.
        ch = zread(startRxRetryTime * 10);
      }
      // An ACK only starts a MODEM7 file name while no sector has been received yet; later it is
      // skipped. A CAN is skipped while ignoreCAN is set, which happens once a good packet arrives
      // and m_canCan is false.
      while ((ch != SOH) && (ch != STX) && (ch != EOT) && ((ch != ACK) || (sectcurr > 0)) && (ch != -1)
          && ((ch != CAN) || ignoreCAN));

      log("firstchar=" + ch);

      // m_noEot starts true and is never cleared here, so this EOT confirmation (NAK, then wait
      // for a second EOT) is not taken by default.
      if ((ch == EOT) && (!m_noEot))
      {
        m_streamOut.flush();
        // Send NAK to make the sender confirm the EOT
        sendbyte((byte) NAK);
        if ((ch = zread(50)) != EOT)
        {
          // if not what we want, we treat it as a normal packet
          log("Spurious EOT detected; ignored");
          // Only a byte that cannot start any known reply is turned into 0 and treated as a bad
          // packet; SOH, STX, CAN and a timeout fall through to their normal handling below.
          if ((ch != SOH) && (ch != STX) && ((ch != ACK) || (sectcurr != 0)) && ((ch != CAN) || ignoreCAN) && (ch != -1))
          {
            ch = 0;
            cleanup = true;
          }
        }
      }

      if (ch == -1) // Timed out on a char
      {
        if (sectcurr > 0)
          log("Timeout on Sector " + sectdisp(sectcurr, blklen, 1));
        cleanup = true;
      }

      if (ch == CAN)
      {
        // A second CAN aborts the transfer
        if ((zread(30) & 0x7f) == CAN)
        {
          // A partly written file is deleted before the abort so no truncated file is left behind
          // as if it were complete.
          if (openf)
          {
            if (fout != null)
            {
              fout.close();
              fname.delete();
            }
            throw new XMException("Reception Canceled by CAN-CAN; partial file deleted");
          }
          throw new XMException("Reception Canceled by CAN-CAN");
        }
        cleanup = true;
        log("Received single CAN character");
      }

      /**
       * MODEM7-batch support. We should get an ACK followed by the filename.
       */
      if (ch == ACK)
      {
        int eotCount = 0;
        log("MODEM7 Batch Protocol");
        int idctr = 0;
        while (true)
        {
          int c = zread(30);
          log("received c=" + c);
          if (c == CAN)
          {
            if (zread(30) == CAN)
              throw new XMException("Program Canceled by CAN-CAN");
            log("Received single CAN character in MODEM7 filename");
            cleanup = true;
            break;
          }
          // eotCount++ == 0 holds only for the first EOT seen in this name loop, which ends the
          // MODEM7 batch.
          if ((c == EOT) && (eotCount++ == 0))
          {
            sendbyte((byte) ACK);
            log("MODEM7 Batch Receive Complete");
            return false;
          }
          if (c == -1)
          {
            log("Timeout waiting for MODEM7 filename character");
            cleanup = true;
            break;
          }
          if (c == 117)
          {
            log("Error during MODEM7 filename transfer");
            cleanup = true;
            break;
          }
          if (c == 0)
            break;
          // The name is written into m_rxBuffer with no length check, so a name longer than the
          // buffer throws ArrayIndexOutOfBoundsException.
          m_rxBuffer[idctr++] = (byte) (c & 0xff);
          sendbyte((byte) ACK);
        }

        int cksum = 0;
        for (int n = 0; n < idctr; n++)
        {
          // This sums signed bytes, which matches send_name: after & 0xff, sums of signed and
          // unsigned bytes agree modulo 256.
          cksum += m_rxBuffer[n];
        }
        cksum = cksum & 0xff;

        xModemFileName = new String(m_rxBuffer, 0, idctr);
        log("Received file name: " + xModemFileName + "  checksum=" + cksum);

        if (!cleanup)
        {
          // The sender closes the name with 0 and then CP/M EOF (26); any other byte here is
          // treated as a length error.
          if (zread(30) == 26)
          {
            // answer with the name checksum and wait for confirmation
            sendbyte((byte) cksum);

            if (zread(150) == ACK)
            {
              receivedFileHeader = true;
              log("MODEM7 file name: " + xModemFileName);
              errors = 0;
              try
              {
                // This fixed 2 second pause after the name is accepted gives the sender time to
                // begin the data phase.
                Thread.sleep(2000);
              }
              catch (InterruptedException eCaught)
              {
                throw new IOException("rfile Interrupted");
              }
            }
            else
            {
              log("Checksum error in MODEM7 filename");
              cleanup = true;
            }
          }
          else
          {
            log("Length error in MODEM7 filename");
            cleanup = true;
          }
        }
      } /// END MODEM7 FILE HEADER CODE

      if ((ch == SOH) || (ch == STX))
      {
        blklen = ((ch == SOH) ? 128 : 1024);

        if (sectcurr == 0)
        {
          if (blklen == 1024)
          {
            log("1K packet mode chosen");
          }
          firsttime = System.currentTimeMillis();
          errors = 0;
          // Once the first packet has arrived, later waits grow to 500 ms per read.
          startRxRetryTime = 5;
        }

        // Collect the sector number and its ones-complement
        int num = zread(30);
        // The block number and its ones-complement must add up to 255, for example 3 + 252. A
        // timeout (-1) from either read cannot reach 255 in a valid way.
        if ((num + zread(30)) == 255)
        {
          // The expected block number wraps at 256: after block 255 comes block 0, and (255 + 1) &
          // 0xff is 0.
          if (num == ((sectnum + 1) & 0xff))
          {
            log("packet with sector number " + sectnum + " started");
            // The YModem bytes-left count is saved so that a bad packet can be discarded and the
            // count put back.
            int savedBytesLeft = m_rxBytesLeft;
            if (readbuf(blklen, 1, textMode, asciiMode, sectcurr) != -1)
            {
              int checksum = m_checksum;
              int bufctr = m_byteCnt;
              log("checksum=" + checksum + "  bufctr=" + bufctr);

              // Listeners are told about the data before its checksum is checked, so the running
              // byte count also includes packets that are later rejected.
              notifyTransferData(m_currentBytes += m_byteCnt);

              int inchecksum;
              if (m_crcMode)
              {
                checksum = checksum & 0xffff;
                int hibyte = zread(30);
                int lobyte = zread(30);
                // The CRC trailer arrives high byte first, the same order sfile writes it in.
                inchecksum = (hibyte << 8) | lobyte;
                log("hibyte=" + hibyte + "  lobyte=" + lobyte + "  inchecksum=" + inchecksum);
              }
              else
              {
                inchecksum = zread(30) & 0xff;
              }
              if (inchecksum == checksum)
              {
                log("checksum ok");
                errors = 0;
                sectcurr += (blklen == 128)
                    ? 1
                    : 8;
                // After the first good packet a single CAN is honoured only when m_canCan is set;
                // otherwise it is skipped while waiting.
                ignoreCAN = !m_canCan;
                sectnum = num;
                if (!openf)
                {
                  openf = true;
                  try
                  {
                    if (fout != null)
                      fout.close();
                    log("Xmodem: Opening file " + xModemFileName + "  dir=" + dir);
                    // fileInDir refuses names that resolve outside dir, so a name sent by the
                    // remote side cannot write elsewhere.
                    fname = fileInDir(dir, xModemFileName);
                    // An existing file of the same name is replaced, not appended to.
                    if (fname.exists())
                      fname.delete();
                    // RcvTask closes m_fileOutput when the receive throws.
                    fout = m_fileOutput = new RandomAccessFile(fname, "rw");
                    notifyTransferBegin(xModemFileName, 0);
                  }
                  catch (IOException e)
                  {
                    sendbyte((byte) CAN);
                    sendbyte((byte) CAN);
                    sendbyte((byte) CAN);
                    throw new XMException("Can't create file for receive");
                  }
                  if (!receivedFileHeader)
                  {
                    log("File Name: " + xModemFileName);
                  }
                }

                try
                {
                  fout.write(m_rxBuffer, 0, bufctr);
                }
                catch (IOException e)
                {
                  if (fout != null)
                  {
                    fout.close();
                    fname.delete();
                  }
                  throw new XMException("File Write Error");
                }

                if ((sectcurr % 32) == 0)
                  log("Sector " + sectdisp(sectcurr, blklen, 0) + " received");

                // Ymodem-G receiver doesn't send ACKs
                if (!m_YmodemG)
                {
                  m_streamOut.flush();
                  sendbyte((byte) ACK);
                }
              }
              else
              {
                log("Checksum Error on Sector " + sectdisp(sectcurr, blklen, 1));
                log("Received checksum  : " + inchecksum);
                log("Calculated checksum: " + checksum);
                // Putting the count back means the rejected block adds nothing, and the sender is
                // asked to send it again.
                m_rxBytesLeft = savedBytesLeft;
                cleanup = true;
                // Ymodem-G has no per-packet retransmission, so any bad packet ends the transfer.
                if (m_YmodemG)
                  fatal = true;
              }
            }
            else
            {
              log("Timeout while reading sector " + sectdisp(sectcurr, blklen, 1));
              m_rxBytesLeft = savedBytesLeft;
              cleanup = true;
              if (m_YmodemG)
                fatal = true;
            }
          }
          else if ((num == 0) && (sectcurr == 0))
          {
            // Process Ymodem batch header.
            log("YMODEM Batch Protocol");
            // Text and ascii conversion is turned off for the header so that the name and the
            // length fields are parsed raw.
            if (readbuf(blklen, 1, false, false, sectcurr) != -1)
            {
              int checksum = m_checksum;
              int bufctr = m_byteCnt;
              int inchecksum;
              if (m_crcMode)
              {
                checksum = checksum & 0xffff;
                inchecksum = ((zread(30) & 0xff) << 8) | (zread(30) & 0xff);
              }
              else
              {
                inchecksum = zread(30) & 0xff;
              }
              if (inchecksum == checksum)
              {
                log("checksum ok");
                // The header is laid out as the name, then a NUL, then space-separated fields:
                // length, octal modification time, octal mode, serial number, files left, bytes
                // left.
                int zeroPos = bufctr;
                for (int i = 0; i < bufctr; i++)
                {
                  if (m_rxBuffer[i] == 0)
                  {
                    zeroPos = i;
                    break;
                  }
                }
                xModemFileName = new String(m_rxBuffer, 0, zeroPos);
                log("file name=" + xModemFileName);
                zeroPos++;
                // The fields end at the next NUL, before the zero padding.
                int zeroPos1 = zeroPos;
                while ((zeroPos1 < bufctr) && (m_rxBuffer[zeroPos1] != 0))
                  zeroPos1++;
                String str1 = new String(m_rxBuffer, zeroPos, zeroPos1 - zeroPos);
                log("zeroPos=" + zeroPos + "  zeroPos1=" + zeroPos1);
                log("Parsing string: " + str1);
                int n1 = str1.indexOf(" ");
                try
                {
                  // With no space in the field string, the whole string is the length. An empty or
                  // bad length gives 0, which means unknown, and no length check is made.
                  if (n1 >= 0)
                    m_rxBytesLeft = Integer.parseInt(str1.substring(0, n1));
                  else
                    m_rxBytesLeft = Integer.parseInt(str1);
                }
                catch (NumberFormatException e)
                {
                  m_rxBytesLeft = 0;
                  str1 = "";
                }

                // If no space was found, n1 is -1, and substring(0) leaves str1 as it was.
                str1 = str1.substring(n1 + 1);
                log("m_rxBytesLeft=" + m_rxBytesLeft);
                notifyTransferBegin(xModemFileName, m_rxBytesLeft);
                n1 = str1.indexOf(" ");
                log("str=" + str1 + "  n1=" + n1);
                long modtime;
                try
                {
                  if (n1 == -1)
                  {
                    modtime = ((str1.length() > 0)
                        ? Long.parseLong(str1, 8)
                        : 0);
                    str1 = "";
                  }
                  else
                  {
                    // The modification time is in octal, as sfile writes it with
                    // Long.toOctalString.
                    modtime = Long.parseLong(str1.substring(0, n1), 8);
                    str1 = str1.substring(n1 + 1);
                  }
                }
                catch (NumberFormatException e)
                {
                  modtime = 0;
                  str1 = "";
                }
                log("modtime=" + modtime);
                // Get the file mode bits
                int filemode = 0;
                n1 = str1.indexOf(" ");
                try
                {
                  if (n1 > 0)
                  {
                    filemode = Integer.parseInt(str1.substring(0, n1), 8);
                    str1 = str1.substring(n1 + 1);
                  }
                }
                catch (NumberFormatException e)
                {
                  filemode = 0;
                  str1 = "";
                }
                log("filemode=" + filemode);
                n1 = str1.indexOf(" ");
                // skip the serial number field
                if (n1 > 0)
                  str1 = str1.substring(n1 + 1);
                // Get files-left value
                int filesleft = 0;
                n1 = str1.indexOf(" ");
                try
                {
                  if (n1 > 0)
                  {
                    filesleft = Integer.parseInt(str1.substring(0, n1));
                    str1 = str1.substring(n1 + 1);
                  }
                }
                catch (NumberFormatException e)
                {
                  filesleft = 0;
                  str1 = "";
                }
                log("filesleft=" + filesleft);
                // Get total length left on those files
                try
                {
                  totalleft = ((str1.length() > 0)
                      ? Long.parseLong(str1)
                      : 0);
                }
                catch (NumberFormatException e)
                {
                  log(e.toString());
                }
                log("totalleft=" + totalleft);
                // This is the sector estimate sfile stores in the last two bytes of the header,
                // low byte first: for example bytes 0x2C, 0x01 give 300.
                int sectors = ((m_rxBuffer[blklen - 1] & 0xff) << 8) + (m_rxBuffer[blklen - 2] & 0xff);
                receivedFileHeader = true;
                m_YmodemBat = true;
                // A header whose name is empty closes a Ymodem batch: it is ACKed and no file is
                // opened.
                if (xModemFileName.length() == 0)
                {
                  // Empty filename means the batch is complete
                  m_streamOut.flush();
                  sendbyte((byte) ACK);
                  log("YMODEM Batch Receive Complete");
                  return false;
                }
                m_byteCnt = 0;
                // With a known length, readbuf stops storing bytes once the count reaches zero, so
                // padding after the end of the file is not written.
                if (m_rxBytesLeft > 0)
                {
                  m_checkLength = true;
                  log("YMODEM file size:" + m_rxBytesLeft);
                }
                else if (sectors != 0)
                {
                  log("YMODEM estimated file length " + sectors + " sectors");
                }
                openf = true;
                try
                {
                  if (fout != null)
                    fout.close();
                  System.out.println("Ymodem: Opening file " + xModemFileName);
                  log("Ymodem: Opening file " + xModemFileName + "  dir=" + dir);
                  fname = fileInDir(dir, xModemFileName);
                  if (fname.exists())
                    fname.delete();
                  fout = m_fileOutput = new RandomAccessFile(fname, "rw");
                }
                catch (IOException e)
                {
                  sendbyte((byte) CAN);
                  sendbyte((byte) CAN);
                  sendbyte((byte) CAN);
                  throw new XMException("Can't create file for receive");
                }
                // Ymodem-G receiver doesn't send ACKs
                if (!m_YmodemG)
                {
                  m_streamOut.flush();
                  sendbyte((byte) ACK);
                }
                // Ask for the file data
                if (m_YmodemG)
                  sendbyte((byte) 'G');
                else if (m_crcMode)
                {
                  // The data phase has to be requested again, in the same mode that was used for
                  // the header.
                  sendbyte((byte) 'C');
                  if (m_longPack)
                    sendbyte((byte) 'K');
                }
                else
                  sendbyte((byte) NAK);
                // The start wait and the retry counter are reset, so the data phase gets a full
                // set of start retries of its own.
                startRxRetryTime = 1;
                receiveStartSequence = 0;
              } //if checksum matches
              else
              {
                log("checksum error on filename sector");
                cleanup = true;
                if (m_YmodemG)
                  fatal = true;
              }
            }
            else
            {
              log("Timeout while reading filename packet");
              cleanup = true;
              if (m_YmodemG)
                fatal = true;
            }
          }
          else if (num == sectnum)
          {
            log("Duplicate sector " + sectdisp(sectcurr, blklen, 0) + " flushed");
            // Don't write the file this time, this is a duplicate.
            if (m_YmodemG)
            {
              cleanup = true;
              fatal = true;
            }
            else
            {
              // A repeated block is read with its checksum and ACKed but not written; this happens
              // when the sender missed an earlier ACK. It does not use up the YModem bytes-left
              // count.
              int bytesLeft = m_rxBytesLeft;
              readbuf(blklen, 1, textMode, asciiMode, sectcurr);
              zread(30);
              if (m_crcMode)
                zread(30);
              m_rxBytesLeft = bytesLeft;
              sendbyte((byte) ACK);
            }
          }
          else
          {
            // A block number that is neither the next one nor a repeat means the two sides no
            // longer agree on position, and the transfer cannot recover.
            log("Phase Error - Expected packet is " + sectdisp(sectcurr, blklen, 1));
            cleanup = true;
            fatal = true;
          }
        }
        else
        {
          log("Header Sector Number Error on Sector " + sectdisp(sectcurr, blklen, 1));
          cleanup = true;
          if (m_YmodemG)
          {
            fatal = true;
          }
          else
          {
            // Output is flushed before the NAK below, so that the reply goes out at once.
            reallyflush();
          }
        }
      }

      // Bad packet after the transfer has started: NAK it, up to ten errors
      if (cleanup && !fatal && (sectcurr != 0))
      {
        if (++errors >= 10)
        {
          fatal = true;
        }
        else
        {
          reallyflush();
          sendbyte((byte) NAK);
        }
      }

      // the very first packet gets special consideration
      if ((sectcurr == 0) && cleanup && !fatal && (ch != EOT))
      {
        // We keep on asking for the first sector until we get it successfully
        receiveStartSequence++;
        // this.startRxRetryTime is the configured value; the local variable of the same name
        // shadows it. A configured value of 0 makes each wait grow: 2, 3, 4 ... tenths of a
        // second.
        if (this.startRxRetryTime == 0)
        {
          // without a retry timeout apply an auto increment for each retry
          startRxRetryTime = 1 + receiveStartSequence;
        }
        else
        {
          startRxRetryTime = this.startRxRetryTime;
        }
        // A start that never succeeds gives up after STERRORMAX attempts. It throws
        // ExTransferStart so that callers can tell this case from a failure during the transfer.
        if (receiveStartSequence >= this.STERRORMAX)
        {
          throw new ExTransferStart("Failed to start file receive");
        }

        if (m_crcMode && m_mdm7Bat && !receivedFileHeader)
          sendbyte((byte) NAK);
        else if (m_crcMode && (receiveStartSequence == this.CRCSWMAX) && !m_YmodemBat)
        {
          // fall back to checksum for senders without CRC support
          m_crcMode = false;
          log("Sender not accepting CRC request, changing to checksum");
          sendbyte((byte) NAK);
        }
        else if (!m_crcMode && (receiveStartSequence == this.CRCSWMAX) && !m_YmodemBat)
        {
          m_crcMode = true;
          log("Sender not accepting checksum request, changing to CRC");
          sendbyte((byte) 'C');
          if (m_longPack && !m_mdm7Bat)
            sendbyte((byte) 'K');
        }
        else if (m_YmodemG)
          sendbyte((byte) 'G');
        else if (m_crcMode)
        {
          sendbyte((byte) 'C');
          if (m_longPack && !m_mdm7Bat)
            sendbyte((byte) 'K');
        }
        else
          sendbyte((byte) NAK);
      }
    }
    while ((ch != EOT) && !fatal);

    if ((ch == EOT) && !fatal)
    {
      if (openf)
      {
        fout.close();
        m_fileReceived++;
      }
      sendbyte((byte) ACK);
      log("Receive Complete");

      log("Time: " + (System.currentTimeMillis() - firsttime));
      // The return value tells RcvTask whether to loop for another batch file: true only if a
      // header (Ymodem or MODEM7) was received.
      return receivedFileHeader;
    }

    // A fatal end after the file was opened cancels the sender and deletes the partial file.
    if (openf)
    {
      sendbyte((byte) CAN);
      sendbyte((byte) CAN);
      sendbyte((byte) CAN);
      sendbyte((byte) CAN);
      sendbyte((byte) CAN);

      if (fout != null)
      {
        fout.close();
        fname.delete();
      }
      // Unlink the half-done file

      reallyflush();

      throw new XMException("ABORTED -- Too Many Errors -- Deleting File");

    }
    if (sectcurr != 0)
    {
      sendbyte((byte) CAN);
      sendbyte((byte) CAN);
      sendbyte((byte) CAN);
      sendbyte((byte) CAN);
      sendbyte((byte) CAN);

      reallyflush();

      throw new XMException("ABORTED -- Too Many Errors");
    }

    reallyflush();

    throw new XMException("ABORTED -- Remote system is not responding");
  } // rfile()

  /**
   * Resolves a received file name against the receive directory and
   * makes sure the result lies inside that directory.
   */
  private File fileInDir(File dir, String name) throws IOException
  {
    File file = new File(dir, name);
    Path base = dir.getCanonicalFile().toPath();
    Path target = file.getCanonicalFile().toPath();
    // The paths are canonical, so names such as "../x" are rejected. A name that resolves to dir
    // itself, such as "" or ".", is also rejected.
    if (!target.startsWith(base) || target.equals(base))
      throw new IOException("File name outside receive directory: " + name);
    return file;
  }

  /**
   * zread - read a character from the modem.
   * The timeout is counted in steps of 10 ms; returns -1 on timeout.
   */
  protected int zread(int timeout) throws IOException
  {
    // Polling available() lets the wait be cut short: an interrupt from cancel() comes out as an
    // IOException.
    while (m_streamIn.available() == 0)
    {
      try
      {
        Thread.sleep(10);
      }
      catch (InterruptedException e)
      {
        throw new IOException("zread Interrupted");
      }

      timeout--;
      // The test is == 0 and not <= 0, so a timeout of 0 or less never expires and waits until a
      // byte arrives.
      if (timeout == 0)

        return -1;
    }
    // If the stream has ended, read returns -1, which & 255 turns into 255 and not into the
    // timeout value.
    int ch = m_streamIn.read();
    log("zread: " + ch);
    // Keep only the low 8 bits
    return (ch & 255);
  } // zread()

  /**
   * readbuf - read the chars in the block
   */
  protected int readbuf(int blen, int timeout, boolean textmode, boolean amode, long sectcurr)
      throws IOException
  {
    int chksm, counter, i, ch;
    // set once a CP/M EOF has been seen in text or ascii mode
    boolean bleeding = false;

    chksm = 0;
    counter = 0;
    for (i = 0; i < blen; i++)
    {
      // Here the timeout is in 100 ms steps per byte, so a timeout of 1 allows up to 1 second
      // between bytes.
      int numOfTries = timeout * 10;
      while (m_streamIn.available() == 0)
      {
        try
        {
          Thread.sleep(100);
        }
        catch (InterruptedException e)
        {
          throw new IOException("readbuf Interrupted");
        }
        numOfTries--;
        if (numOfTries <= 0)
          return -1;
      }
      ch = (m_streamIn.read() & 0xff);
      // Each byte is stored at counter even when it is dropped, so the next byte that is kept
      // overwrites it.
      m_rxBuffer[counter] = (byte) ch;
      if (sectcurr <= 3)
      {
        log(" " + (ch & 0xff) + ",");
      }
      // The checksum covers every raw byte, including those that are dropped or converted, so it
      // matches what the sender computed.
      if (m_crcMode)
      {
        chksm = CRCCalc.updateCRC(ch, chksm);
      }
      else
      {
        chksm = (chksm + ch) & 0xff;
      }
      // Once the Ymodem file length is used up, further bytes are not stored
      if (!m_checkLength || (m_rxBytesLeft > 0))
      {
        if (textmode)
        {
          // drop CR and NUL, stop storing at CP/M EOF
          m_rxBuffer[counter] &= 0x7f;
          if ((ch != 0x0D) && (ch != 0))
          {
            if (ch == 26)
              bleeding = true;
            else if (!bleeding)
            {
              counter++;
              m_rxBytesLeft--;
            }
          }
        }
        else if (amode)
        {
          // drop NUL, turn CR into LF, stop storing at CP/M EOF
          m_rxBuffer[counter] &= 0x7f;
          if (ch != 0)
          {
            if (ch == 0x0D)
            {
              m_rxBuffer[counter] = 0x0A;
            }
            else if (ch == 26)
            {
              bleeding = true;
              // The continue skips storing the EOF byte itself; the bytes after it are dropped by
              // the bleeding check.
              continue;
            }
            if (!bleeding)
            {
              counter++;
              m_rxBytesLeft--;
            }
          }
        }
        else
        {
          counter++;
          m_rxBytesLeft--;
        }
      }
    }
    log("m_checkLength=" + m_checkLength + "  m_rxBytesLeft=" + m_rxBytesLeft);
    if (m_checkLength && (m_rxBytesLeft <= 0))
    {
      log("File end from YMODEM length found in sector " + sectdisp(sectcurr, blen, 1));
    }
    log("chksm=" + chksm + "  counter=" + counter);
    m_checksum = chksm;
    m_byteCnt = counter;
    return 0;
  } // readbuf()

  /**
   * Send a byte.
   *
   *@param c Byte to send.
   * @exception IOException There was some type of IO exception.
   */
  protected void sendbyte(byte c) throws IOException
  {
    log("sendbyte " + c);
    m_streamOut.write(c);
  } // sendbyte()

  /**
   * Really flush - flushes the output stream.
   *
   * @exception IOException There was some type of IO exception.
   */
  protected void reallyflush() throws IOException
  {
    m_streamOut.flush();
  } //reallyflush()

  /**
   * Used during a transfer (both send and receive) to report status
   * of the file transfer. The content of these messages isn't critical,
   * but is provided to allow for a developer to do some Xmodem related
   * GUI.
   *
   * @see XModemListener
   */
  public void addXModemListener(XModemListener x)
  {
    m_listeners.addElement(x);
  }

  /**
   * Used during a transfer (both send and receive) to report status
   * of the file transfer. The content of these messages isn't critical,
   * but is provided to allow for a developer to do some Xmodem related
   * GUI.
   *
   * @see XModemListener
   */
  public void removeXModemListener(XModemListener x)
  {
    m_listeners.removeElement(x);
  }

  /**
   * Notify XModemListeners of transfer begin (Starting File).
   * With receive this may be size 0 (unknown)
   * @see XModemListener#transferBegin(String fname, long length)
   */
  public void notifyTransferBegin(String fname, long length)
  {
    for (int i = 0; i < m_listeners.size(); i++)
    {
      m_listeners.elementAt(i).transferBegin(fname, length);
    }
  }

  /**
   * Notify XModemListeners of data. Called on receive file for each
   * received packet and on send file for each write to the serial port.
   *
   *@param bytes bytes delivered to the port or received.
   */
  public void notifyTransferData(long bytes)
  {
    for (int i = 0; i < m_listeners.size(); i++)
    {
      m_listeners.elementAt(i).transferData(bytes);
    }
  }

  /**
   * Notify XModemListeners of Done transfer.
   */
  public void notifyTransferDone()
  {
    for (int i = 0; i < m_listeners.size(); i++)
    {
      m_listeners.elementAt(i).transferDone();
    }
  }

  /**
   * Sleep for the given milliseconds, interruption is ignored.
   */
  public synchronized void sleep(int ms)
  {
    try
    {
      Thread.sleep(ms);
    }
    catch (InterruptedException ie)
    {}
  }

  /**
   * Init.
   */
  protected void initVars()
  {
    System.out.println("Acme Serial Tools XModemPort Version " + xmpVer
        + "\nCopyright (C) Acme Serial Tools 1998-2002. All rights reserved.");

    m_fileSent = 0;
    m_fileReceived = 0;
    m_listeners = new Vector<>();

  }

  /**
   * Close Output file (for incoming file transfer).
   */
  protected void closeOutputFile()
  {
    log("closeOutputFile");
    try
    {
      if (m_fileOutput != null)
      {
        m_fileOutput.close();
      }
    }
    catch (IOException e)
    {}

    m_fileOutput = null;
    m_fileOutputDescr = null;
  }

  /**
   * Open log file.
   * @param logFile Log File.
   */
  public void openLogFile(String logFile)
  {
    try
    {
      closeLogFile();
      m_logFile = new FileOutputStream(logFile);
    }
    catch (IOException e)
    {
      System.out.println("openLogFile: " + e);
      m_logFile = null;
    }
  }

  /**
   * Close log file.
   */
  public void closeLogFile()
  {
    try
    {
      if (m_logFile != null)
      {
        m_logFile.close();
      }
    }
    catch (IOException e)
    {
      System.out.println("closeLogFile: " + e);
    }
    m_logFile = null;
  }

  /**
   * Log.
   * @param msg Message.
   */
  public synchronized void log(String msg)
  {
    System.out.println(msg);
    if (m_logFile != null)
    {
      // NUL characters are replaced with spaces so that the log file stays readable as text, for
      // example in the Ymodem header line.
      msg = msg.replace('\0', ' ') + "\r\n";
      try
      {
        m_logFile.write(msg.getBytes());
      }
      catch (Exception e)
      {}
    }
  }

  class SndTask extends Thread
  {
    long begTime, endTime, totTime;
    private XModemPort xmp;
    private File[] m_sources;

    SndTask(XModemPort xmp, File[] sources)
    {
      m_sources = sources;
      this.xmp = xmp;
      xmp.setTransferException(null);
    }

    @Override
    public void run()
    {
      System.out.println("XModemPort SndTask is running");

      m_currentBytes = 0;

      try
      {
        // Set batch flag. In batch mode we call sfile(null)
        // after all files have been sent to close out the
        // batch session.
        m_batchFlag = (m_YmodemBat || m_mdm7Bat);
        // The batch flag is set before any sfile call, because sfile(null) throws unless batch
        // mode is on.
        for (int i = 0; i < m_sources.length; i++)
        {
          sfile(m_sources[i]);
        }
        if (m_batchFlag == true)
          sfile(null); // Close batch session

      }
      catch (Exception e)
      {
        log("SndTask: " + e);
        System.out.println("SndTask: " + e);
        e.printStackTrace();
        xmp.setTransferException(e);
      }
      try
      {
        if (m_fileInput != null)
        {
          m_fileInput.close();
        }
        m_fileInput = null;
      }
      catch (Exception ie)
      {}
      // Listeners get transferDone whether the transfer succeeded or failed; check
      // getTransferException() to tell which.
      notifyTransferDone();
    }
  } // SndTask

  class RcvTask extends Thread
  {
    private File m_dir;
    private XModemPort xmp;

    RcvTask(XModemPort xmp, File dir)
    {
      m_dir = dir;
      this.xmp = xmp;
      xmp.setTransferException(null);
    }

    @Override
    public void run()
    {
      System.out.println("XModemPort RcvTask is running");
      m_currentBytes = 0;
      try
      {
        while (rfile(m_dir) == true)
        {
          // Loop for Ymodem
          Thread.sleep(100);
        }
      }
      catch (Exception e)
      {
        closeOutputFile();
        log("RcvTask: " + e);
        System.out.println("RcvTask: " + e);
        e.printStackTrace();
        xmp.setTransferException(e);
      }
      notifyTransferDone();
    }
  } // RcvTask

} // end public class XModemPort

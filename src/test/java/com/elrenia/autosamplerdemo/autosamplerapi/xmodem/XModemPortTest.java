package com.elrenia.autosamplerdemo.autosamplerapi.xmodem;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Two XModemPorts joined by piped streams, one sending and one receiving. A test may write raw
 * blocks to the receiver in the sender's place.
 */
class XModemPortTest
{
  @TempDir
  File m_dir;

  /**
   * Counts down on the first transferData and on transferDone.
   */
  static class Done implements XModemListener
  {
    CountDownLatch m_done = new CountDownLatch(1);
    CountDownLatch m_data = new CountDownLatch(1);

    public void transferBegin(String name, long size)
    {
    }

    public void transferData(long bytes)
    {
      m_data.countDown();
    }

    public void transferDone()
    {
      m_done.countDown();
    }

    void await() throws InterruptedException
    {
      assertTrue(m_done.await(60, TimeUnit.SECONDS), "transfer did not end");
    }
  }

  private XModemPort m_sender;
  private XModemPort m_receiver;
  private Done m_sent;
  private Done m_received;

  /** Joins a sender and a receiver, each with its Done listener. */
  private void join() throws IOException
  {
    PipedInputStream toSender = new PipedInputStream(65536);
    PipedInputStream toReceiver = new PipedInputStream(65536);
    m_sender = new XModemPort(new PipedOutputStream(toReceiver), toSender);
    m_receiver = new XModemPort(new PipedOutputStream(toSender), toReceiver);
    m_sent = new Done();
    m_received = new Done();
    m_sender.addXModemListener(m_sent);
    m_receiver.addXModemListener(m_received);
    m_receiver.setMCRCMode(true);
  }

  private File source(String name, int size) throws IOException
  {
    byte[] data = new byte[size];
    new Random(size).nextBytes(data);
    File f = new File(m_dir, name);
    Files.write(f.toPath(), data);
    return f;
  }

  /** Sends first and then receives into folder "in", then waits for both ends. */
  private File transfer(File... sources) throws Exception
  {
    File in = new File(m_dir, "in");
    in.mkdir();
    m_sender.send(sources);
    m_receiver.receive(in);
    m_sent.await();
    m_received.await();
    return in;
  }

  private static byte[] read(File f) throws IOException
  {
    return Files.readAllBytes(f.toPath());
  }

  /** Tells whether this process holds the file open, from Linux's /proc/self/fd. */
  private static boolean isOpen(File f) throws IOException
  {
    Path path = f.getCanonicalFile().toPath();
    try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd")))
    {
      return fds.anyMatch(fd -> {
        try
        {
          return Files.readSymbolicLink(fd).equals(path);
        }
        catch (IOException e)
        {
          return false;
        }
      });
    }
  }

  /** Writes a 128 byte block with its number and arithmetic checksum, plus add to the checksum. */
  private static void block(OutputStream out, int num, byte[] data, int add) throws IOException
  {
    byte[] p = Arrays.copyOf(new byte[] { XMConstants.SOH, (byte) num, (byte) ~num }, 132);
    int sum = add;
    for (int i = 0; i < data.length; i++)
    {
      p[3 + i] = data[i];
      sum += data[i];
    }
    p[131] = (byte) sum;
    out.write(p);
  }

  @Test
  void xmodemCrc1kSendsFileWithPadding() throws Exception
  {
    join();
    File src = source("fw.bin", 5000);
    m_receiver.setXModemFileName("fw.bin");
    File in = transfer(src);
    assertNull(m_sender.getTransferException());
    assertNull(m_receiver.getTransferException());
    byte[] got = read(new File(in, "fw.bin"));
    assertEquals(0, got.length % 128);
    assertArrayEquals(read(src), Arrays.copyOf(got, 5000));
    for (int i = 5000; i < got.length; i++)
      assertEquals(0x1A, got[i]);
  }

  @Test
  void ymodemBatchKeepsNamesSizesAndCounts() throws Exception
  {
    join();
    m_sender.setYmodemBat(true);
    File a = source("a.bin", 3000);
    File b = source("b.bin", 70000);
    File in = transfer(a, b);
    assertNull(m_receiver.getTransferException());
    assertArrayEquals(read(a), read(new File(in, "a.bin")));
    assertArrayEquals(read(b), read(new File(in, "b.bin")));
    assertEquals(2, m_sender.getFileSent());
    assertEquals(2, m_receiver.getFileReceived());
  }

  @Test
  void modem7TextKeepsSenderNameAndLineEnds() throws Exception
  {
    join();
    m_sender.setModem7Bat(true);
    m_sender.setTransferMode('t');
    m_receiver.setTransferMode('t');
    m_receiver.setXModemFileName("other.txt");
    File src = new File(m_dir, "notes.txt");
    Files.write(src.toPath(), "one\ntwo\n".getBytes());
    // copies what the sender writes
    ByteArrayOutputStream wire = new ByteArrayOutputStream();
    m_sender.setOutputStream(new FilterOutputStream(m_sender.getOutputStream())
    {
      @Override
      public void write(int b) throws IOException
      {
        wire.write(b);
        super.write(b);
      }
    });
    File in = transfer(src);
    assertNull(m_receiver.getTransferException());
    assertTrue(wire.toString("ISO-8859-1").contains("one\r\ntwo\r\n"));
    assertEquals("one\ntwo\n", new String(read(new File(in, "notes.txt"))));
    assertFalse(new File(in, "other.txt").exists());
  }

  @Test
  void cancelStopsBothSides() throws Exception
  {
    join();
    m_sender.send(source("fw.bin", 200000));
    m_receiver.setXModemFileName("in.bin");
    m_receiver.receive(m_dir);
    assertTrue(m_sent.m_data.await(10, TimeUnit.SECONDS));
    m_sender.cancel();
    m_sent.await();
    m_received.await();
    assertNotNull(m_sender.getTransferException());
    assertNotNull(m_receiver.getTransferException());
    assertFalse(isOpen(new File(m_dir, "fw.bin")));
  }

  @Test
  void receiverCancelClosesTheFile() throws Exception
  {
    join();
    File in = new File(m_dir, "in");
    in.mkdir();
    File got = new File(in, "fw.bin");
    m_sender.send(source("fw.bin", 200000));
    m_receiver.setXModemFileName("fw.bin");
    m_receiver.receive(in);
    // waits for the first block to be written
    for (int i = 0; i < 1000 && got.length() == 0; i++)
      Thread.sleep(10);
    m_receiver.cancel();
    m_received.await();
    assertNotNull(m_receiver.getTransferException());
    assertFalse(isOpen(got));
  }

  @Test
  void ymodemReceiveSkipsRejectedAndRepeatedBlocks() throws Exception
  {
    join();
    m_receiver.setMCRCMode(false);
    // A header with the length 200, block 1 with a bad checksum, block 1, block 1 again, block 2,
    // EOT and the empty header that ends the batch. Block 1's checksum is 4, the value of EOT.
    OutputStream wire = m_sender.getOutputStream();
    block(wire, 0, "f.bin\u0000200 0 100644".getBytes(), 0);
    byte[] first = new byte[128];
    first[0] = XMConstants.EOT;
    block(wire, 1, first, 1);
    block(wire, 1, first, 0);
    block(wire, 1, first, 0);
    byte[] second = new byte[128];
    Arrays.fill(second, (byte) 'x');
    block(wire, 2, second, 0);
    wire.write(XMConstants.EOT);
    block(wire, 0, new byte[0], 0);
    m_receiver.receive(m_dir);
    m_received.await();
    assertNull(m_receiver.getTransferException());
    byte[] expected = Arrays.copyOf(first, 200);
    Arrays.fill(expected, 128, 200, (byte) 'x');
    assertArrayEquals(expected, read(new File(m_dir, "f.bin")));
  }

  @Test
  void failuresEndWithTransferException() throws Exception
  {
    join();
    m_sender.send(new File(m_dir, "missing.bin"));
    m_sent.await();
    assertTrue(m_sender.getTransferException().getMessage().startsWith("Can't open file"));

    join();
    m_receiver.setXModemFileName("../x");
    transfer(source("fw.bin", 1000));
    assertEquals("Can't create file for receive", m_receiver.getTransferException().getMessage());
    assertFalse(new File(m_dir, "x").exists());

    join();
    m_receiver.setStartRxRetryCount(3);
    m_receiver.receive(m_dir);
    m_received.await();
    assertTrue(m_receiver.getTransferException() instanceof ExTransferStart);
    assertEquals(0, m_receiver.getFileReceived());
  }

  @Test
  void logFileHoldsTheTransfer() throws Exception
  {
    join();
    File log = new File(m_dir, "receive.log");
    m_receiver.openLogFile(log.getPath());
    m_receiver.setXModemFileName("fw.bin");
    transfer(source("fw.bin", 1000));
    m_receiver.closeLogFile();
    String text = new String(read(log));
    assertTrue(text.contains("Xmodem: Opening file fw.bin"));
    assertTrue(text.contains("Receive Complete"));
  }
}

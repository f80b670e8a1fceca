/*
 * Serializes a JSON object to UTF-8, gzips it, and builds an upload payload of one version byte
 * followed by the gzip output minus its header. decompress turns a complete gzip stream back into
 * text. getCompressedStream calls compress, then records the input and payload sizes in two static
 * fields that each later call overwrites.
 */
package com.dranotia.android;

import com.dranotia.android.logging.MistLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

class MistCompression
{
  /**
   * Byte count of the UTF-8 JSON from the most recent getCompressedStream call; compressedLength
   * holds that call's final payload size, version byte included.
   */
  protected static long uncompressedLength;
  protected static long compressedLength;
  private static final String tag = "MistCompression";
  private static final Deflater deflater;
  static
  {
    deflater = new Deflater(Deflater.BEST_COMPRESSION, false);
  }
  protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

  protected static byte[] getCompressedStream(JSONObject statsObject) {
    byte[] uncompressedMessage = null;
    try
    {
      uncompressedMessage = statsObject.toString().getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      if( MSTCentralManager.ERROR )
      {
        MistLog.e(tag, "UnsupportedEncodingExcepion in getting uncompressed message byte array " + e.getMessage());
      }
    }

    // Storing statistics about the compression
    uncompressedLength = uncompressedMessage.length;

    // The first byte gives the version number, set to 1 for now.
    byte[] versionByte = new byte[] {1};

    byte[] compressedMessage = null;
    try {
      compressedMessage = MistCompression.compress(uncompressedMessage);
    } catch (IOException e) {
      if( MSTCentralManager.ERROR )
      {
        MistLog.e(tag, "IOException in compressing " + e.getMessage());
      }
    }

    // GZIPOutputStream writes a fixed 10-byte header, so this keeps the raw deflate data plus the
    // 8-byte CRC and size trailer; 40 gzip bytes become 30 here and 31 in the payload.
    byte[] compressedMessageWithoutGzipHeader = Arrays.copyOfRange(compressedMessage, 10, compressedMessage.length);

    int totalLength = compressedMessageWithoutGzipHeader.length + 1;

    byte[] finalEventStream = new byte[totalLength];

    // Byte 0 carries version 1, and the stripped stream starts at offset 1.
    System.arraycopy(versionByte, 0, finalEventStream, 0, 1);
    System.arraycopy(compressedMessageWithoutGzipHeader, 0, finalEventStream, 1, compressedMessageWithoutGzipHeader.length);

    // Storing statistics about the compression
    compressedLength = finalEventStream.length;

    return finalEventStream;
  }

  public static byte[] compress(String str) throws IOException {
    // Encodes with the platform default charset, whereas getCompressedStream passes UTF-8 bytes.
    return compress(str.getBytes());
  }

  public static byte[] compress(byte[] str) throws IOException {
    ByteArrayOutputStream toCompress = new ByteArrayOutputStream(str.length);
    GZIPOutputStream gzipThis = new GZIPOutputStream(toCompress);
    gzipThis.write(str);
    // Closing flushes the last deflate block and writes the trailer; reading toCompress before
    // this would give an incomplete stream.
    gzipThis.close();
    byte[] compressed = toCompress.toByteArray();
    toCompress.close();

    if( MSTCentralManager.VERBOSE )
    {
      MistLog.v(tag, "Uncompressed: " + Arrays.toString(str));
    }

    if( MSTCentralManager.VERBOSE )
    {
      MistLog.v(tag, "Compressed: " + Arrays.toString(compressed));
    }

    return compressed;
  }

  public static String decompress(byte[] str) throws IOException {
    ByteArrayInputStream toUncompress = new ByteArrayInputStream(str);
    // Needs a full gzip stream with its header, read in 32-byte chunks until read returns -1.
    GZIPInputStream gzipExtractThis = new GZIPInputStream(toUncompress, 32);
    ByteArrayOutputStream uncompressed = new ByteArrayOutputStream();

    byte[] buffer = new byte[32];
    int bytesRead;

    try {
      do{
        bytesRead = gzipExtractThis.read(buffer);
        if (bytesRead != -1) {
          uncompressed.write(buffer, 0, bytesRead);
        }
      }while (bytesRead != -1);
    } finally {
      gzipExtractThis.close();
    }
    toUncompress.close();

    if( MSTCentralManager.DEBUG )
    {
      MistLog.d(tag, "Decompressed: " + uncompressed.toString());
    }

    return uncompressed.toString();
  }
}

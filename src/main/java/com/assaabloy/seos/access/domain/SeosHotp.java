/*
 * Holds an HOTP value exchanged with Seos under a fixed tag, in one of two modes. The public
 * constructor packs a counter and shared secret into the data to write (PUT), while the Parser
 * builds an instance from a 20-byte MAC read back (GET), from which format derives a numeric
 * one-time password. Each mode rejects the other mode's operation with IllegalStateException. The
 * static initializer fills shared tables that decodeChars and decodeString use to build the
 * padding text asString prepends; the helper methods they need are resolved reflectively once and
 * cached in ReflectionCache.
 */
package com.assaabloy.seos.access.domain;

import android.graphics.Color;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.assaabloy.mobilekeys.api.internal.ReflectionCache;
import com.assaabloy.seos.access.internal.util.DataValidator;
import com.decoding.support.DecodeCursor;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * SeosObject used for transferring a HOTP key between Seos and apps.
 *
 * The object also contain functions for generating a one time password over
 * a number of digits.
 */
public final class SeosHotp extends WritableSeosObjectBase {
  /**
   * Key table read by decodeString when it builds strings longer than one byte.
   */
  private static byte[] decodeBytes = null;
  /**
   * Feeds the byte arguments passed to decodeString; after static initialization it is 27.
   */
  private static int decodeSeed;
  /**
   * Source characters that decodeChars maps, slices and transforms.
   */
  private static char[] secretChars;

  private static final int BYTES_IN_LONG = 8;
  private static final int EIGHT_BITS_FILTER    = 0xFF;
  private static final int FOUR_LOWER_BITS_FILTER    = 0x0F;
  private static final int EXPECTED_MAC_LENGTH = 20;
  private static final int SHARED_SECRET_MIN_LENGTH = 1;
  private static final int SHARED_SECRET_MAX_LENGTH = 64;
  static {
    decodeSeed = 0;
    initDecode();
    initSecretChars();
  }
  /**
   * Shared by both constructors and by Parser.canParse, so only data under this tag becomes a
   * SeosHotp.
   */
  public static final SeosTag HOTP_TAG =    new SeosTag(0xDF47);
  private Mode mode;

  enum Mode {GET, PUT}

  /**
   * Builds a PUT-mode object whose data is the encoded counter and secret; format cannot be called
   * on it.
   */
  public SeosHotp(long counter, byte[] sharedSecret) {
    super(HOTP_TAG,
            encodeData(counter, sharedSecret),
            false,
            AmrObjectPriority.RESERVED_TAGS_PRIORITY);
    mode = Mode.PUT;
  }
  /**
   * Used by Parser for data read from Seos; the base class receives the data before its length is
   * checked against EXPECTED_MAC_LENGTH, and GET mode then allows format but forbids writeEmpty.
   */
  SeosHotp(byte[] data) {
    super(HOTP_TAG, data, false, AmrObjectPriority.RESERVED_TAGS_PRIORITY);
    DataValidator.length(data, EXPECTED_MAC_LENGTH, "Seos HOTP HMAC");
    mode = Mode.GET;
  }

  /**
   * These overrides only delegate to the base class and keep the same behaviour.
   */
  @Override
  public final AmrObjectPriority amrObjectPriority() {
    return super.amrObjectPriority();
  }

  @Override
  public final boolean equals(Object o) {
    return super.equals(o);
  }

  @Override
  public final int hashCode() {
    return super.hashCode();
  }

  @Override
  public final byte[] seosData() {
    return super.seosData();
  }

  @Override
  public final SeosTag seosTag() {
    return super.seosTag();
  }

  @Override
  public final byte[] tlvEncode() {
    return super.tlvEncode();
  }

  @Override
  public final String toString() {
    return super.toString();
  }

  @Override
  public final boolean writeEmpty() {
    // A GET-mode object holds only a MAC, not the counter and secret that writing needs.
    if (mode == Mode.GET) {
      throw new IllegalStateException("SeosHotp not correctly initialized. You can't write a " +
              "SeosHotp read from Seos, counter and shared secret required");
    }
    return super.writeEmpty();
  }

  /**
   * @param digits the number of digits to include in the OTP
   * @return string containing the OTP
   */
  public final String format(int digits) {
    // Only GET-mode data is an HMAC result long enough for the truncation below.
    if (mode == Mode.PUT) {
      throw new IllegalStateException("Hash not initialized, SeosHotp needs to be read from Seos to " +
              "contain a valid OTP");
    }

    // Works on a copy so the stored data is never altered by the extraction.
    byte[] hash = Arrays.copyOf(seosData(), seosData().length);

    // use the last 4 bits of the array as an index to which 31 bit pattern to use
    int offset = hash[hash.length - 1] & FOUR_LOWER_BITS_FILTER;
    // the most significant bit of the first byte is masked off,
    // so the pattern is treated as a positive 31 bit integer
    int binary =
            ((hash[offset] & (EIGHT_BITS_FILTER >> 1)) << 24)
                    | ((hash[offset + 1] & EIGHT_BITS_FILTER) << 16)
                    | ((hash[offset + 2] & EIGHT_BITS_FILTER) << 8)
                    | (hash[offset + 3] & EIGHT_BITS_FILTER);

    // The modulo runs in double before the cast; with 6 digits a value of 1284755224 leaves
    // 755224, and a shorter result is padded by asString.
    return asString(digits, (int) (binary % Math.pow(10, digits)));
  }

  /**
   * Pads the decimal form of otp on the left to numberOfDigits; a value already that long or
   * longer is returned unchanged.
   */
  static String asString(int numberOfDigits, int otp) {
    StringBuilder builder = new StringBuilder(Integer.toString(otp));

    // prepend the padding character until we have the desired number of digits
    while (builder.length() < numberOfDigits) {
      // One decodeChars call per missing digit, so an otp of 4321 formatted to 6 digits takes two
      // passes.
      int[] params = new int[]{};
      Object[] o = new Object[1];
      decodeChars(true, params, "", o);
      builder.insert(0, ((String) o[0]).intern());
    }
    return builder.toString();
  }

  /**
   * Validates the secret at 1 to 64 bytes and the counter as non-negative before packing them.
   */
  private static byte[] encodeData(long counter, byte[] sharedSecret) {
    DataValidator.length(sharedSecret, SHARED_SECRET_MIN_LENGTH, SHARED_SECRET_MAX_LENGTH, "sharedSecret");
    DataValidator.notNegative(counter, "counter");
    /*
     * Packet structure:
     * long counter
     * byte[] sharedSecret
     */
    ByteBuffer buffer = ByteBuffer.allocate(sharedSecret.length + BYTES_IN_LONG);

    buffer.putLong(counter);
    buffer.put(sharedSecret);
    return buffer.array();
  }

  /**
   * Produces a string into result[0] from secretChars, reading offset, length, shift and rotation
   * from params[0] to params[3]; steps run in order: map, slice, mask-decode, rotate, reverse,
   * shift.
   */
  private static void decodeChars(boolean reverse, int[] params, String mask, Object[] result) {
    try {
      Object maskObject = mask;
      if (mask != null) {
        // An empty mask still yields a non-null byte array, so the mask loop runs; only a null
        // mask skips it.
        maskObject = mask.getBytes("ISO-8859-1");
      }
      byte[] maskBytes = (byte[]) maskObject;
      DecodeCursor cursor = new DecodeCursor();
      int offset = params[0];
      int length = params[1];
      int shift = params[2];
      int rotation = params[3];
      char[] source = secretChars;
      Throwable failure;
      decode: {
        if (source != null) {
          // map every stored char through a reflectively resolved method
          int sourceLength = source.length;
          char[] mapped = new char[sourceLength];
          int index = 0;
          while (index < sourceLength) {
            char original = source[index];
            char mappedChar;
            try {
              Object[] args = {(int) original};
              // The method is resolved once under this key and cached, so later calls skip class
              // loading and name building.
              Object method = ReflectionCache.methods.get(-960256294);
              if (method == null) {
                int classId = (ViewConfiguration.getScrollBarFadeDuration() >> 16) + 2165;
                long elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos();
                Class<?> decoderClass = (Class<?>) ReflectionCache.loadClass(classId,
                        (char) (43231
                        - (elapsedRealtimeNanos < 0L ? -1 : elapsedRealtimeNanos == 0L ? 0 : 1)),
                        (ViewConfiguration.getWindowTouchSlop() >> 8) + 20);
                byte first = (byte) 0;
                byte second = (byte) first;
                Object[] name = new Object[1];
                decodeString(first, second, (byte) second, name);
                method = decoderClass.getMethod((String) name[0], int.class);
                ReflectionCache.methods.put(-960256294, method);
              }
              mappedChar = (Character) ((Method) method).invoke(null, args);
            } catch (Throwable e) {
              failure = e;
              // Leaving the labelled block skips every later step and jumps to the rethrow of the
              // failure or its cause.
              break decode;
            }
            mapped[index] = mappedChar;
            index++;
          }
          source = mapped;
        }

        // cut out only the relevant subarray
        char[] chars = new char[length];
        // Copies length chars from offset, so offset + length must not exceed the mapped array.
        System.arraycopy(source, offset, chars, 0, length);
        if (maskBytes != null) {
          char[] decoded = new char[length];
          cursor.index = 0;
          char previous = '\0';
          while (true) {
            if (cursor.index >= length) {
              chars = decoded;
              break;
            }
            // The mask byte at each position chooses which of two cached two-argument methods
            // decodes the char; both also receive the previously decoded char, so each output
            // depends on the one before it.
            if (maskBytes[cursor.index] != 1) {
              int position = cursor.index;
              char current = chars[cursor.index];
              char decodedChar;
              try {
                Object[] args = new Object[2];
                args[1] = (int) previous;
                args[0] = (int) current;
                Object method = ReflectionCache.methods.get(-1102400338);
                if (method == null) {
                  int classId = 1154 - Color.argb(0, 0, 0, 0);
                  char classKey = (char) ((ViewConfiguration.getWindowTouchSlop() >> 8) + 20922);
                  float complexToFloat = TypedValue.complexToFloat(0);
                  Class<?> decoderClass = (Class<?>) ReflectionCache.loadClass(classId, classKey,
                          (complexToFloat > 0.0F ? 1 : complexToFloat == 0.0F ? 0 : -1) + 19);
                  byte first = (byte) (decodeSeed & 7);
                  byte second = (byte) (first - 3);
                  Object[] name = new Object[1];
                  decodeString(first, second, (byte) second, name);
                  method = decoderClass.getMethod((String) name[0], int.class, int.class);
                  ReflectionCache.methods.put(-1102400338, method);
                }
                decodedChar = (Character) ((Method) method).invoke(null, args);
              } catch (Throwable e) {
                failure = e;
                break decode;
              }
              decoded[position] = decodedChar;
            } else {
              int position = cursor.index;
              char current = chars[cursor.index];
              char decodedChar;
              try {
                Object[] args = new Object[2];
                args[1] = (int) previous;
                args[0] = (int) current;
                Object method = ReflectionCache.methods.get(313208980);
                if (method == null) {
                  int classId = ExpandableListView.getPackedPositionChild(0L) + 473;
                  float complexToFloat = TypedValue.complexToFloat(0);
                  method = ((Class<?>) ReflectionCache.loadClass(classId,
                          (char) (complexToFloat > 0.0F ? 1 : complexToFloat == 0.0F ? 0 : -1),
                          Color.argb(0, 0, 0, 0) + 53)).getMethod("", int.class, int.class);
                  ReflectionCache.methods.put(313208980, method);
                }
                decodedChar = (Character) ((Method) method).invoke(null, args);
              } catch (Throwable e) {
                failure = e;
                break decode;
              }
              decoded[position] = decodedChar;
            }
            // The decoded char becomes the previous value for the next position.
            previous = decoded[cursor.index];
            // advances the cursor through a reflectively resolved method
            try {
              Object[] args = new Object[2];
              args[1] = cursor;
              args[0] = cursor;
              Object method = ReflectionCache.methods.get(-1065176232);
              if (method == null) {
                Class<?> decoderClass = (Class<?>) ReflectionCache.loadClass(
                        1908 - (ViewConfiguration.getKeyRepeatTimeout() >> 16),
                        (char) Gravity.getAbsoluteGravity(0, 0), 20 - (KeyEvent.getMaxKeyCode() >> 16));
                // With the seed at 27 this gives first 1 and second 0.
                byte first = (byte) (decodeSeed & 5);
                byte second = (byte) (first - 1);
                Object[] name = new Object[1];
                decodeString(first, second, (byte) second, name);
                method = decoderClass.getMethod((String) name[0], Object.class, Object.class);
                ReflectionCache.methods.put(-1065176232, method);
              }
              ((Method) method).invoke(null, args);
            } catch (Throwable e) {
              failure = e;
              break decode;
            }
          }
        }

        // rotate the chars left by the given amount
        if (rotation > 0) {
          char[] copy = new char[length];
          System.arraycopy(chars, 0, copy, 0, length);
          int split = length - rotation;
          System.arraycopy(copy, 0, chars, split, rotation);
          System.arraycopy(copy, rotation, chars, 0, split);
        }

        // Reverses in place of the rotated array, so abc becomes cba.
        if (reverse) {
          final char[] buff = new char[length];

          cursor.index = 0;
          while (cursor.index < length) {
            buff[cursor.index] = chars[length - cursor.index - 1];
            cursor.index++;
          }

          chars = buff;
        }

        // Subtracts shift from every char, so a shift of 1 turns b into a.
        if (shift > 0) {
          int index = 0;
          while (true) {
            cursor.index = index;
            if (cursor.index >= length) {
              break;
            }
            chars[cursor.index] = (char) (chars[cursor.index] - shift);
            index = cursor.index + 1;
          }
        }

        result[0] = new String(chars);
        return;
      }
      // A failure from a reflective call carries the helper's real exception as its cause, which
      // is rethrown in its place when present.
      Throwable cause = failure.getCause();
      if (cause != null) {
        throw cause;
      }
      throw failure;
    } catch (Throwable thrown) {
      // Rethrows the throwable unchecked so the method needs no throws clause.
      throw sneakyThrow(thrown);
    }
  }

  static void initSecretChars() {
    secretChars = new char[]{'\u9c91'};
  }

  /**
   * Writes first + 69 as the first byte and subtracts successive key bytes for each later one;
   * length is 1 - 2 * second, so when second is 0 the string has one byte and the key table is
   * never read.
   */
  private static void decodeString(short first, short second, int third, Object[] o) {
    int keyIndex = 4 - third * 3;
    byte[] key = decodeBytes;
    int length = 1 - second * 2;
    int value = first + 69;
    byte[] buf = new byte[length];
    int index;
    if (key == null) {
      value = length + -keyIndex;
      keyIndex++;
      index = 0;
    } else {
      index = 0;
    }
    while (true) {
      int next = index + 1;
      buf[index] = (byte) value;
      if (next == length) {
        // This constructor gives each byte its own char with a zero high byte.
        o[0] = new String(buf, 0);
        return;
      }
      value += -key[keyIndex];
      keyIndex++;
      index = next;
    }
  }

  static void initDecode() {
    decodeBytes = new byte[]{};
    decodeSeed = 27;
  }

  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T { throw (T) t; }

  static class Parser implements Parsable<SeosHotp> {
    @Override
    public boolean canParse(SeosTag seosTag, SeosTag parentTag, byte[] data) {
      // Accepts by tag alone; the parent tag and data are not inspected, and a wrong data length
      // fails later in the constructor.
      return seosTag.equals(HOTP_TAG);
    }

    @Override
    public SeosHotp parse(SeosTag seosTag, SeosTag parentTag, byte[] data) {
      return new SeosHotp(data);
    }
  }

}

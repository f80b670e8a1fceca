/*
 * Encrypts and decrypts byte arrays with AES in CBC mode and uses ciphertext stealing for lengths
 * that are not a multiple of 16, so the output is as long as the input. The key comes from the
 * subclass through getKey. encrypt and decrypt rearrange the blocks, and processBlocks does the
 * AES work. processBlocks compares each key with expectedKey, which the static initializer builds
 * with decodeString. When a subclass other than DefaultKeyCtsAesCipher presents that key,
 * processBlocks throws a SecurityException. The static counters are shared by every method, and
 * the parity of their sums picks branches.
 */
package com.assaabloy.mobilekeys.api.internal.cipher;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewConfiguration;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.ReflectionCache;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.strings.decoder.FeistelState;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

 abstract class CtsAesCipher
{
  /**
   * decodeChars reads this table, and stringKeyIndex seeds its arguments; initStringKeyBytes
   * resets both.
   */
  private static byte[] stringKeyBytes = null;
  private static int stringKeyIndex;
  /**
   * decodeString maps this table element by element and uses the result as its round keys k.
   */
  private static int[] encodedData;

  /**
   * Each method advances these counters modulo 128, and the parity of a sum decides which branch
   * runs.
   */
  private static int guardCounterA;
  private static int guardCounterB;
  private static int guardValue;
  private static int guardIndex;

  /**
   * Holds the bytes of a 32-character hex string, which are 16 bytes, the AES-128 key size.
   */
  final static byte[] expectedKey;

  static
  {
    // The tables have to be set before decodeString runs, because it reads both of them.
    stringKeyIndex = 0;
    initStringKeyBytes();
    guardCounterA = 0;
    guardCounterB = 1;
    guardValue = 0;
    guardIndex = 1;
    resetEncodedData();
    Object[] objects = new Object[1];
    // makeMeasureSpec(0, 0) returns 0, so z is 32 characters.
    decodeString(new int[]{}, View.MeasureSpec.makeMeasureSpec(0, 0) + 32, objects);
    expectedKey = HexUtils.toBytes(((String) objects[0]).intern());
    // guardIndex is still 1 here, so guard is 104, which is even, and the throwing branch is
    // skipped.
    int guard = guardIndex + 103;
    guardValue = guard % 128;
    if (guard % 2 != 0)
    {
      try
      {
        ((Object) null).hashCode();
        throw null;
      } catch (Throwable ex)
      {
        throw ex;
      }
    }
  }

  /**
   * Turns each pair of ints in indexes into four chars through 16 Feistel rounds, then puts the
   * first z chars into objects[0]. Errors from the reflective calls end the labelled block and are
   * rethrown through sneakyThrow, with the cause taken first when there is one.
   */
  private static void decodeString(int[] indexes, final int z, Object[] objects)
  {
    try
    {
      FeistelState state = new FeistelState();
      char[] chars = new char[4];
      // Holds two chars per input int, so four chars for each pair that is processed.
      char[] chars1 = new char[indexes.length * 2];
      int[] data = encodedData;
      Throwable failure;
      decoding:
      {
        if (data != null)
        {
          int guard = guardCounterA + 23;
          guardCounterB = guard % 128;
          int count;
          int[] tmp;
          int start;
          // On the odd branch element 0 is mapped too. On the even branch tmp[0] stays 0.
          if (guard % 2 != 0)
          {
            count = data.length;
            tmp = new int[count];
            start = 0;
          }
          else
          {
            count = data.length;
            tmp = new int[count];
            start = 1;
          }
          for (int i = start; i < count; i++)
          {
            int roundGuard = guardCounterA + 47;
            guardCounterB = roundGuard % 128;
            int mapped;
            try
            {
              Object[] args = {data[i]};
              // The Method is cached under a fixed key, so reflection resolves it only once for
              // each process.
              Object method = ReflectionCache.methodCache.get(463610232);
              if (method == null)
              {
                method = ((Class) ReflectionCache.resolveClass(922 - TextUtils.indexOf("", "", 0),
                        (char) TextUtils.getTrimmedLength(""),
                        (ViewConfiguration.getTouchSlop() >> 8) + 17)).getMethod("", int.class);
                ReflectionCache.methodCache.put(463610232, method);
              }
              mapped = (Integer) ((Method) method).invoke(null, args);
            } catch (Throwable ex)
            {
              failure = ex;
              break decoding;
            }
            tmp[i] = mapped;
          }
          data = tmp;
        }

        // The round keys take the length of the mapped table, but their values come from a second
        // mapped copy of encodedData.
        int keyLength = data.length;
        int[] k = new int[keyLength];
        int[] source = encodedData;
        if (source != null)
        {
          int count = source.length;
          int[] tmp = new int[count];
          for (int i = 0; i < count; i++)
          {
            int mapped;
            try
            {
              Object[] args = {source[i]};
              Object method = ReflectionCache.methodCache.get(463610232);
              if (method == null)
              {
                method = ((Class) ReflectionCache.resolveClass(922 - (ViewConfiguration.getTapTimeout() >> 16),
                        (char) Color.blue(0),
                        TextUtils.getTrimmedLength("") + 17)).getMethod("", int.class);
                ReflectionCache.methodCache.put(463610232, method);
              }
              mapped = (Integer) ((Method) method).invoke(null, args);
            } catch (Throwable ex)
            {
              failure = ex;
              break decoding;
            }
            tmp[i] = mapped;
          }
          source = tmp;
        }
        // k must hold at least 18 entries, because the rounds read k[0..15] and the whitening
        // reads k[16] and k[17].
        System.arraycopy(source, 0, k, 0, keyLength);

        state.position = 0;
        while (true)
        {
          // The loop itself never changes state.position. It ends only once the call at the end of
          // each block has moved it past the input.
          if (state.position >= indexes.length)
          {
            objects[0] = new String(chars1, 0, z);
            return;
          }
          // Splits two 32-bit ints into four 16-bit chars and rebuilds them as the left and right
          // halves.
          chars[0] = (char) (indexes[state.position] >> 16);
          chars[1] = (char) indexes[state.position];
          chars[2] = (char) (indexes[state.position + 1] >> 16);
          chars[3] = (char) indexes[state.position + 1];
          state.left = (chars[0] << 16) + chars[1];
          state.right = (chars[2] << 16) + chars[3];

          // Paired with the matching call after the rounds, so the keys are reordered only while
          // this block is processed.
          FeistelState.reverseKeys(k);

          int guard = guardCounterA + 31;
          guardCounterB = guard % 128;

          for (int b = 0; b < 16; b++)
          {
            int roundGuard = guardCounterA + 55;
            guardCounterB = roundGuard % 128;

            // Each round XORs the left half with k[b], passes it through the round function and a
            // reflective mixing call, then swaps the halves.
            state.left ^= k[b];
            int mixed = FeistelState.round(state.left);
            int next;
            try
            {
              Object[] args = new Object[4];
              args[3] = state;
              args[2] = state;
              args[1] = mixed;
              args[0] = state;
              Object method = ReflectionCache.methodCache.get(-1767166647);
              if (method == null)
              {
                method = ((Class) ReflectionCache.resolveClass(-16777035 - Color.rgb(0, 0, 0),
                        (char) (18064 - (ViewConfiguration.getTapTimeout() >> 16)),
                        53 - TextUtils.indexOf("", "", 0, 0)))
                        .getMethod("", Object.class, int.class, Object.class, Object.class);
                ReflectionCache.methodCache.put(-1767166647, method);
              }
              next = (Integer) ((Method) method).invoke(null, args);
            } catch (Throwable ex)
            {
              failure = ex;
              break decoding;
            }
            state.left = state.right;
            state.right = next;
          }

          // Undoes the swap from the final round before the output whitening with k[16] and k[17].
          int varNo1 = state.left;
          state.left = state.right;
          state.right = varNo1;

          state.right ^= k[16];
          state.left ^= k[17];

          // The unsigned shift keeps the high 16 bits exact for negative halves.
          chars[0] = (char) (state.left >>> 16);
          chars[1] = (char) state.left;
          chars[2] = (char) (state.right >>> 16);
          chars[3] = (char) state.right;

          FeistelState.reverseKeys(k);

          // Each block writes four chars starting at position*2.
          chars1[state.position * 2] = chars[0];
          chars1[state.position * 2 + 1] = chars[1];
          chars1[state.position * 2 + 2] = chars[2];
          chars1[state.position * 2 + 3] = chars[3];

          try
          {
            Object[] args = new Object[2];
            args[1] = state;
            args[0] = state;
            Object method = ReflectionCache.methodCache.get(-1262417949);
            if (method == null)
            {
              // The method name is built by decodeChars, which is seeded from stringKeyIndex.
              Class cls = (Class) ReflectionCache.resolveClass((ViewConfiguration.getScrollDefaultDelay() >> 16) + 1761,
                      (char) (-1 - TextUtils.lastIndexOf("", '0')),
                      19 - (ViewConfiguration.getEdgeSlop() >> 16));
              int keyIndex = stringKeyIndex;
              byte keyByte = (byte) keyIndex;
              Object[] name = new Object[1];
              decodeChars((byte) (keyIndex - 1), keyByte, (byte) keyByte, name);
              method = cls.getMethod((String) name[0], Object.class, Object.class);
              ReflectionCache.methodCache.put(-1262417949, method);
            }
            ((Method) method).invoke(null, args);
          } catch (Throwable ex)
          {
            failure = ex;
            break decoding;
          }

          int endGuard = guardCounterB + 23;
          guardCounterA = endGuard % 128;
        }
      }
      // Reached only through break decoding. Method.invoke wraps errors, so the cause is rethrown
      // when it is present.
      Throwable cause = failure.getCause();
      if (cause != null)
      {
        throw cause;
      }
      throw failure;
    }
    catch (Throwable ex)
    {
      throw sneakyThrow(ex);
    }
  }

  /**
   * Input that fills whole blocks is plain CBC. Otherwise the data is zero-padded and encrypted,
   * and the final ciphertext block is moved back over the truncated one.
   */
  final byte[] encrypt(byte[] data)
  {
    int guard = guardIndex + 29;
    int nextGuard = guard % 128;
    guardValue = nextGuard;
    int z = data.length % 16;
    if (z == 0)
    {
      nextGuard += 53;
      guardIndex = nextGuard % 128;
      return processBlocks(data, true);
    }

    // Ciphertext stealing: encrypt the zero-padded data, then move the last block over the truncated one
    byte[] cipherData = processBlocks(data.length % 16 != 0 ?
            Arrays.copyOf(data, (data.length - 1) / 16 + 1 << 4) :
            data, true);
    // For 20 bytes this is 0, so target below is 0 * 16 + 4 = 4. Ciphertext bytes 16..31 are
    // copied into 4..19, and the array is cut to 20 bytes.
    int lastFullBlock = data.length / 16 - 1;
    byte[] tmpData = new byte[16];
    int startIndex = cipherData.length - 16;
    int endIndex = startIndex + 16;
    int toPos = 0;

    for (int byteI = startIndex; byteI < endIndex; byteI++)
    {
      tmpData[toPos++] = cipherData[byteI];
    }

    int target = (lastFullBlock << 4) + z;
    for (int blockIndex = 0; blockIndex < 16; blockIndex++)
    {
      cipherData[target] = tmpData[blockIndex];
      // Clears each byte of the copied block once it is used.
      tmpData[blockIndex] = 0;
      target++;
    }

    byte[] arr2 = Arrays.copyOf(cipherData, data.length);
    int endGuard = guardIndex + 117;
    guardValue = endGuard % 128;
    if (endGuard % 2 == 0)
    {
      return arr2;
    }
    try
    {
      ((Object) null).hashCode();
      throw null;
    } catch (Throwable ex)
    {
      throw ex;
    }
  }

  /**
   * Reverses encrypt. For 20 bytes, the last 16 bytes (4..19) are decrypted first. Their first 4
   * bytes become tail and their last 12 become stolen. Input bytes 0..3 plus stolen form a 16-byte
   * block to decrypt. Input bytes 0..3 XOR tail give the last 4 plaintext bytes.
   */
  final byte[] decrypt(byte[] data)
  {
    int guard = guardIndex + 11;
    int nextGuard = guard % 128;
    guardValue = nextGuard;
    int z = data.length % 16;
    if (z != 0)
    {
      byte[] lastBlock = processBlocks(Arrays.copyOfRange(data, data.length - 16, data.length), false);

      byte[] tail = Arrays.copyOf(lastBlock, z);
      byte[] stolen = Arrays.copyOfRange(lastBlock, z, lastBlock.length);

      byte[] decipherData = processBlocks(new FluentOutputStream()
              .write(Arrays.copyOf(data, data.length - 16))
              .write(stolen)
              .toByteArray(), false);

      // Takes the z bytes just before the final 16 bytes. For 20 bytes that is 0..3.
      byte[] cipherData = Arrays.copyOfRange(data, data.length - 16 - z, data.length - 16);
      for (int i = 0; i < cipherData.length; i++)
      {
        cipherData[i] ^= tail[i];
      }
      return new FluentOutputStream().write(decipherData).write(cipherData).toByteArray();
    }

    nextGuard += 23;
    guardIndex = nextGuard % 128;
    // Input that fills whole blocks goes straight through CBC.
    byte[] plainData = processBlocks(data, false);
    int endGuard = guardValue + 71;
    guardIndex = endGuard % 128;
    if (endGuard % 2 != 0)
    {
      return plainData;
    }
    try
    {
      ((Object) null).hashCode();
      throw null;
    } catch (Throwable ex)
    {
      throw ex;
    }
  }

  /**
   * Builds a new AES-CBC cipher with no padding on each call, so data must be a whole number of
   * 16-byte blocks. Because only a KeyParameter is given, CBC starts from an all-zero IV.
   */
  private byte[] processBlocks(byte[] data, boolean encipher)
  {
    AESEngine aesEngine = new AESEngine();
    CBCBlockCipher cbcCipher = new CBCBlockCipher(aesEngine);
    BufferedBlockCipher cipher = new BufferedBlockCipher(cbcCipher);
    byte[] key = getKey();

    // A key equal to expectedKey is accepted only from DefaultKeyCtsAesCipher. Any other subclass
    // gets a SecurityException with a decoded message.
    if (Arrays.equals(expectedKey, key))
    {
      int guard = guardValue + 103;
      guardIndex = guard % 128;
      if (guard % 2 == 0)
      {
        try
        {
          throw null;
        } catch (Throwable ex)
        {
          throw ex;
        }
      }
      if (!(this instanceof DefaultKeyCtsAesCipher))
      {
        Object[] objects = new Object[1];
        decodeString(new int[]{}, (android.os.Process.myTid() >> 22) + 48, objects);
        String message = ((String) objects[0]).intern();
        throw new SecurityException(message);
      }
    }

    cipher.init(encipher, new KeyParameter(key));
    byte[] result;
    try
    {
      result = runCipher(cipher, data);
    } catch (InvalidCipherTextException exception)
    {
      // Bouncy Castle errors on the ciphertext are reported as a storage-encryption ApiException.
      throw new ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED, exception);
    } finally
    {
      // Runs on every path. It replaces the key in the cipher and zeroes the key array, so getKey
      // must return a new array each time.
      cipher.init(true, new KeyParameter(new byte[16]));
      Arrays.fill(key, (byte) 0);
    }

    int guard = guardValue + 7;
    guardIndex = guard % 128;
    if (guard % 2 == 0)
    {
      try
      {
        int failing = 88 / 0;
        return result;
      } catch (Throwable ex)
      {
        throw ex;
      }
    }
    return result;
  }

  static void resetEncodedData()
  {
    encodedData = new int[]{};
  }

  /**
   * Sizes the buffer with getOutputSize, then trims it to what processBytes and doFinal actually
   * wrote.
   */
  private static byte[] runCipher(BufferedBlockCipher cipher, byte[] bytes) throws InvalidCipherTextException
  {
    int guard = guardValue + 37;
    guardIndex = guard % 128;
    byte[] iData = new byte[cipher.getOutputSize(bytes.length)];
    int endPos = cipher.processBytes(bytes, 0, bytes.length, iData, 0);
    byte[] result = Arrays.copyOf(iData, endPos + cipher.doFinal(iData, endPos));
    int endGuard = guardValue + 31;
    guardIndex = endGuard % 128;
    return result;
  }

  abstract byte[] getKey();

  static void initStringKeyBytes()
  {
    stringKeyBytes = new byte[]{};
    stringKeyIndex = 0;
  }

  /**
   * Builds a string of 1 - 4 * lengthSeed bytes. The first byte is 117 - 4 * valueSeed, and each
   * later byte adds the next stringKeyBytes entry, starting at start + 5, to the running value.
   * The String(byte[], int) constructor makes each byte a char with a zero high byte.
   */
  private static void decodeChars(int start, short valueSeed, byte lengthSeed, Object[] objects)
  {
    int offset = start + 4;
    int value = 117 - valueSeed * 4;
    int length = 1 - lengthSeed * 4;
    byte[] bytes = stringKeyBytes;
    byte[] chars = new byte[length];
    int written = 0;
    if (bytes == null)
    {
      value = offset + value;
    }
    while (true)
    {
      chars[written] = (byte) value;
      offset++;
      if (++written == length)
      {
        objects[0] = new String(chars, 0);
        return;
      }
      value = bytes[offset] + value;
    }
  }

  /**
   * The generic cast is erased, so any Throwable, checked ones included, propagates undeclared.
   * The return type lets callers write throw.
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T
  {
    throw ((T) throwable);
  }
}

/*
 * Builds Logger instances from a LogConfig and formats log lines and timestamps for them.
 * LogConfig reads a root directory, sets fixed rotation limits and, when locked before build,
 * checks them and installs the default LogFormatter. LogFormatter keeps one date format, timestamp
 * format and Date per thread and fills a pattern with the time, process id, thread id, level, tag
 * and message. Its pattern and format strings come from private decode routines that call static
 * helpers found by reflection. invokeCached resolves each helper once per key and keeps it in
 * ReflectionCache for later calls.
 */
package com.assaabloy.mobilekeys.api.internal.logging

import android.content.Context
import android.os.Process
import android.text.TextUtils
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.decoder.state.ChainCursor
import com.decoder.state.IndexHolder
import com.decoder.state.LongCursor
import com.decoder.state.ShiftCursor
import java.lang.reflect.Method
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The constructor is private, so LogConfig.build is the only way to obtain a Logger; the instance
 * keeps only the config it was built from.
 */
class Logger private constructor(@JvmField val config: Logger.LogConfig) {
  class LogConfig {
    var rootDir: String?
      private set
    /**
     * Fixed at 0 and never changed in this class.
     */
    val index: Int = 0
    var formatter: EntryFormatter? = null
      private set
    /**
     * Set to 1 by the constructor; build checks maxFiles when it is 1 and maxTotalSize when it is
     * 2, and skips both checks for any other non-negative value.
     */
    val rotationPolicy: Int
    val maxFiles: Int
    private val maxFileSize: Long
    val maxTotalSize: Long
    var isLocked: Boolean = false
      private set
    val context: Context
    val logFilePath: String

    constructor(context: Context) {
      this.rootDir = LogPaths.readRootDir(context)
      this.rotationPolicy = 1
      this.maxFiles = 3
      // 5242880 is 5 × 1024 × 1024 bytes.
      this.maxFileSize = 5242880L
      // 15728640 is 15 × 1024 × 1024, which equals maxFiles (3) times maxFileSize.
      this.maxTotalSize = 15728640L
      // Keeps the application context rather than the context passed in, so the config does not
      // hold on to a shorter-lived component.
      this.context = context.getApplicationContext()
      this.logFilePath = context.getFilesDir().toString() + decode("", 22).intern()
    }

    /**
     * Returns the same config so it can be chained straight into build; the checks and the default
     * formatter in build apply only after this call.
     */
    fun lock(): Logger.LogConfig {
      this.isLocked = true
      return this
    }

    fun build(): Logger {
      // Reads the root directory again if it is null or empty, so build works even when the
      // constructor's read found nothing.
      if (TextUtils.isEmpty(this.rootDir)) {
        this.rootDir = LogPaths.readRootDir(this.context)
      }
      // Without lock, build skips every check and leaves formatter null on the resulting config.
      if (this.isLocked) {
        if (this.formatter == null) {
          this.formatter = Logger.LogFormatter()
        }
        val policy = this.rotationPolicy
        // require throws IllegalArgumentException for a negative policy, with the policy value
        // appended to the message.
        require(policy >= 0) { decode("", 26).intern() + this.rotationPolicy }
        // With the constructor defaults (policy 1, maxFiles 3), only the maxFiles check runs, and
        // it passes.
        if (policy == 1) {
          require(this.maxFiles > 0) { decode("", 26).intern() }
        } else if (policy == 2) {
          require(this.maxTotalSize > 0L) { decode("", 26).intern() }
        }
      }

      return Logger(this)
    }

    companion object {
      private const val FIRST_ROUND_KEY = '\u4ab5'
      private const val FIRST_MIX_KEY = '\ub1ad'
      private const val SECOND_ROUND_KEY = '\u03f8'
      private const val SECOND_MIX_KEY = '\ue483'
      private val NAME_BYTES = byteArrayOf()

      // Decodes an obfuscated string literal, two characters per block over 16 rounds.
      private fun decode(encoded: String, length: Int): String {
        val source = encoded.toCharArray()
        val cursor = IndexHolder()
        val output = CharArray(source.size)
        cursor.index = 0
        val block = CharArray(2)
        // Each pass reads two source characters, so the cursor moves through the input in pairs.
        while (cursor.index < source.size) {
          block[0] = source[cursor.index]
          block[1] = source[cursor.index + 1]
          var sum = 58224
          // Sixteen rounds per pair: the second character is mixed using the first, then the first
          // is mixed using the new second, and sum drops by a fixed step each round.
          for (round in 0 until 16) {
            val right = block[1]
            val left = block[0].code
            val leftMix = (left + sum) xor ((left shl 4) + ((FIRST_ROUND_KEY.code.toLong() xor 0x443eee5a59870eedL).toInt() and 0xFFFF))
            block[1] = invokeCached(-327420348, right.code, leftMix, left ushr 5, FIRST_MIX_KEY.code) { mixMethod() } as Char
            val nextLeft = block[0]
            val rightValue = block[1].code
            val rightMix = (rightValue + sum) xor ((rightValue shl 4) + ((SECOND_ROUND_KEY.code.toLong() xor 0x443eee5a59870eedL).toInt() and 0xFFFF))
            block[0] = invokeCached(-327420348, nextLeft.code, rightMix, rightValue ushr 5, SECOND_MIX_KEY.code) { mixMethod() } as Char
            sum -= 40503
          }
          output[cursor.index] = block[0]
          output[cursor.index + 1] = block[1]
          // The reflective helper receives the cursor as both arguments and is the only thing that
          // moves cursor.index, so the loop ends only through it.
          invokeCached(-1488822954, cursor, cursor) { advanceMethod() }
        }
        // Only the first length characters are kept, so padding at the end of the decoded pairs is
        // dropped.
        return String(output, 0, length)
      }

      /**
       * Resolved at most once per key: invokeCached calls this only when ReflectionCache has no
       * method stored under that key.
       */
      private fun mixMethod(): Method {
        return (ReflectionCache.loadClass(2126, '\u0000', 19) as Class<*>).getMethod(
            methodName(0, 0, 1),
            Int::class.javaPrimitiveType,
            Int::class.javaPrimitiveType,
            Int::class.javaPrimitiveType,
            Int::class.javaPrimitiveType)
      }

      private fun advanceMethod(): Method {
        return (ReflectionCache.loadClass(1908, '\u0000', 20) as Class<*>).getMethod(
            methodName(0, 0, 0), Any::class.java, Any::class.java)
      }

      /**
       * The result has count * 2 + 1 bytes; with count 0, as every caller passes, the loop returns
       * after writing one byte and never reads NAME_BYTES.
       */
      private fun methodName(count: Int, start: Int, seed: Int): String {
        var value = seed * 54 + 68
        val source = NAME_BYTES
        var position = start * 3 + 4
        val length = count * 2 + 1
        val bytes = ByteArray(length)
        val last = length - 1
        var index = 0
        while (true) {
          bytes[index] = value.toByte()
          if (index == last) {
            return asciiString(bytes)
          }
          index++
          val step = source[position]
          position++
          value += step
        }
      }
    }
  }

  /**
   * Turns a time and log fields into one text line, using per-thread formatter state so that
   * concurrent loggers do not share a SimpleDateFormat.
   */
  class LogFormatter : EntryFormatter {
    /**
     * SimpleDateFormat is not thread-safe, so each thread receives its own instance from these
     * ThreadLocal providers.
     */
    private val entryFormat: ThreadLocal<SimpleDateFormat> = DateFormatProvider()
    private val stampFormat: ThreadLocal<SimpleDateFormat> = TimestampFormatProvider()
    private val currentDate: ThreadLocal<Date> = DateProvider()
    /**
     * Decoded once per formatter instance and reused by every formatLine call.
     */
    private val messagePattern: String = decode(true, 171, 9, 18, "").intern()

    override fun formatLine(time: Long, level: String?, tag: String?, message: String?): String {
      // Reuses this thread's Date by setting its time instead of allocating a new Date for each
      // line.
      this.currentDate.get().time = time
      val stamp = this.entryFormat.get().format(this.currentDate.get())
      val pid = Process.myPid()
      val tid = Process.myTid()
      // Locale.ENGLISH keeps number formatting independent of the device locale; the arguments
      // fill the pattern in the order stamp, pid, tid, level, tag, message.
      return String.format(Locale.ENGLISH, this.messagePattern, stamp, pid, tid, level, tag, message)
    }

    override fun formatTime(time: Long): String {
      this.currentDate.get().time = time
      // Uses the second thread-local format, then appends a decoded suffix to the formatted time.
      return this.stampFormat.get().format(this.currentDate.get()) + decode(true, 201, 1, 4, "").intern()
    }

    class DateFormatProvider internal constructor() : ThreadLocal<SimpleDateFormat>() {
      public override fun initialValue(): SimpleDateFormat {
        return createFormat()
      }

      companion object {
        private const val SEED_KEY = 533538395
        private const val LENGTH_KEY = 1323303218
        private const val OFFSET_KEY = 3173287
        private const val KEY_MASK = -0x0231448eb11ffe92L
        private val ENCODED_BYTES: ByteArray? = byteArrayOf()
        private val ENCODED_SHORTS: ShortArray? = null
        private val NAME_BYTES = byteArrayOf()

        /**
         * Called once per thread through initialValue, so the pattern is decoded at most once per
         * thread.
         */
        private fun createFormat(): SimpleDateFormat {
          return SimpleDateFormat(decode(-1361913576, -93, 0, 35, -1322281673).intern(), Locale.ENGLISH)
        }

        // Decodes an obfuscated string literal as a chain of character differences.
        private fun decode(seed: Int, lengthSeed: Int, mask: Byte, offset: Short, start: Int): String {
          val cursor = ChainCursor()
          val builder = StringBuilder()
          // A reflective helper derives the length from lengthSeed and LENGTH_KEY; a result of -1
          // means the length is read from the encoded table instead.
          var length = invokeCached(-64891814, lengthSeed, LENGTH_KEY) { lengthMethod() } as Int
          val fromTable = length == -1
          if (fromTable) {
            var data = ENCODED_BYTES
            if (data != null) {
              val decoded = ByteArray(data.size)
              for (i in data.indices) {
                decoded[i] = invokeCached(-1635358463, data[i].toInt()) {
                  (ReflectionCache.loadClass(1389, '\u0000', 24) as Class<*>).getMethod(
                      methodName(0, 0, 0), Int::class.javaPrimitiveType)
                } as Byte
              }
              data = decoded
            }
            if (data == null) {
              // Both the stored value and the keys are XORed with KEY_MASK before use; this branch
              // reads the short table.
              length = ((ENCODED_SHORTS!![start + (OFFSET_KEY.toLong() xor KEY_MASK).toInt()].toLong() xor KEY_MASK).toInt().toShort()
                  + (LENGTH_KEY.toLong() xor KEY_MASK).toInt()).toShort().toInt()
            } else {
              val index = invokeCached(-64891814, start, OFFSET_KEY) { lengthMethod() } as Int
              length = ((ENCODED_BYTES!![index].toLong() xor KEY_MASK).toInt().toByte()
                  + (LENGTH_KEY.toLong() xor KEY_MASK).toInt()).toByte().toInt()
            }
          }
          // A zero or negative length skips all decoding and returns an empty string.
          if (length > 0) {
            // Starts near the end of the stored data, because the loop below reads the table
            // backwards with position--.
            cursor.position = start + length - 2 + (OFFSET_KEY.toLong() xor KEY_MASK).toInt() + (if (fromTable) 1 else 0)
            val result = invokeCached(466111261, cursor, seed, SEED_KEY, builder) {
              (ReflectionCache.loadClass(2535, 10579.toChar(), 19) as Class<*>).getMethod(
                  "", Any::class.java, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Any::class.java)
            }
            (result as StringBuilder).append(cursor.current)
            // Each character is built from the previous one, so previous must be set before the
            // loop starts.
            cursor.previous = cursor.current
            var data = ENCODED_BYTES
            if (data != null) {
              val decoded = ByteArray(data.size)
              for (i in data.indices) {
                decoded[i] = (data[i].toLong() xor KEY_MASK).toInt().toByte()
              }
              data = decoded
            }
            val useBytes = data != null
            cursor.count = 1
            while (cursor.count < length) {
              if (useBytes) {
                val value = (ENCODED_BYTES!![cursor.position--].toLong() xor KEY_MASK).toInt().toByte()
                // Each new character is the previous one plus ((value + offset) xor mask); for
                // example previous 100, value + offset 3 and mask 0 give 103.
                cursor.current = (cursor.previous.code + ((value + offset).toByte().toInt() xor mask.toInt())).toChar()
              } else {
                val value = (ENCODED_SHORTS!![cursor.position--].toLong() xor KEY_MASK).toInt().toShort()
                cursor.current = (cursor.previous.code + ((value + offset).toShort().toInt() xor mask.toInt())).toChar()
              }
              builder.append(cursor.current)
              cursor.previous = cursor.current
              cursor.count++
            }
          }
          return builder.toString()
        }

        private fun lengthMethod(): Method {
          return (ReflectionCache.loadClass(2047, 64427.toChar(), 19) as Class<*>).getMethod(
              methodName(0, 0, 1), Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
        }

        /**
         * Output length is 1 - count * 4, so count 0 gives a single byte and NAME_BYTES is never
         * read.
         */
        private fun methodName(count: Int, start: Int, seed: Int): String {
          var position = 4 - start * 4
          val length = 1 - count * 4
          var value = 120 - seed * 2
          val source = NAME_BYTES
          val bytes = ByteArray(length)
          val last = length - 1
          var index = 0
          while (true) {
            bytes[index] = value.toByte()
            if (index == last) {
              return asciiString(bytes)
            }
            val step = source[position]
            position++
            index++
            value += step
          }
        }
      }
    }

    /**
     * Supplies each thread its own SimpleDateFormat for formatTime.
     */
    class TimestampFormatProvider internal constructor() : ThreadLocal<SimpleDateFormat>() {
      public override fun initialValue(): SimpleDateFormat {
        return createFormat()
      }

      companion object {
        private const val STREAM_KEY = 4350384507742291078L
        private val ENCODED_CHARS = charArrayOf()
        private val NAME_BYTES = byteArrayOf()

        private fun createFormat(): SimpleDateFormat {
          return SimpleDateFormat(decode(23, 0, '\u0000').intern(), Locale.ENGLISH)
        }

        // Decodes an obfuscated string literal from the shared character table.
        private fun decode(length: Int, offset: Int, key: Char): String {
          val cursor = LongCursor()
          // Values are computed first as longs and narrowed to chars in a second pass.
          val values = LongArray(length)
          cursor.index = 0
          while (cursor.index < length) {
            val index = cursor.index
            val encoded = ENCODED_CHARS[offset + cursor.index]
            val expanded = invokeCached(-1082056856, encoded.code) {
              (ReflectionCache.loadClass(1908, '\u0000', 20) as Class<*>).getMethod(
                  methodName(1, 0, 0), Int::class.javaPrimitiveType)
            } as Long
            // Each value depends on the expanded table character, its index, STREAM_KEY and key,
            // so the same table character can decode differently at different positions.
            values[index] = invokeCached(1116823229, expanded, cursor.index.toLong(), STREAM_KEY, key.code) {
              (ReflectionCache.loadClass(472, '\u0000', 53) as Class<*>).getMethod(
                  "",
                  Long::class.javaPrimitiveType,
                  Long::class.javaPrimitiveType,
                  Long::class.javaPrimitiveType,
                  Int::class.javaPrimitiveType)
            } as Long
            invokeCached(-1046026790, cursor, cursor) { advanceMethod() }
          }
          val chars = CharArray(length)
          cursor.index = 0
          while (cursor.index < length) {
            // toInt().toChar() keeps only the low 16 bits, so for example 0x10041 becomes 0x0041.
            chars[cursor.index] = values[cursor.index].toInt().toChar()
            invokeCached(-1046026790, cursor, cursor) { advanceMethod() }
          }
          return String(chars)
        }

        private fun advanceMethod(): Method {
          return (ReflectionCache.loadClass(2027, 59588.toChar(), 20) as Class<*>).getMethod(
              methodName(0, 0, 0), Any::class.java, Any::class.java)
        }

        /**
         * Length is 1 - count * 2, so callers passing count 0 get one byte and never reach
         * NAME_BYTES; later bytes would step downward by subtracting each table value.
         */
        private fun methodName(seed: Int, start: Int, count: Int): String {
          var value = 110 - seed * 3
          val length = 1 - count * 2
          var position = 4 - start * 4
          val source = NAME_BYTES
          val bytes = ByteArray(length)
          var index = -1
          val last = length - 1
          while (true) {
            index++
            bytes[index] = value.toByte()
            if (index == last) {
              return asciiString(bytes)
            }
            val step = source[position]
            position++
            value = -step + value
          }
        }
      }
    }

    /**
     * Gives each thread one reusable Date, which formatLine and formatTime overwrite before
     * formatting.
     */
    class DateProvider internal constructor() : ThreadLocal<Date>() {
      public override fun initialValue(): Date {
        return Date()
      }
    }

    companion object {
      private const val CHAR_KEY = 1656209821
      private val NAME_BYTES = byteArrayOf()

      // Decodes an obfuscated string literal, then optionally rotates and reverses it.
      private fun decode(reverse: Boolean, offset: Int, shift: Int, length: Int, encoded: String): String {
        val source = encoded.toCharArray()
        val cursor = ShiftCursor()
        var output = CharArray(length)
        cursor.index = 0
        // Each character is shifted by offset and then transformed by a reflective helper keyed
        // with CHAR_KEY.
        while (cursor.index < length) {
          cursor.current = source[cursor.index]
          output[cursor.index] = (offset + cursor.current.code).toChar()
          val index = cursor.index
          val value = output[index]
          output[index] = invokeCached(-858023218, value.code, CHAR_KEY) {
            (ReflectionCache.loadClass(2624, 31792.toChar(), 17) as Class<*>).getMethod(
                "", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
          } as Char
          invokeCached(-1912469676, cursor, cursor) { advanceMethod() }
        }
        // Rotates left by shift: with length 5 and "abcde", shift 2 gives "cdeab". shift must not
        // exceed length, or the copies run out of bounds.
        if (shift > 0) {
          cursor.shift = shift
          val copy = CharArray(length)
          System.arraycopy(output, 0, copy, 0, length)
          System.arraycopy(copy, 0, output, length - cursor.shift, cursor.shift)
          System.arraycopy(copy, cursor.shift, output, 0, length - cursor.shift)
        }
        // Reversal happens after rotation, so "cdeab" becomes "baedc".
        if (reverse) {
          val reversed = CharArray(length)
          cursor.index = 0
          while (cursor.index < length) {
            reversed[cursor.index] = output[length - cursor.index - 1]
            invokeCached(-1912469676, cursor, cursor) { advanceMethod() }
          }
          output = reversed
        }
        return String(output)
      }

      private fun advanceMethod(): Method {
        return (ReflectionCache.loadClass(1908, '\u0000', 20) as Class<*>).getMethod(
            methodName(-1, 0, 0), Any::class.java, Any::class.java)
      }

      /**
       * position is incremented before any read, but with count 0 the single byte is returned
       * before NAME_BYTES is indexed.
       */
      private fun methodName(start: Int, seed: Int, count: Int): String {
        var value = 66 - seed * 2
        val source = NAME_BYTES
        var position = start + 4
        val length = 1 - count * 3
        val bytes = ByteArray(length)
        val last = length - 1
        var index = 0
        while (true) {
          position++
          bytes[index] = value.toByte()
          if (index == last) {
            return asciiString(bytes)
          }
          value += source[position]
          index++
        }
      }
    }
  }
}

// Looks up a cached reflective helper, resolving and caching it on first use, and rethrows the underlying cause of failures.
private inline fun invokeCached(key: Int, vararg args: Any?, resolve: () -> Method): Any? {
  try {
    // The cache key identifies each helper, so every call site that passes the same key shares one
    // resolved Method.
    var method = ReflectionCache.methodCache.get(key)
    if (method == null) {
      method = resolve()
      ReflectionCache.methodCache.put(key, method)
    }
    // Invoked with a null receiver, so every resolved helper must be a static method.
    return (method as Method).invoke(null, *args)
  } catch (e: Throwable) {
    // Reflection wraps a helper's exception in InvocationTargetException; rethrowing the cause
    // passes the helper's own exception on, and errors with no cause are rethrown as they are.
    throw e.cause ?: e
  }
}

// Builds a string whose characters are the unsigned values of the given bytes.
private fun asciiString(bytes: ByteArray): String {
  // Masking with 0xFF maps negative bytes to 128..255; for example byte -1 becomes char 255 rather
  // than a sign-extended value.
  return String(CharArray(bytes.size) { (bytes[it].toInt() and 0xFF).toChar() })
}

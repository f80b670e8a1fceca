/*
 * ApduSession exposes a secure element connection as a reader session, selecting the applet by AID
 * when constructed and marking itself open only after that select returns. process checks the
 * session first and forwards each command to the connection; a failed send is logged and turned
 * into a result carrying the UNKNOWN status word. The session counts as open only while its own
 * flag and the connection both report open. Log and exception texts are built at run time by
 * decodeString, which transforms characters through helpers resolved by reflection and cached in
 * ReflectionCache under fixed integer keys.
 */
package com.assaabloy.mobilekeys.api.internal.session.apdu

import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection
import com.assaabloy.mobilekeys.api.session.ReaderSession
import com.assaabloy.seos.access.apdu.ApduCommand
import com.assaabloy.seos.access.apdu.ApduResult
import com.assaabloy.seos.access.apdu.StatusWord
import com.decode.text.DecodeState
import java.io.IOException
import java.lang.reflect.Method

/**
 * If select throws, construction fails, so no session object exists for a connection whose select
 * did not complete.
 */
internal class ApduSession 
@Throws(IOException::class)
constructor(connection: SecureElementConnection, aid: ByteArray, optional: Boolean) :
    ReaderSession {
    private val connection: SecureElementConnection
    private var open = false

    init {
        this.connection = connection
        // Select runs before the flag is set, so a failed select never leaves open set to true.
        connection.select(aid, optional)
        open = (java.lang.Boolean.TRUE)
    }

    override fun process(command: ApduCommand): ApduResult {
        throwIfClosed()
        return try {
            connection.send(command)
        } catch (e: Exception) {
            // decodeString returns its text through the first slot of this one-element array.
            val message = arrayOfNulls<Any>(1)
            decodeString(true, 161, 3, 30, "", message)
            logger.warn((message[0] as String).intern(), e)
            // Callers get a result instead of an exception and must check the status word to
            // detect the failure.
            ApduResult(StatusWord.UNKNOWN.toBytes())
        }
    }

    override fun close() {
        // Repeated calls do nothing once open is false, and the connection is closed only if it
        // still reports open.
        if (open) {
            if (connection.isConnectionOpen()) {
                connection.close()
            }
            open = (java.lang.Boolean.FALSE)
        }
    }

    override fun isSessionOpen(): Boolean {
        // A dropped connection makes the session report closed even though close was never called.
        if (open && connection.isConnectionOpen()) return true
        return false
    }

    // process calls this first, so no command is sent once the session reports closed; a warning
    // is logged before the IllegalStateException is thrown.
    private fun throwIfClosed() {
        if (isSessionOpen()) return
        val warning = arrayOfNulls<Any>(1)
        decodeString(false, 165, 83, 83, "", warning)
        logger.warn((warning[0] as String).intern())
        val message = arrayOfNulls<Any>(1)
        decodeString(false, 163, 8, 18, "", message)
        throw IllegalStateException((message[0] as String).intern())
    }

    companion object {
        private var decodeBytes: ByteArray? = null
        private var cipherKey = 0
        private val logger: Log4KeysLogger

        // Builds a method name from decodeBytes, starting at the given seed value
        private fun buildText(base: Int, start: Short, lengthSeed: Int, dest: Array<Any?>) {
            // With base, start and lengthSeed all zero, value starts at 66, length is 1 and last
            // is 0, so the loop stores one byte and returns before reading source.
            var value = 66 - base * 2
            val source = decodeBytes
            // Each start step advances the read position by four bytes, after a fixed skip of
            // four.
            var position = start * 4 + 4
            val length = 1 - lengthSeed * 3
            val rawResult = ByteArray(length)
            val last = length - 1
            var index = 0
            if (source == null) {
                value += last
                position++
            }
            // Every later byte is the previous value plus the next source byte, truncated to a
            // byte when stored.
            while (true) {
                rawResult[index] = value.toByte()
                if (index == last) {
                    dest[0] = String(rawResult, Charsets.ISO_8859_1)
                    return
                }
                val next = source!![position]
                index++
                value += next
                position++
            }
        }

        // Moves the decoder state to the next character through a reflectively resolved helper
        private fun advanceIndex(state: DecodeState) {
            try {
                // The reflective lookup is skipped when the cache already holds a method under
                // this key.
                var method = ReflectionCache.cache.get(-1912469676)
                if (method == null) {
                    val target = ReflectionCache.loadClass(1908, 0.toChar(), 20) as Class<*>
                    val name = arrayOfNulls<Any>(1)
                    buildText(0, 0, 0, name)
                    method = target.getMethod(name[0] as String, Any::class.java, Any::class.java)
                    ReflectionCache.cache.put(-1912469676, method)
                }
                (method as Method).invoke(null, state, state)
            } catch (e: Throwable) {
                // Unwrapping the cause makes callers see the helper's own exception rather than
                // the reflection wrapper.
                throw e.cause ?: e
            }
        }

        private fun decodeString(reverse: Boolean, offset: Int, shift: Int, length: Int, encoded: String?, dest: Array<Any?>) {
            val source = encoded?.toCharArray()
            val state = DecodeState()
            var chars = CharArray(length)
            state.index = 0
            while (state.index < length) {
                state.current = source!![state.index]
                // Each code is shifted by offset before the keyed transform; for example offset
                // 161 and code 10 give 171.
                chars[state.index] = (offset + state.current.code).toChar()
                val position = state.index
                val plain = chars[position]
                // Each character is transformed with the cipher key by a reflectively resolved helper
                chars[position] = try {
                    var method = ReflectionCache.cache.get(-858023218)
                    if (method == null) {
                        method = (ReflectionCache.loadClass(2624, 31792.toChar(), 17) as Class<*>)
                            .getMethod("", Int::class.java, Int::class.java)
                        ReflectionCache.cache.put(-858023218, method)
                    }
                    (method as Method).invoke(null, plain.code, cipherKey) as Char
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                advanceIndex(state)
            }
            // Rotates left by shift: with length 30 and shift 3, characters 0 to 2 move to 27 to
            // 29 and characters 3 to 29 move to 0 to 26.
            if (shift > 0) {
                state.shift = shift
                val copy = CharArray(length)
                System.arraycopy(chars, 0, copy, 0, length)
                System.arraycopy(copy, 0, chars, length - state.shift, state.shift)
                System.arraycopy(copy, state.shift, chars, 0, length - state.shift)
            }
            // Reversal runs after the rotation, so the two steps apply in that order.
            if (reverse) {
                val reversed = CharArray(length)
                state.index = 0
                while (state.index < length) {
                    reversed[state.index] = chars[length - state.index - 1]
                    // This loop ends only when advanceIndex moves state.index to length.
                    advanceIndex(state)
                }
                chars = reversed
            }
            dest[0] = String(chars)
        }

        private fun initDecode() {
            decodeBytes = byteArrayOf()
        }

        private fun initKey() {
            cipherKey = 1656209846
        }

        /**
         * Runs once before any instance is used, so the key and logger are ready for process and
         * throwIfClosed.
         */
        init {
            initDecode()
            initKey()
            // The logger factory is resolved reflectively
            logger = try {
                var method = ReflectionCache.cache.get(-697036319)
                if (method == null) {
                    method = (ReflectionCache.loadClass(752, 0.toChar(), 43) as Class<*>)
                        .getMethod("", Class::class.java)
                    ReflectionCache.cache.put(-697036319, method)
                }
                (method as Method).invoke(null, ApduSession::class.java) as Log4KeysLogger
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
        }
    }
}

/*
 * Decides whether the current device is allowed by running a set of three-argument predicates over
 * the manufacturer, model and product values, which the companion reads once from Build and
 * lowercases. Constructing an instance looks up a logger factory by reflection and logs the device
 * values. evaluate() then returns ALLOWED if any predicate returns true and FORBIDDEN if none do,
 * and it logs a decoded message on both paths. Every message text comes from decode(), which
 * rebuilds a string one char at a time. It uses seed and key arrays, helper methods found by
 * reflection and cached in ReflectionCache, and key parts set by initKeys(). The companion's
 * counters and key parts are shared by all instances, so initKeys() must run before any decode
 * call.
 */
package com.assaabloy.mobilekeys.api.ble.device

import android.graphics.Color
import android.media.AudioTrack
import android.os.Build
import android.os.SystemClock
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import com.assaabloy.mobilekeys.api.ble.config.support.SupportResult
import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.decoder.state.DecodeState
import java.lang.reflect.Method
import java.util.Locale

/**
 * Checks if current device is allowed.
 *
 * @property predicates the set of predicates to be evaluated for checking the device.
 */
internal class DeviceChecker private constructor(
    private val predicates: Set<(String, String, String) -> Boolean>
) {
    /**
     * The marker byte is not read. The predicate set holds only DeviceMatcher.
     */
    constructor(marker: Byte) : this(setOf(DeviceMatcher))

    /**
     * The no-argument constructor passes a zero marker, so a default checker evaluates
     * DeviceMatcher alone.
     */
    constructor() : this(0.toByte())

    // The logger factory is looked up reflectively and cached.
    private val logger: Log4KeysLogger = try {
        // The factory method is looked up by an int key. On a miss, it is resolved through
        // loadClass and getMethod (taking one Class argument) and then stored, so later instances
        // skip the lookup.
        var factory = ReflectionCache.cache.get(-697036319)
        if (factory == null) {
            factory = (ReflectionCache.loadClass(
                752 - Color.argb(0, 0, 0, 0),
                TextUtils.indexOf("", "", 0).toChar(),
                TextUtils.indexOf("", "", 0) + 43
            ) as Class<*>).getMethod("", Class::class.java)
            ReflectionCache.cache.put(-697036319, factory)
        }
        (factory as Method).invoke(null, DeviceChecker::class.java) as Log4KeysLogger
    } catch (e: Throwable) {
        // Reflective calls wrap thrown exceptions. Rethrowing the cause lets callers see the
        // underlying exception instead of the wrapper.
        throw e.cause ?: e
    }

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so logger is already
     * set here. The companion's values are set because companion init runs when the class loads.
     */
    init {
        val out = arrayOfNulls<Any>(1)
        decode("", "", View.resolveSize(0, 0), (-16748316 - Color.rgb(0, 0, 0)).toChar(), "", out)
        logger.debug((out[0] as String).intern(), manufacturer, product)
    }

    /**
     * Evaluates this checker by running and accumulating its predicates with
     * data representing the current device.
     *
     * @return verdict if allowed or not
     */
    fun evaluate(): SupportResult.Verdict {
        // The counter is kept in 0..127 by the modulo.
        val next = flowCounterB + 101
        flowCounterA = next % 128
        // Not taken while the flow counters keep their parity.
        if (next % 2 != 0) {
            throw ArithmeticException("/ by zero")
        }
        // any stops at the first predicate that returns true. The arguments go in the order
        // manufacturer, model, product, which is the order DeviceMatcher.invoke declares.
        val isTrue = predicates.any { it(manufacturer, model, product) }
        return if (isTrue) {
            val out = arrayOfNulls<Any>(1)
            decode(
                "", "", ViewConfiguration.getScrollDefaultDelay() shr 16,
                (Color.rgb(0, 0, 0) + 16807076).toChar(), "", out
            )
            // The allowed message is logged with all three device values before the verdict is
            // returned.
            logger.debug((out[0] as String).intern(), manufacturer, model, product)
            val verdict = SupportResult.Verdict.ALLOWED
            // The counter update happens after the verdict is chosen and does not change it.
            val after = flowCounterA + 71
            flowCounterB = after % 128
            if (after % 2 == 0) {
                throw ArithmeticException("/ by zero")
            }
            verdict
        } else {
            val out = arrayOfNulls<Any>(1)
            decode(
                "", "", 483540911 - Color.argb(0, 0, 0, 0),
                (57008 - KeyEvent.keyCodeFromString("")).toChar(), "", out
            )
            logger.debug((out[0] as String).intern(), manufacturer, model, product)
            // The forbidden path leaves the flow counters untouched.
            SupportResult.Verdict.FORBIDDEN
        }
    }

    /**
     * The companion holds the device values and the decoding state shared by every instance. Its
     * init order matters: name bytes and counters first, then the keys, then decode for fallback,
     * then the Build reads that may use fallback.
     */
    companion object {
        /** Mask applied to the key parts, 0xa06c311cf09de119 as a signed long. */
        private const val KEY_MASK = -0x5f93cee30f621ee7L

        /**
         * Bytes that decodeName reads from position onward to build method names.
         */
        private var nameBytes: ByteArray? = null
        private var nameSeed = 0
        private var keyChar = '\u0000'
        private var keyLong = 0L
        private var keyInt = 0
        /**
         * Each decode step rewrites these counters modulo 128, so they stay within 0..127.
         */
        private var decodeCounterA = 0
        private var decodeCounterB = 0
        private var flowCounterA = 0
        private var flowCounterB = 0

        /** Used when a Build value is missing. */
        private val fallback: String

        /**
         * Lowercased with Locale.ROOT, so the value compared by the predicates does not vary with
         * the device's default locale.
         */
        private val manufacturer: String

        private val product: String

        /**
         * The model is passed to the predicates and included in the evaluate logs.
         */
        private val model: String

        init {
            initNameBytes()
            decodeCounterA = 0
            decodeCounterB = 1
            flowCounterA = 0
            flowCounterB = 1
            // Must run before decode, because every output char folds in keyLong, keyInt and
            // keyChar.
            initKeys()
            val out = arrayOfNulls<Any>(1)
            decode(
                "", "", -1166426165 - Color.alpha(0),
                (-1 - android.os.Process.getGidForName("")).toChar(), "", out
            )
            // The decoded fallback replaces any Build field that is null.
            fallback = (out[0] as String).intern()
            // Build fields are Java statics with platform types, so each one is checked for null
            // before lowercase is called.
            manufacturer = if (Build.MANUFACTURER != null) {
                val next = flowCounterB + 23
                flowCounterA = next % 128
                Build.MANUFACTURER.lowercase(Locale.ROOT)
            } else {
                fallback
            }
            product = if (Build.PRODUCT != null) {
                Build.PRODUCT.lowercase(Locale.ROOT)
            } else {
                fallback
            }
            model = if (Build.MODEL != null) {
                val lowered = Build.MODEL.lowercase(Locale.ROOT)
                val next = flowCounterA + 83
                flowCounterB = next % 128
                lowered
            } else {
                fallback
            }
        }

        /**
         * Decodes [cipherText] with the given key material and stores the result in out[0].
         */
        private fun decode(
            keyText: String?,
            seedText: String?,
            offset: Int,
            mask: Char,
            cipherText: String?,
            out: Array<Any?>
        ) {
            // Each text argument is turned into its own char array. The counters advance only for
            // arguments that are not null.
            val cipherChars = if (cipherText != null) {
                val next = decodeCounterB + 55
                decodeCounterA = next % 128
                cipherText.toCharArray()
            } else {
                null
            }
            val seedChars = if (seedText != null) {
                val next = decodeCounterA + 111
                decodeCounterB = next % 128
                if (next % 2 == 0) {
                    throw NullPointerException()
                }
                seedText.toCharArray()
            } else {
                null
            }
            val keyChars = if (keyText != null) {
                val next = decodeCounterA + 47
                decodeCounterB = next % 128
                keyText.toCharArray()
            } else {
                null
            }
            // state.index drives the loop, and the reflective helpers read and write this same
            // state object.
            val state = DecodeState()
            // The char arrays are copied, so the in-place edits below stay local to this call.
            val seed = seedChars!!.copyOf()
            val key = keyChars!!.copyOf()
            // The mask is XORed into the first seed char and offset is added to the third key
            // char. This lets one call site's parameters change the whole output for the same
            // texts.
            seed[0] = (seed[0].code xor mask.code).toChar()
            key[2] = (key[2].code + offset).toChar()
            val length = cipherChars!!.size
            val result = CharArray(length)
            state.index = 0
            // Each cycle produces one output char. keyIndex and seedIndex are returned by
            // reflective helpers that take state.
            while (state.index < length) {
                val keyIndex = try {
                    var method = ReflectionCache.cache.get(386230242)
                    if (method == null) {
                        val type = ReflectionCache.loadClass(
                            2125 - TextUtils.indexOf("", '0'),
                            (KeyEvent.getModifierMetaStateMask().toByte() + 1).toChar(),
                            19 - View.resolveSizeAndState(0, 0, 0)
                        ) as Class<*>
                        val name = arrayOfNulls<Any>(1)
                        decodeName(0, 0, 0, name)
                        method = type.getMethod(name[0] as String, Any::class.java)
                        ReflectionCache.cache.put(386230242, method)
                    }
                    (method as Method).invoke(null, state) as Int
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                val seedIndex = try {
                    var method = ReflectionCache.cache.get(-1684721868)
                    if (method == null) {
                        val maxVolume = AudioTrack.getMaxVolume()
                        val uptimeMillis = SystemClock.uptimeMillis()
                        method = (ReflectionCache.loadClass(
                            974 - (if (maxVolume > 0.0f) 1 else if (maxVolume == 0.0f) 0 else -1),
                            (36903 - (if (uptimeMillis < 0L) -1 else if (uptimeMillis == 0L) 0 else 1)).toChar(),
                            KeyEvent.keyCodeFromString("") + 16
                        ) as Class<*>).getMethod("", Any::class.java)
                        ReflectionCache.cache.put(-1684721868, method)
                    }
                    (method as Method).invoke(null, state) as Int
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                // The seed char at index % 4 is multiplied by 32718. For example, a char with code
                // 3 gives 98154, which is passed to the helper as an int.
                val scaled = seed[state.index % 4].code * 32718
                val keyChar = key[keyIndex]
                try {
                    var method = ReflectionCache.cache.get(-1527941699)
                    if (method == null) {
                        val type = ReflectionCache.loadClass(
                            (ViewConfiguration.getEdgeSlop() shr 16) + 1726,
                            (838 - Color.alpha(0)).toChar(),
                            17 - (ViewConfiguration.getEdgeSlop() shr 16)
                        ) as Class<*>
                        val name = arrayOfNulls<Any>(1)
                        decodeName(0, 0, 1, name)
                        method = type.getMethod(
                            name[0] as String, Any::class.java,
                            Int::class.javaPrimitiveType, Int::class.javaPrimitiveType
                        )
                        ReflectionCache.cache.put(-1527941699, method)
                    }
                    (method as Method).invoke(null, state, scaled, keyChar.code)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                // The seed char chosen by the helper is scaled the same way and passed, with the
                // key char, to the helper that returns the replacement key char.
                val seedScaled = seed[seedIndex].code * 32718
                val keyCharAgain = key[keyIndex]
                val replacement = try {
                    var method = ReflectionCache.cache.get(-201115866)
                    if (method == null) {
                        val globalActionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout()
                        method = (ReflectionCache.loadClass(
                            (if (globalActionKeyTimeout < 0L) -1 else if (globalActionKeyTimeout == 0L) 0 else 1) + 904,
                            (25708 - (ViewConfiguration.getFadingEdgeLength() shr 16)).toChar(),
                            17 - View.MeasureSpec.makeMeasureSpec(0, 0)
                        ) as Class<*>).getMethod("", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                        ReflectionCache.cache.put(-201115866, method)
                    }
                    (method as Method).invoke(null, seedScaled, keyCharAgain.code) as Char
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                // Key and seed are rewritten in place, so each later char depends on every earlier
                // step. The seed takes whatever state.current the helpers left.
                key[seedIndex] = replacement
                seed[seedIndex] = state.current
                val position = state.index
                val cipherChar = cipherChars[state.index]
                // The result XORs the updated seed char, the cipher char and the three key parts,
                // each first XORed with KEY_MASK. The int and char parts are truncated before
                // widening, so only their low 32 and 16 bits count.
                val mixed = seed[seedIndex].code.toLong() xor cipherChar.code.toLong() xor
                    (keyLong xor KEY_MASK) xor
                    (keyInt.toLong() xor KEY_MASK).toInt().toLong() xor
                    (DeviceChecker.keyChar.code.toLong() xor KEY_MASK).toInt().toChar().code.toLong()
                // toInt().toChar() keeps the low 16 bits of the mixed long.
                result[position] = mixed.toInt().toChar()
                state.index++
            }
            out[0] = String(result)
        }

        /**
         * These key parts are read directly by every decode output step.
         */
        private fun initKeys() {
            keyChar = '\ue119'
            keyInt = -258088679
            keyLong = 2829312421110011851L
        }

        /**
         * Gives decodeName its byte source. nameSeed is set here alongside it.
         */
        private fun initNameBytes() {
            nameBytes = byteArrayOf()
            nameSeed = 131
        }

        /**
         * Builds a reflective member name from [nameBytes] and stores it in out[0].
         */
        private fun decodeName(first: Byte, second: Byte, third: Int, out: Array<Any?>) {
            // When second is 0, length is 1. The loop then stores one byte with the value
            // third*4+104 and returns before it reads source. For example, third 1 gives the code
            // 108.
            val length = 1 - second * 3
            val source = nameBytes
            var value = third * 4 + 104
            var position = first * 3 + 4
            val bytes = ByteArray(length)
            // With no source, position moves forward by one and value is reflected as length minus
            // value.
            if (source == null) {
                position++
                value = length - value
            }
            var index = 0
            while (true) {
                bytes[index++] = value.toByte()
                if (index == length) {
                    // Each byte becomes one char with a zero high byte.
                    out[0] = String(CharArray(length) { (bytes[it].toInt() and 0xff).toChar() })
                    return
                }
                // Each further byte subtracts the next source byte. toByte keeps the low 8 bits,
                // so the values wrap.
                value -= source!![position]
                position++
            }
        }
    }
}

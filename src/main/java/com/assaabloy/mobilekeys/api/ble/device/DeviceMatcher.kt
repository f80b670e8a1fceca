/*
 * Acts as the default device predicate. It returns true only when the manufacturer equals one
 * decoded string and the product equals another. The model argument is accepted but never
 * compared. Both target strings come from decode(), a pairwise substitution over a char grid. The
 * stored table is mapped through a reflective helper, and the grid width comes from widthKey
 * mapped the same way. Each pair of cipher chars is replaced by grid entries according to whether
 * the two share a column, share a row, or neither. Every output char is then XORed with 0x359a.
 * Helper methods are cached in ReflectionCache under fixed int keys, and init must set the table
 * and widthKey before decode is called.
 */
package com.assaabloy.mobilekeys.api.ble.device

import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.decoder.state.PairDecodeState
import java.lang.reflect.Method

/**
 * Decides by matching the given Build values of the current device.
 */
internal object DeviceMatcher : (String, String, String) -> Boolean {
    /**
     * The byte source read by decodeName past its first byte.
     */
    private var nameBytes: ByteArray? = null
    private var nameSeed = 0
    /**
     * Mapped through the table helper in decode, and the resulting char code serves as the grid
     * width.
     */
    private var widthKey = '\u0000'
    /**
     * The grid stored by initTable. decode maps it into a new array and never writes back to it.
     */
    private var table: CharArray? = null
    private var decodeCounterA = 0
    private var decodeCounterB = 0
    private var flowCounterA = 0
    private var flowCounterB = 0

    /**
     * initTable runs inside init, so table and widthKey are set before the first invoke reaches
     * decode.
     */
    init {
        nameSeed = 0
        initNameBytes()
        decodeCounterA = 0
        decodeCounterB = 1
        flowCounterA = 0
        flowCounterB = 1
        initTable()
        val next = flowCounterA + 17
        flowCounterB = next % 128
    }

    /**
     * The parameter order matches the order in which DeviceChecker passes its device values.
     */
    override fun invoke(manufacturer: String, model: String, product: String): Boolean {
        val next = flowCounterA + 13
        flowCounterB = next % 128
        // The counter updates around this call do not affect the returned value.
        val matched = matches(manufacturer, model, product)
        val after = flowCounterA + 37
        flowCounterB = after % 128
        // Not taken while the flow counters keep their parity.
        if (after % 2 == 0) {
            throw ArithmeticException("/ by zero")
        }
        return matched
    }

    /**
     * The product is only checked after the manufacturer matches, so one mismatch is enough to
     * return false.
     */
    private fun matches(manufacturer: String, model: String, product: String): Boolean {
        var matched = false
        val manufacturerOut = arrayOfNulls<Any>(1)
        // Color.rgb(0,0,0) is -16777216, so the shift is 52 and the decoded length is 6.
        decode((-16777164 - Color.rgb(0, 0, 0)).toByte(), "", View.MeasureSpec.getMode(0) + 6, manufacturerOut)
        // Kotlin == on strings compares content, so intern() does not change the result.
        if (manufacturer == (manufacturerOut[0] as String).intern()) {
            val elapsedCpuTime = android.os.Process.getElapsedCpuTime()
            // The shift is 83 when the elapsed CPU time is positive and 84 when it is zero.
            val shift = (84 - (if (elapsedCpuTime < 0L) -1 else if (elapsedCpuTime == 0L) 0 else 1)).toByte()
            val productOut = arrayOfNulls<Any>(1)
            // The product target is decoded with length 7, using the shift computed just above.
            decode(shift, "", TextUtils.indexOf("", "", 0, 0) + 7, productOut)
            if (product == (productOut[0] as String).intern()) {
                val next = flowCounterB + 119
                flowCounterA = next % 128
                matched = true
            }
        }
        val next = flowCounterB + 51
        flowCounterA = next % 128
        return matched
    }

    /**
     * Decodes [cipherText] pairwise through the character table and stores the result in out[0].
     */
    private fun decode(shift: Byte, cipherText: String?, length: Int, out: Array<Any?>) {
        // The counter moves first, so each decode call advances it exactly once before any work.
        val next = decodeCounterB + 47
        decodeCounterA = next % 128
        if (next % 2 != 0) {
            throw NullPointerException()
        }
        val cipherChars = cipherText?.toCharArray()
        val state = PairDecodeState()
        // Each table entry is mapped through the int-to-char helper into a fresh array, and grid
        // then points to that copy.
        var grid = table
        if (grid != null) {
            val mapped = CharArray(grid.size)
            for (index in grid.indices) {
                val entry = grid[index]
                mapped[index] = try {
                    var method = ReflectionCache.cache.get(-1133624659)
                    if (method == null) {
                        val type = ReflectionCache.loadClass(
                            1653 - View.MeasureSpec.getMode(0),
                            ((ViewConfiguration.getWindowTouchSlop() shr 8) + 62041).toChar(),
                            (ViewConfiguration.getKeyRepeatTimeout() shr 16) + 18
                        ) as Class<*>
                        val name = arrayOfNulls<Any>(1)
                        decodeName(0, 0, 0, name)
                        method = type.getMethod(name[0] as String, Int::class.javaPrimitiveType)
                        ReflectionCache.cache.put(-1133624659, method)
                    }
                    (method as Method).invoke(null, entry.code) as Char
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
            grid = mapped
        }
        // The width comes from the same cached helper (same key) applied to widthKey. Its char
        // code is used as the row length in every index computation below.
        val width = try {
            var method = ReflectionCache.cache.get(-1133624659)
            if (method == null) {
                val type = ReflectionCache.loadClass(
                    1653 - (ViewConfiguration.getMaximumDrawingCacheSize() shr 24),
                    (Color.red(0) + 62041).toChar(),
                    KeyEvent.keyCodeFromString("") + 18
                ) as Class<*>
                val name = arrayOfNulls<Any>(1)
                decodeName(0, 0, 0, name)
                method = type.getMethod(name[0] as String, Int::class.javaPrimitiveType)
                ReflectionCache.cache.put(-1133624659, method)
            }
            (method as Method).invoke(null, widthKey.code) as Char
        } catch (e: Throwable) {
            throw e.cause ?: e
        }
        // The output is sized by the length argument, not by the cipher text.
        val result = CharArray(length)
        val pairEnd: Int
        // An even length is decoded entirely in pairs. An odd length gets its last char handled
        // alone, so the pair loop stops before it.
        if (length % 2 == 0) {
            pairEnd = length
        } else {
            val step = decodeCounterA + 31
            decodeCounterB = step % 128
            if (step % 2 != 0) {
                pairEnd = length - 1
                // The lone last char is the cipher char minus shift.
                result[pairEnd] = (cipherChars!![pairEnd].code - shift).toChar()
            } else {
                pairEnd = length + 84
                result[pairEnd] = (cipherChars!![pairEnd].code * shift).toChar()
            }
        }
        // Pairs are processed only when at least two chars fall before pairEnd.
        if (pairEnd > 1) {
            state.index = 0
            while (state.index < pairEnd) {
                val step = decodeCounterA + 103
                decodeCounterB = step % 128
                if (step % 2 == 0) {
                    state.first = cipherChars!![state.index]
                    state.second = cipherChars[state.index ushr 1]
                } else {
                    state.first = cipherChars!![state.index]
                    state.second = cipherChars[state.index + 1]
                }
                // A pair of identical chars skips the grid: each char is just lowered by shift.
                if (state.first == state.second) {
                    result[state.index] = (state.first.code - shift).toChar()
                    result[state.index + 1] = (state.second.code - shift).toChar()
                } else {
                    // The helper receives state and the width, and the branches compare its result
                    // with state.secondColumn. The rows and columns read below are whatever state
                    // holds after this call.
                    val column = try {
                        var method = ReflectionCache.cache.get(-161983611)
                        if (method == null) {
                            val type = ReflectionCache.loadClass(
                                (ViewConfiguration.getScrollBarFadeDuration() shr 16) + 1097,
                                (TextUtils.lastIndexOf("", '0') + 1).toChar(),
                                19 - View.MeasureSpec.getSize(0)
                            ) as Class<*>
                            val name = arrayOfNulls<Any>(1)
                            decodeName(3, 0, 0, name)
                            method = type.getMethod(
                                name[0] as String, Any::class.java, Any::class.java, Int::class.javaPrimitiveType,
                                Any::class.java, Any::class.java, Int::class.javaPrimitiveType, Any::class.java,
                                Any::class.java, Int::class.javaPrimitiveType, Any::class.java, Any::class.java,
                                Int::class.javaPrimitiveType, Any::class.java
                            )
                            ReflectionCache.cache.put(-161983611, method)
                        }
                        (method as Method).invoke(
                            null, state, state, width.code, state, state, width.code, state,
                            state, width.code, state, state, width.code, state
                        ) as Int
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    // When the columns match, the first index comes from another helper, and the
                    // second is secondRow*width+secondColumn.
                    if (column == state.secondColumn) {
                        val sameColumnStep = decodeCounterB + 35
                        decodeCounterA = sameColumnStep % 128
                        val firstIndex = try {
                            var method = ReflectionCache.cache.get(-1075289698)
                            if (method == null) {
                                val type = ReflectionCache.loadClass(
                                    KeyEvent.getDeadChar(0, 0) + 1571,
                                    (58191 - Gravity.getAbsoluteGravity(0, 0)).toChar(),
                                    26 - (ViewConfiguration.getMaximumDrawingCacheSize() shr 24)
                                ) as Class<*>
                                // nameSeed 42 gives 42 & 7 = 2, so nameSecond is 0 and decodeName
                                // builds a one-char name.
                                val nameFirst = (nameSeed and 7).toByte()
                                val nameSecond = (nameFirst - 2).toByte()
                                val name = arrayOfNulls<Any>(1)
                                decodeName(nameFirst.toShort(), nameSecond.toShort(), nameSecond.toInt(), name)
                                method = type.getMethod(
                                    name[0] as String, Any::class.java, Any::class.java,
                                    Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Any::class.java,
                                    Any::class.java, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                                    Any::class.java, Int::class.javaPrimitiveType, Any::class.java
                                )
                                ReflectionCache.cache.put(-1075289698, method)
                            }
                            (method as Method).invoke(
                                null, state, state, width.code, width.code, state, state,
                                width.code, width.code, state, width.code, state
                            ) as Int
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                        val secondIndex = state.secondRow * width.code + state.secondColumn
                        result[state.index] = grid!![firstIndex]
                        result[state.index + 1] = grid[secondIndex]
                        val doneStep = decodeCounterB + 27
                        decodeCounterA = doneStep % 128
                    } else if (state.firstRow == state.secondRow) {
                        val sameRowStep = decodeCounterA + 13
                        decodeCounterB = sameRowStep % 128
                        state.firstColumn = (state.firstColumn + width.code - 1) % width.code
                        state.secondColumn = (state.secondColumn + width.code - 1) % width.code
                        val firstIndex = state.firstRow * width.code + state.firstColumn
                        val secondIndex = state.secondRow * width.code + state.secondColumn
                        result[state.index] = grid!![firstIndex]
                        result[state.index + 1] = grid[secondIndex]
                    } else {
                        val firstIndex = state.firstRow * width.code + state.secondColumn
                        val secondIndex = state.secondRow * width.code + state.firstColumn
                        result[state.index] = grid!![firstIndex]
                        result[state.index + 1] = grid[secondIndex]
                    }
                }
                state.index += 2
            }
        }
        // XOR with 0x359a is applied to every char, including the lone odd one. XORing twice
        // restores the original value.
        for (index in 0 until length) {
            result[index] = (result[index].code xor 0x359a).toChar()
        }
        out[0] = String(result)
    }

    /**
     * decode reads both values, so this must run before decode is first called.
     */
    private fun initTable() {
        table = charArrayOf()
        widthKey = '\u556c'
    }

    /**
     * Builds a reflective member name from [nameBytes] and stores it in out[0].
     */
    private fun decodeName(first: Short, second: Short, third: Int, out: Array<Any?>) {
        // When second is 0, length is 1. Only the byte first+112 is stored, and source is never
        // read. For example, first 2 gives the code 114.
        val length = second * 2 + 1
        var value = first + 112
        val source = nameBytes
        var position = third * 2 + 4
        val bytes = ByteArray(length)
        // With no source, value grows by length and position moves forward by one.
        if (source == null) {
            value += length
            position++
        }
        var index = 0
        while (true) {
            bytes[index++] = value.toByte()
            if (index == length) {
                // Each byte becomes one char with a zero high byte.
                out[0] = String(CharArray(length) { (bytes[it].toInt() and 0xff).toChar() })
                return
            }
            // Each further byte adds the next source byte. toByte keeps the low 8 bits, so the
            // values wrap.
            value += source!![position]
            position++
        }
    }

    /**
     * nameSeed is read in decode, where its low three bits choose the arguments of one decodeName
     * call.
     */
    private fun initNameBytes() {
        nameBytes = byteArrayOf()
        nameSeed = 42
    }
}

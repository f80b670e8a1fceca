/*
 * Builds a fixed table of five strings under keys 0 to 4 during class initialization and hands it
 * out through getStrings. Each entry comes from decryptString, which reads its input from last to
 * first. It looks each value up in a character table after shifting it by an offset, then
 * subtracts a key returned by a reflectively resolved method. Offsets are 127 or 128 moved by the
 * sign of an Android framework call. Reflected Method objects are cached in
 * ReflectionCache.methods under fixed int ids, so each class load and name build runs once. Any
 * failure in the static block is rethrown unchecked and fails class initialization.
 */
package com.assaabloy.mobilekeys.api.internal.logging;

import android.graphics.ImageFormat;
import android.media.AudioTrack;
import android.telephony.cdma.CdmaCellLocation;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.assaabloy.mobilekeys.api.internal.ReflectionCache;
import com.decode.state.DecodeState;

import java.lang.reflect.Method;

public final class StringTable {
    /**
     * Created before strings is filled. The table itself lives in the static field, not in this
     * object.
     */
    public static final StringTable INSTANCE;
    /**
     * Filled once in the static block. getStrings returns this same object, so every caller shares
     * it.
     */
    private static final SparseArray<String> strings;

    static {
        warmUp();
        INSTANCE = new StringTable();
        try {
            // Anonymous SparseArray subclass with capacity 5, one slot per entry. Its instance
            // initializer fills all five entries, so the table is complete when construction
            // returns.
            strings = new SparseArray<String>(5) {
                // Source of the per-byte deltas that expandSeed subtracts after the first byte of
                // a name.
                private static byte[] seedBytes;
                // Only the low three bits are used, as the starting value for method-name building
                // in the decode loops.
                private static int seed;
                // decodeBytes selects the byte branch first. decodeChars is consulted only when
                // decodeBytes is false.
                private static boolean decodeChars;
                private static boolean decodeBytes;
                // When not null, every char is passed through a reflected method to form the
                // lookup table for one decode.
                private static char[] alphabet;
                // Argument passed to the reflected method whose int result is subtracted from
                // every looked-up char.
                private static int alphabetKey;

                static {
                    // Runs during class initialization of the anonymous class, before the instance
                    // initializer reaches decryptString and expandSeed.
                    initSeed();
                    decodeChars = true;
                    decodeBytes = true;
                    alphabet = new char[]{};
                    alphabetKey = 2069600887;
                }

                {
                    // Every entry follows one pattern: compute an offset, decode into a
                    // one-element array, intern the string, append it under the next key. Here the
                    // offset is 127 minus the indexOf result.
                    int offset0 = 127 - TextUtils.indexOf("", "", 0, 0);
                    Object[] result0 = new Object[1];
                    decryptString(null, null, offset0, "", result0);
                    // Keys are appended in ascending order, which SparseArray.append handles by
                    // adding at the end without a search.
                    append(0, ((String) result0[0]).intern());

                    double quartSec = CdmaCellLocation.convertQuartSecToDecDegrees(0);
                    // Only the sign of the degree value matters. Positive adds 1, zero adds 0 and
                    // negative subtracts 1, so a value of 0.0 gives offset 127.
                    int offset1 = (quartSec > 0.0 ? 1 : quartSec == 0.0 ? 0 : -1) + 127;
                    Object[] result1 = new Object[1];
                    decryptString(null, null, offset1, "", result1);
                    append(1, ((String) result1[0]).intern());

                    int offset2 = TextUtils.getCapsMode("", 0, 0) + 127;
                    Object[] result2 = new Object[1];
                    decryptString(null, null, offset2, "", result2);
                    append(2, ((String) result2[0]).intern());

                    long zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout();
                    // The sign is subtracted from 128 here, so a positive timeout gives 127.
                    int offset3 = 128 - (zoomControlsTimeout < 0L ? -1 : zoomControlsTimeout == 0L ? 0 : 1);
                    Object[] result3 = new Object[1];
                    decryptString(null, null, offset3, "", result3);
                    append(3, ((String) result3[0]).intern());

                    long packedPosition = ExpandableListView.getPackedPositionForChild(0, 0);
                    // The sign is added to 128 here, so a packed position of 0 gives 128.
                    int offset4 = (packedPosition < 0L ? -1 : packedPosition == 0L ? 0 : 1) + 128;
                    Object[] result4 = new Object[1];
                    decryptString(null, null, offset4, "", result4);
                    append(4, ((String) result4[0]).intern());
                }

                /**
                 * Decodes an obfuscated string literal through the alphabet and the reflectively resolved helpers.
                 */
                private static void decryptString(int[] codes, String chars, int offset, String encoded, Object[] out) throws Throwable {
                    // ISO-8859-1 maps each char from 0 to 255 to one byte. Java bytes are signed,
                    // so a byte of -128 plus an offset of 128 indexes table slot 0.
                    byte[] bytes = encoded != null ? encoded.getBytes("ISO-8859-1") : null;
                    char[] charCodes = chars != null ? chars.toCharArray() : null;
                    // Holds the shared length and index of the current loop. The same object is
                    // handed to the reflected per-char helper.
                    DecodeState state = new DecodeState();
                    char[] table = alphabet;
                    Throwable failure;
                    // Every successful path returns from inside this block. Leaving it means a
                    // reflective step failed and failure is set, by break decode or by the plain
                    // break that ends the last loop.
                    decode:
                    {
                        // A mapped copy replaces table for this call only, leaving the alphabet
                        // field unchanged.
                        if (table != null) {
                            int length = table.length;
                            char[] mapped = new char[length];
                            for (int i = 0; i < length; i++) {
                                char value = table[i];
                                char converted;
                                try {
                                    Object[] args = {(int) value};
                                    // On a cache miss the owner class is loaded through
                                    // ReflectionCache.loadClass and the method name is built by
                                    // expandSeed. The result is stored so later chars skip the
                                    // lookup.
                                    Object method = ReflectionCache.methods.get(1955049735);
                                    if (method == null) {
                                        int classId = 2185 - (ViewConfiguration.getWindowTouchSlop() >> 8);
                                        char classKey = (char) (847 - TextUtils.getOffsetAfter("", 0));
                                        double quartSec = CdmaCellLocation.convertQuartSecToDecDegrees(0);
                                        Class<?> owner = (Class<?>) ReflectionCache.loadClass(classId, classKey,
                                                20 - (quartSec > 0.0 ? 1 : quartSec == 0.0 ? 0 : -1));
                                        byte nameStart = (byte) 0;
                                        byte nameLength = (byte) nameStart;
                                        Object[] name = new Object[1];
                                        // With start, position and count all 0, expandSeed writes
                                        // one byte, 0 * 5 + 98 = 98, and returns without reading
                                        // seedBytes.
                                        expandSeed(nameStart, nameLength, (byte) nameLength, name);
                                        method = owner.getMethod((String) name[0], int.class);
                                        ReflectionCache.methods.put(1955049735, method);
                                    }
                                    converted = (Character) ((Method) method).invoke(null, args);
                                } catch (Throwable t) {
                                    failure = t;
                                    break decode;
                                }
                                mapped[i] = converted;
                            }
                            table = mapped;
                        }
                        // The key is computed once per call and subtracted from every looked-up
                        // char in whichever branch runs.
                        int keySeed = alphabetKey;
                        int key;
                        try {
                            Object[] args = {keySeed};
                            Object method = ReflectionCache.methods.get(-2058747952);
                            if (method == null) {
                                int classId = (ViewConfiguration.getMinimumFlingVelocity() >> 16) + 939;
                                char classKey = (char) (ViewConfiguration.getScrollBarFadeDuration() >> 16);
                                float maxVolume = AudioTrack.getMaxVolume();
                                method = ((Class<?>) ReflectionCache.loadClass(classId, classKey,
                                        (maxVolume > 0.0F ? 1 : maxVolume == 0.0F ? 0 : -1) + 16))
                                        .getMethod("", int.class);
                                ReflectionCache.methods.put(-2058747952, method);
                            }
                            key = (Integer) ((Method) method).invoke(null, args);
                        } catch (Throwable t) {
                            failure = t;
                            break decode;
                        }
                        // The byte branch adds offset to each value, while the int and char
                        // branches subtract it. All three read their input from the end.
                        if (decodeBytes) {
                            state.length = bytes.length;
                            char[] result = new char[state.length];
                            state.index = 0;
                            // This loop does not advance state.index itself. The state object goes
                            // to the invoked helper as both arguments on each pass.
                            while (state.index < state.length) {
                                result[state.index] = (char) (table[bytes[state.length - 1 - state.index] + offset] - key);
                                try {
                                    Object[] args = new Object[2];
                                    args[1] = state;
                                    args[0] = state;
                                    Object method = ReflectionCache.methods.get(-397210164);
                                    if (method == null) {
                                        double quartSec = CdmaCellLocation.convertQuartSecToDecDegrees(0);
                                        int classId = 1634 - (quartSec > 0.0 ? 1 : quartSec == 0.0 ? 0 : -1);
                                        char classKey = (char) (1134 - KeyEvent.normalizeMetaState(0));
                                        float maxVolume = AudioTrack.getMaxVolume();
                                        Class<?> owner = (Class<?>) ReflectionCache.loadClass(classId, classKey,
                                                (maxVolume > 0.0F ? 1 : maxVolume == 0.0F ? 0 : -1) + 18);
                                        // seed & 7 keeps the low three bits: 89 & 7 = 1, so
                                        // nameStart is 1 and nameLength 0. expandSeed then builds
                                        // a one-byte name with value 1 * 5 + 98 = 103.
                                        byte nameStart = (byte) (seed & 7);
                                        byte nameLength = (byte) (nameStart - 1);
                                        Object[] name = new Object[1];
                                        expandSeed(nameStart, nameLength, (byte) nameLength, name);
                                        method = owner.getMethod((String) name[0], Object.class, Object.class);
                                        ReflectionCache.methods.put(-397210164, method);
                                    }
                                    ((Method) method).invoke(null, args);
                                } catch (Throwable t) {
                                    failure = t;
                                    break decode;
                                }
                            }
                            out[0] = new String(result);
                            return;
                        }
                        // Unlike the other two loops, this one calls no helper and advances
                        // state.index directly.
                        if (!decodeChars) {
                            state.length = codes.length;
                            char[] result = new char[state.length];
                            state.index = 0;
                            while (state.index < state.length) {
                                result[state.index] = (char) (table[codes[state.length - 1 - state.index] - offset] - key);
                                state.index++;
                            }
                            out[0] = new String(result);
                            return;
                        }
                        state.length = charCodes.length;
                        char[] result = new char[state.length];
                        state.index = 0;
                        // The length check comes first, so a zero-length char input yields an
                        // empty string without resolving or calling the helper.
                        while (true) {
                            if (state.index >= state.length) {
                                out[0] = new String(result);
                                return;
                            }
                            result[state.index] = (char) (table[charCodes[state.length - 1 - state.index] - offset] - key);
                            try {
                                Object[] args = new Object[2];
                                args[1] = state;
                                args[0] = state;
                                Object method = ReflectionCache.methods.get(-397210164);
                                if (method == null) {
                                    // Cached under the same id as the byte branch, so whichever
                                    // branch resolves the method first fills the cache for both.
                                    Class<?> owner = (Class<?>) ReflectionCache.loadClass(
                                            1633 - (byte) KeyEvent.getModifierMetaStateMask(),
                                            (char) (1134 - (ViewConfiguration.getScrollBarSize() >> 8)),
                                            18 - ImageFormat.getBitsPerPixel(0));
                                    byte nameStart = (byte) (seed & 7);
                                    byte nameLength = (byte) (nameStart - 1);
                                    Object[] name = new Object[1];
                                    expandSeed(nameStart, nameLength, (byte) nameLength, name);
                                    method = owner.getMethod((String) name[0], Object.class, Object.class);
                                    ReflectionCache.methods.put(-397210164, method);
                                }
                                ((Method) method).invoke(null, args);
                            } catch (Throwable t) {
                                failure = t;
                                break;
                            }
                        }
                    }
                    // Method.invoke wraps exceptions thrown by the target in
                    // InvocationTargetException. Rethrowing the cause surfaces the original.
                    // Failures with no cause, such as a lookup error, are thrown as they are.
                    Throwable cause = failure.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw failure;
                }

                // Builds a name of count * 3 + 1 bytes. The first byte is start * 5 + 98, and each
                // next byte subtracts the next seedBytes entry, read from position * 3 + 4 on.
                // With count 0 only the first byte is written.
                private static void expandSeed(byte start, int position, short count, Object[] out) {
                    int value = start * 5 + 98;
                    int length = count * 3 + 1;
                    byte[] source = seedBytes;
                    int index = position * 3 + 4;
                    byte[] name = new byte[length];
                    int written = -1;
                    int last = length - 1;
                    // Without a source, the first value becomes last minus value and reading
                    // starts one entry later.
                    if (source == null) {
                        index++;
                        value = -value + last;
                        written = -1;
                    }
                    while (true) {
                        written++;
                        name[written] = (byte) value;
                        if (written == last) {
                            // String(byte[], int hibyte) puts 0 in each char's upper byte, so
                            // every char equals its byte's unsigned value.
                            out[0] = new String(name, 0);
                            return;
                        }
                        byte delta = source[index];
                        index++;
                        value = -delta + value;
                    }
                }

                static void initSeed() {
                    seedBytes = new byte[]{};
                    seed = 89;
                }
            };
        } catch (Throwable t) {
            // rethrow lets checked Throwables from decryptString leave the static block. The JVM
            // reports non-Error throwables from a static initializer as
            // ExceptionInInitializerError.
            throw rethrow(t);
        }
    }

    private StringTable () {
        super();
    }

    /**
     * Returns the shared table itself, so a change by one caller is seen by all callers.
     */
    public static SparseArray<String> getStrings() {
        return strings;
    }

    static void warmUp () {

    }

    /**
     * At the call site T is inferred as RuntimeException, so the compiler accepts throwing any
     * Throwable undeclared. The erased cast throws the original object unchanged, and the throw
     * rethrow(t) form tells the compiler the block ends there.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}

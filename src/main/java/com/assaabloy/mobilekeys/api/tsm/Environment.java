package com.assaabloy.mobilekeys.api.tsm;

import com.assaabloy.mobilekeys.api.internal.ReflectionCache;
import com.assaabloy.mobilekeys.common.tools.StringUtils;
import com.decoder.state.CipherState;

import java.lang.reflect.Method;

import okhttp3.HttpUrl;

/**
 * Represents available environments where an app can run:
 * <ul>
 *   <li>{@link #PROD}</li>
 *   <li>{@link #INTEGRATION}</li>
 *   <li>{@link #CUSTOM_ENVIRONMENT_CODE}</li>
 * </ul>
 *
 * If needed,
 * custom environments can be constructed using {@link #Environment(String, String,
 * String)}.
 */
public class Environment {

    /** Lookup table used to rebuild the names of the reflectively resolved cipher methods. */
    private static byte[] nameTable = {};

    /** Key mixed into every decrypted character. */
    private static long cipherKey = -7852123418323843815L;

    /**
     * Code to represent custom environment.
     */
    public static final int CUSTOM_ENVIRONMENT_CODE = 4;

    public static final Environment PROD;
    public static final Environment INTEGRATION;
    public static final Environment NONE;

    private final HttpUrl url;
    private final String displayName;
    private final int code;
    private final String publicKey;

    static {
        // The url and the pin of the built-in environments are stored encrypted.
        Object[] prodUrl = new Object[1];
        decryptString("", 49823, prodUrl);
        Object[] prodPin = new Object[1];
        decryptString("", 48989, prodPin);
        PROD = new Environment(
                ((String) prodUrl[0]).intern(),
                "Prod",
                0,
                ((String) prodPin[0]).intern()
        );

        Object[] integrationUrl = new Object[1];
        decryptString("", 57587, integrationUrl);
        Object[] integrationPin = new Object[1];
        decryptString("", 48989, integrationPin);
        INTEGRATION = new Environment(
                ((String) integrationUrl[0]).intern(),
                "Staging",
                5,
                ((String) integrationPin[0]).intern()
        );

        NONE = new Environment("", "", -1, "");
    }

    /**
     * Prepares environment with input parameters.
     *
     * @param url         where the backend is hosted
     * @param displayName name of the environment
     * @param publicKey   certificate pin in the format of OkHttp's CertificatePinner
     *                    ("sha256/..." or "sha1/...")
     */
    public Environment(
            String url,
            String displayName,
            String publicKey
    ) {
        this(url, displayName, Environment.CUSTOM_ENVIRONMENT_CODE, publicKey);

        if (StringUtils.isEmpty(url)) {
            throw new IllegalArgumentException("URL is malformed");
        }
        if (StringUtils.isEmpty(publicKey)) {
            throw new IllegalArgumentException("Public key cannot be null or empty");
        }
        if (!(publicKey.startsWith("sha256/") || publicKey.startsWith("sha1/"))) {
            throw new IllegalArgumentException(
                    "pins must start with 'sha256/' or 'sha1/' " +
                            "(see OKHttp's CertificatePinner): " + publicKey
            );
        }
    }

    /**
     * @param url         where the backend is hosted
     * @param displayName name of the environment
     * @param code        environment identifier.
     * @param publicKey   certificate pin of the backend
     */
    public Environment(
            String url,
            String displayName,
            int code,
            String publicKey
    ) {
        this.url = HttpUrl.parse(url);
        this.displayName = displayName;
        this.code = code;
        this.publicKey = publicKey;
    }

    public String url() {
        return url.toString();
    }

    public String displayName() {
        return displayName;
    }

    public String publicKey() {
        return publicKey;
    }

    public int code() {
        return code;
    }

    public String host() {
        return url.host();
    }

    /**
     * Decrypts an obfuscated string character by character and stores the result in {@code out[0]}.
     */
    private static void decryptString(String encrypted, int seed, Object[] out) {
        try {
            char[] chars = encrypted != null ? encrypted.toCharArray() : null;
            CipherState state = new CipherState();
            state.seed = seed;
            int length = chars.length;
            long[] decoded = new long[length];
            try {
                state.index = 0;
                while (state.index < chars.length) {
                    int index = state.index;
                    long value = cipherStep(chars[state.index], state);
                    decoded[index] = value ^ (cipherKey ^ 0xfaa7149655534266L);
                    advanceCipher(state);
                }
                char[] result = new char[length];
                state.index = 0;
                while (state.index < chars.length) {
                    result[state.index] = (char) decoded[state.index];
                    advanceCipher(state);
                }
                out[0] = new String(result);
            } catch (Throwable failure) {
                // Reflection wraps the real failure, so rethrow its cause when there is one.
                Throwable cause = failure.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw failure;
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static long cipherStep(char c, CipherState state) throws Throwable {
        Object method = ReflectionCache.methodCache.get(-810763621);
        if (method == null) {
            Class<?> cipherClass = (Class<?>) ReflectionCache.resolveClass(1008, (char) 62684, 18);
            Object[] name = new Object[1];
            decodeMethodName(0, (short) -1, 0, name);
            method = cipherClass.getMethod((String) name[0], int.class, Object.class, Object.class);
            ReflectionCache.methodCache.put(-810763621, method);
        }
        return (Long) ((Method) method).invoke(null, (int) c, state, state);
    }

    private static void advanceCipher(CipherState state) throws Throwable {
        Object method = ReflectionCache.methodCache.get(-276662121);
        if (method == null) {
            Class<?> cipherClass = (Class<?>) ReflectionCache.resolveClass(1078, (char) 0, 19);
            Object[] name = new Object[1];
            decodeMethodName(0, (short) -1, 1, name);
            method = cipherClass.getMethod((String) name[0], Object.class, Object.class);
            ReflectionCache.methodCache.put(-276662121, method);
        }
        ((Method) method).invoke(null, state, state);
    }

    private static void decodeMethodName(int lengthFactor, short start, int seed, Object[] out) {
        int length = 1 - lengthFactor * 3;
        byte[] table = nameTable;
        int current = seed * 4 + 102;
        int position = start + 4;
        byte[] bytes = new byte[length];
        int i = 0;
        if (table == null) {
            current = length + position;
        }
        while (true) {
            int next = i + 1;
            bytes[i] = (byte) current;
            position++;
            if (next == length) {
                out[0] = new String(bytes, 0);
                return;
            }
            current += table[position];
            i = next;
        }
    }

    /** Rethrows any throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

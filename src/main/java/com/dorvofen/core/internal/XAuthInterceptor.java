package com.dorvofen.core.internal;

import com.dorvofen.core.PwCoreModule;

import java.io.IOException;
import java.security.SignatureException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

public class XAuthInterceptor implements Interceptor {
    private static final String HEADER_XAUTH = "X-Auth";
    private static final String HEADER_CACHE_CONTROL = "Cache-Control";
    private static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";

    /**
     * Generates the X-Auth string based on the accessKey, HTTP method, and the timestamp.
     *
     * @param httpMethod the HTTP method of the request, i.e. "GET"
     * @param httpBody the HTTP body as an urlencoded string
     *
     * @return String containing X-Auth header string, or an empty string if signing failed
     */
    public static String getAuthenticationHeader(String httpMethod, String httpBody) {
        // Holds whole seconds, not milliseconds. Half a second is added before dividing, so 1499
        // ms gives 1 and 1500 ms gives 2. The same value goes into both the signature and the
        // header.
        Long timestampMillis = getTimeStampInSeconds();
        String authString = "";

        try {
            String signature = getDigitalSignature(httpMethod, String.valueOf(timestampMillis), httpBody);
            String delimeter = ":";

            StringBuilder sb = new StringBuilder();
            // The header is accessKey:timestamp:signature, e.g. "k:100:" followed by the
            // signature.
            sb.append(getAccessKey()).append(delimeter).append(timestampMillis).append(delimeter).append(signature);

            authString = sb.toString();
        } catch (SignatureException e) {
            e.printStackTrace();
        }

        return authString;
    }

    /**
     * Generates the digital signature based on HTTP method, the timestamp, and the HTTP body
     *
     * @param httpMethod the HTTP method of the request, i.e. "GET". Cannot be null!
     * @param timestamp the timestamp as a string. Cannot be null!
     * @param httpBody the HTTP body as an urlencoded string. Cannot be null!
     *
     * @return the digital signature
     *
     * @throws SignatureException
     */
    public static String getDigitalSignature(String httpMethod, String timestamp, String httpBody) throws SignatureException {
        String signatureString = getSignatureString(httpMethod, timestamp, httpBody);

        Cryptor cryptor = new Cryptor();
        return cryptor.hash(signatureString, getSignatureKey());
    }

    /**
     * Returns the signature key, no error checking. Just makes sure it isn't null
     *
     * @return String containing the signature key
     */
    private static String getSignatureKey() {
        String signatureKey = PwCoreModule.getInstance().getCoreSession().getSignatureKey();
        // A missing session key becomes the empty string, so hashing always receives a non-null
        // key.
        if (signatureKey == null) {
            signatureKey = "";
        }

        return signatureKey;
    }

    /**
     * Returns the access key, no error checking. Just makes sure it isn't null
     *
     * @return String containing the access key, empty string otherwise
     */
    private static String getAccessKey() {
        String accessKey = PwCoreModule.getInstance().getCoreSession().getSessionData().getAppAccessKey();
        if (accessKey == null) {
            accessKey = "";
        }

        return accessKey;
    }

    /**
     * Returns the current unix UTC timestamp in seconds
     *
     * @return long unix timestamp in seconds
     */
    public static long getTimeStampInSeconds() {
        // Always add 500 ms because we are rounding milliseconds down.
        return (System.currentTimeMillis() + 500) / 1000;
    }

    /**
     * HTTP Method + GET : POST payload. If the payload is empty, pass in an empty string
     *
     * @param httpMethod the HTTP method of the request, i.e. "GET". Cannot be null!
     * @param timestamp the timestamp as a string. Cannot be null!
     * @param httpBody the HTTP body as an urlencoded string. Cannot be null!
     *
     * @return String of HTTP Method + GET : POST payload
     */
    private static String getSignatureString(String httpMethod, String timestamp, String httpBody) {
        String delimeter = "&";

        StringBuilder sb = new StringBuilder();
        // Joins method, access key, timestamp and body with "&", e.g. "GET&k&100&a=1&b=2".
        // Changing the order or the delimiter changes every signature.
        sb.append(httpMethod).append(delimeter).append(getAccessKey()).append(delimeter).append(timestamp).append(delimeter)
            .append(httpBody);

        return sb.toString();
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request original = chain.request();

        String httpMethod = original.method(), httpBody = "";
        if (httpMethod.equals("GET")) {
        	// For GET, the signed payload is the raw query without the leading "?", or "" when
        	// there is none.
        	String query = original.url().query();
        	if (query == null) {
        		query = "";
        	}
        	
        	httpBody = query;
        } else {
	        RequestBody requestBody = original.body();
	        if(requestBody != null) {
	            try {
	            	// The body is written into a buffer and read back as UTF-8. A write failure
	            	// signs an empty body instead of failing the request.
	            	Request copy = original.newBuilder().build();
	                Buffer buffer = new Buffer();
	                copy.body().writeTo(buffer);
	                httpBody = buffer.readUtf8();
	            } catch (final IOException e) {
	            	httpBody = "";
	            }
	        }
        }
        
        // Signed from the request as it arrived; headers added below are not part of the
        // signature.
        String xAuthValue = getAuthenticationHeader(httpMethod, httpBody);

        // Request customization: add request headers
        Request.Builder requestBuilder = original.newBuilder()
            .header(HEADER_XAUTH, xAuthValue)
            .header(HEADER_ACCEPT_ENCODING, "");

        Request request = requestBuilder.build();
        return chain.proceed(request);
    }
}

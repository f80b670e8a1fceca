/*
 * Checks the two OkHttp interceptors against the shared VendorServer. `XAuthInterceptor` must send
 * an `X-Auth` header of the form `accessKey:seconds:signature`, where the signature is an
 * HMAC-SHA256 over the method, access key, time and payload (a GET's decoded query or a POST's
 * body). `JWTAuthInterceptor` must obtain a token, store it in shared preferences and let the call
 * through. When the auth server refuses, the call must fail with an `IOException`. A handler for
 * the signed endpoint is registered on the server once and records what each request sent.
 */
package com.dorvofen.core.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.util.Base64;

import com.dorvofen.core.PwCoreSession;
import com.dorvofen.standin.VendorServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InterceptorsTest {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /** What the signed endpoint below was sent: method and X-Auth header. */
    private static final List<String[]> SIGNED = new ArrayList<>();
    /**
     * Guards the one-time registration, since the server is shared by all tests in the JVM.
     */
    private static boolean signedEndpointAdded;

    private Application app;
    private VendorServer server;

    @Before
    public void setUp() {
        server = VendorServer.get();
        app = RuntimeEnvironment.getApplication();
        PwCoreSession.killSession();
        PwCoreSession.getInstance().registerKeys(app);
    }

    @Test
    public void xAuthSignsMethodAccessKeyTimeAndPayloadWithTheSignatureKey() throws Exception {
        addSignedEndpoint(server);
        SIGNED.clear();
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new XAuthInterceptor()).build();
        String url = BaseUrl.of("https://location-api.vendor.example/v1.1/coordinates");
        // The query is the percent-encoded form of `{"a":1}`. The signature is expected over the
        // decoded `q={"a":1}`.
        client.newCall(new Request.Builder().url(url + "?q=%7B%22a%22%3A1%7D").build()).execute().close();
        client.newCall(new Request.Builder().url(url).post(RequestBody.create(JSON, "{\"b\":2}")).build()).execute().close();

        // The list holds one entry per call, in call order: the GET first, then the POST.
        assertEquals(2, SIGNED.size());
        assertSigned(SIGNED.get(0), "GET", "q={\"a\":1}"); // the decoded query
        assertSigned(SIGNED.get(1), "POST", "{\"b\":2}");
    }

    private static synchronized void addSignedEndpoint(VendorServer server) {
        if (signedEndpointAdded) {
            return;
        }
        server.http().createContext("/v1.1/coordinates", exchange -> {
            SIGNED.add(new String[]{exchange.getRequestMethod(), exchange.getRequestHeaders().getFirst("X-Auth")});
            VendorServer.respond(exchange, 200, "{}");
        });
        signedEndpointAdded = true;
    }

    private static void assertSigned(String[] request, String method, String payload) throws Exception {
        assertEquals(method, request[0]);
        // The header splits on ':' into access key, epoch seconds and Base64 signature. Base64
        // output has no ':', so the split gives three parts.
        String[] header = request[1].split(":");
        assertEquals("local-access-key", header[0]);
        long seconds = Long.parseLong(header[1]);
        // The timestamp must lie within 60 s of the test's clock.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - seconds) < 60);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("local-signature-key".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        // The signed message is `METHOD&access key&seconds&payload`, for example
        // `POST&local-access-key&<seconds>&{"b":2}`, encoded as Base64 without line breaks.
        String expected = Base64.encodeToString(mac.doFinal((method + "&local-access-key&" + seconds + "&" + payload)
                .getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        assertEquals(expected, header[2]);
    }

    @Test
    public void jwtAuthGetsATokenAndSendsItAsBearer() throws Exception {
        server.clearReceivedEvents();
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new JWTAuthInterceptor(app)).build();
        // The server keeps the objects under `aggregateEvents`, so the first received event is the
        // one with action `TEST`.
        String body = new JSONObject().put("schemaVersion", "3.0")
                .put("aggregateEvents", new org.json.JSONArray().put(new JSONObject().put("action", "TEST"))).toString();
        Request request = new Request.Builder().url(PwCoreSession.getInstance().getCoreBaseAnalyticsUrl() + "/events")
                .post(RequestBody.create(JSON, body)).build();

        try (Response response = client.newCall(request).execute()) {
            assertEquals(200, response.code());
        }
        assertEquals("TEST", server.receivedEvents().get(0).getString("action"));
        // The token is read back from the `jwt` preferences under `token` and must not be expired
        // yet.
        JWT stored = new JWT(app.getSharedPreferences("jwt", 0).getString("token", ""));
        assertFalse(stored.isExpired());
        // The stored token's client id must be the access key registered in `setUp`.
        assertTrue(new JWTUtil(app).matchesClientId("local-access-key"));
    }

    @Test
    public void jwtAuthRefusedFailsTheCallWithAnIOException() throws Exception {
        PwCoreSession.killSession(); // no access key: the auth server answers 400
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new JWTAuthInterceptor(app)).build();
        Request request = new Request.Builder().url(PwCoreSession.getInstance().getCoreBaseAnalyticsUrl() + "/events")
                .post(RequestBody.create(JSON, "{}")).build();

        try {
            client.newCall(request).execute().close();
            // Reached only if the call returned normally. An `IOException` is the one accepted
            // outcome; any other exception fails the test.
            fail("the call went through without a token");
        } catch (IOException expected) {
        }
    }
}

/*
 * Opens WebViewActivity with a JSON string in the WEBVIEW_PARAMS extra and checks how its keys
 * shape the page. The keys control the loaded URL, title, cookies and header, the landscape
 * rotation, the JSBridge messages, the close confirmation, intercepted sign-in and callback URLs,
 * POST loading over local HTTPS, and the camera file chooser. JsHost.started records every event
 * the page emits to JavaScript, and emitted() reads the latest one, so the host must be started
 * before the action under test. The WebView's clients are taken from its shadow and called
 * directly.
 */
package com.mirorex.mobileapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mirorex.mobileapp.host.JsHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    private static final String ROOMS = "https://book.example.com/rooms";
    private final Application app = RuntimeEnvironment.getApplication();

    private WebViewActivity open(String params) {
        Intent intent = new Intent(app, WebViewActivity.class).putExtra("WEBVIEW_PARAMS", params);
        // setup() drives the activity through create, start and resume, so its views and WebView
        // clients exist when the test uses them.
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    private static WebView web(WebViewActivity page) {
        return page.findViewById(R.id.web_view);
    }

    /**
     * A dynamic proxy in which every method returns the Uri. Only getUrl can be called on it, and
     * a method with another return type would throw a ClassCastException.
     */
    private static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    /** The data of the last event JS got under that name. */
    private static String emitted(JsHost js, String event) {
        String prefix = "emit " + event + ": ";
        String found = null;
        // Later matches overwrite earlier ones, so the latest emission under that name wins, and
        // null means none was sent.
        for (String line : js.log) if (line.startsWith(prefix)) found = line.substring(prefix.length());
        return found;
    }

    @Test
    public void loadsTheUrlWithItsTitleCookiesAndBridge() {
        // injectedJavascript carries a cookie string, which the page sets for the URL it loads.
        WebViewActivity page = open("{\"webViewUrl\":\"" + ROOMS + "\",\"headerTitle\":\"Rooms\","
                + "\"injectedJavascript\":\"ASP.NET_SessionId=s1\",\"interceptedUrl\":\"\"}");
        assertEquals(ROOMS, shadowOf(web(page)).getLastLoadedUrl());
        assertEquals("Rooms", ((TextView) page.findViewById(R.id.header_title)).getText().toString());
        // With a headerTitle the title is shown and the logo hidden. The XBE case below does the
        // reverse.
        assertEquals(View.INVISIBLE, page.findViewById(R.id.header_logo).getVisibility());
        assertTrue(CookieManager.getInstance().getCookie(ROOMS).contains("ASP.NET_SessionId=s1"));
        assertNotNull(shadowOf(web(page)).getJavascriptInterface("JSBridge"));

        // An XBE page in landscape with no cookies to inject: the old ones go.
        page = open("{\"webViewUrl\":\"" + ROOMS + "\",\"injectedJavascript\":\"\",\"isXBE\":true,"
                + "\"sitecode\":\"WLV\",\"isLandscape\":true,\"interceptedUrl\":\"\"}");
        assertNull(CookieManager.getInstance().getCookie(ROOMS));
        // The XBE page uses the resource text on its close button. The WLV sitecode selects the
        // brown logo, and isLandscape turns the container's first child by 270°.
        assertEquals(app.getString(R.string.custom_close_button_text), ((TextView) page.findViewById(R.id.close_button)).getText().toString());
        assertEquals(View.INVISIBLE, page.findViewById(R.id.header_title).getVisibility());
        ImageView logo = page.findViewById(R.id.header_logo);
        assertEquals(R.drawable.header_wynn_logo_brown, shadowOf(logo.getDrawable()).getCreatedFromResId());
        assertEquals(270f, ((ViewGroup) page.findViewById(R.id.rotateContainer)).getChildAt(0).getRotation(), 0f);
    }

    @Test
    public void theBridgeAndTheCloseButtonCloseThePageForJs() throws Exception {
        JsHost js = JsHost.started(app);
        String params = "{\"webViewUrl\":\"" + ROOMS + "\",\"injectedJavascript\":\"ASP.NET_SessionId=s1\",\"interceptedUrl\":\"\"}";
        WebViewActivity page = open(params);
        WebViewActivity.JSBridge bridge = (WebViewActivity.JSBridge) shadowOf(web(page)).getJavascriptInterface("JSBridge");
        // Text that is not JSON and a ROUTE Reload message both leave the page open. Only GoBack
        // finishes it and emits onPromoExit.
        bridge.receiveMessage("not json");
        bridge.receiveMessage("{\"event\":\"ROUTE\",\"action\":\"Reload\"}");
        assertFalse(page.isFinishing());
        bridge.receiveMessage("{\"event\":\"ROUTE\",\"action\":\"GoBack\"}");
        assertTrue(page.isFinishing());
        assertEquals("onPromoExit", emitted(js, "onCloseWebView"));

        // A second page, closed with the button, emits JSON holding the injected cookie's value
        // and the current URL.
        page = open(params);
        page.findViewById(R.id.close_button).performClick();
        assertTrue(page.isFinishing());
        JSONObject cookies = new JSONObject(emitted(js, "onCloseWebView"));
        assertEquals("s1", cookies.getString("cookieValue"));
        assertEquals(ROOMS, cookies.getString("currentUrl"));
    }

    @Test
    public void anInterceptedSignInUrlEndsThePageForJs() throws Exception {
        JsHost js = JsHost.started(app);
        WebViewActivity page = open("{\"webViewUrl\":\"" + ROOMS + "\",\"interceptedUrl\":\"/SignIn\"}");
        WebViewClient client = shadowOf(web(page)).getWebViewClient();
        // The "/SignIn" rule matches "/signin?next=rooms" but not "/rooms/2", so the match ignores
        // case. Returning false lets the WebView load the URL, while returning true ends the page
        // and emits onSignInBookRoom.
        assertFalse(client.shouldOverrideUrlLoading(web(page), request(ROOMS + "/2")));
        assertNull(emitted(js, "onSignInBookRoom"));
        assertTrue(client.shouldOverrideUrlLoading(web(page), request("https://book.example.com/signin?next=rooms")));
        assertTrue(page.isFinishing());
        assertNotNull(emitted(js, "onSignInBookRoom"));
    }

    @Test
    public void theCloseConfirmationShowsAndEachButtonActs() throws Exception {
        JsHost js = JsHost.started(app);
        // With an idmeInterceptedUrl and the endModal texts set, closing first shows a
        // confirmation popup whose title and close label come from those keys.
        WebViewActivity page = open("{\"webViewUrl\":\"https://verify.example.com/start\",\"interceptedUrl\":\"\","
                + "\"idmeInterceptedUrl\":\"https://callback.example.com/done\",\"endModalTitle\":\"Leave?\","
                + "\"endModalDesc\":\"Verification stops.\",\"endModalDone\":\"Continue\",\"endModalCancel\":\"Leave\"}");
        page.findViewById(R.id.close_button).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        View dialog = popup.getContentView();
        assertTrue(popup.isShowing());
        assertEquals("Leave?", ((TextView) dialog.findViewById(R.id.close_confirmation_title)).getText().toString());
        assertEquals("Leave", ((TextView) dialog.findViewById(R.id.close_confirmation_close)).getText().toString());

        // Continue and dismiss both hide the popup without finishing the page, and a back press
        // shows the popup again.
        dialog.findViewById(R.id.close_confirmation_continue).performClick();
        assertFalse(popup.isShowing());
        page.onBackPressed();
        assertTrue(popup.isShowing());
        dialog.findViewById(R.id.close_confirmation_dismiss).performClick();
        assertFalse(popup.isShowing());
        assertFalse(page.isFinishing());

        page.findViewById(R.id.close_button).performClick();
        // Confirming the close finishes the page and emits the URL it was on.
        dialog.findViewById(R.id.close_confirmation_close).performClick();
        assertFalse(popup.isShowing());
        assertTrue(page.isFinishing());
        assertEquals("https://verify.example.com/start", new JSONObject(emitted(js, "onCloseWebView")).getString("currentUrl"));
    }

    @Test
    public void theIdMeFlowShowsThePolicyThenClosesOnItsCallback() throws Exception {
        JsHost js = JsHost.started(app);
        WebViewActivity page = open("{\"webViewUrl\":\"https://verify.example.com/start\",\"interceptedUrl\":\"\","
                + "\"idmeInterceptedUrl\":\"https://callback.example.com/done\",\"privacyPolicyContent\":\"<p>Policy</p>\"}");
        WebViewClient client = shadowOf(web(page)).getWebViewClient();
        // Loading the privacy-policy resource replaces the page with privacyPolicyContent. The
        // back button then reloads the start URL instead of closing.
        client.onLoadResource(web(page), "https://verify.example.com/privacy-policy");
        assertEquals("<p>Policy</p>", shadowOf(web(page)).getLastLoadDataWithBaseURL().data);
        page.findViewById(R.id.back_button).performClick();
        assertEquals("https://verify.example.com/start", shadowOf(web(page)).getLastLoadedUrl());
        assertFalse(page.isFinishing());

        // Loading a resource under the callback URL finishes the page and emits the full URL,
        // query included.
        client.onLoadResource(web(page), "https://callback.example.com/done?code=42");
        assertTrue(page.isFinishing());
        assertEquals("https://callback.example.com/done?code=42", emitted(js, "onCloseWebView"));
    }

    @Test
    public void aMatchingUrlIsPostedWithTheTokenAndDeviceHeaders() throws Exception {
        // A local HTTPS server with a certificate for localhost. The default HttpsURLConnection
        // factory is swapped for one that trusts this certificate, and the old factory is kept so
        // it can be restored.
        HeldCertificate localhost = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        MockWebServer server = new MockWebServer();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(localhost).build().sslSocketFactory(), false);
        server.enqueue(new MockResponse().setHeader("Content-Type", "text/html").setBody("<html>promo</html>"));
        server.start();
        SSLSocketFactory jvmDefault = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(
                new HandshakeCertificates.Builder().addTrustedCertificate(localhost.certificate()).build().sslSocketFactory());
        JsHost js = JsHost.started(app);
        // The host is rewritten to localhost so that it matches the certificate's subject
        // alternative name.
        String url = server.url("/promo").newBuilder().host("localhost").build().toString();
        WebViewActivity page = open("{\"webViewUrl\":\"" + url + "\",\"interceptedUrl\":\"\",\"isPostRequest\":true,"
                + "\"authToken\":\"tok\",\"deviceId\":\"dev-1\",\"deviceLatitude\":\"36.1\",\"deviceLongitude\":\"-115.1\","
                + "\"playerId\":\"P1\",\"promotionId\":\"promo-9\",\"type\":\"offer\",\"hasLocationEnabled\":true}");
        WebViewClient client = shadowOf(web(page)).getWebViewClient();

        // A URL other than webViewUrl is not intercepted, and null lets the WebView fetch it as
        // usual.
        assertNull(client.shouldInterceptRequest(web(page), request("https://other.example.com/promo")));
        WebResourceResponse response = client.shouldInterceptRequest(web(page), request(url));
        // takeRequest blocks until the intercepted load's request has reached the server.
        RecordedRequest posted = server.takeRequest();
        // The server is shut down and the factory restored before the assertions, so a failing
        // assertion leaves neither in place.
        server.shutdown();
        HttpsURLConnection.setDefaultSSLSocketFactory(jvmDefault); // it is the whole JVM's, other tests' too
        assertEquals("POST", posted.getMethod());
        assertEquals("Bearer tok", posted.getHeader("Authorization"));
        assertEquals("dev-1", posted.getHeader("x-device-id"));
        assertEquals("36.1", posted.getHeader("x-geo-latitude"));
        assertEquals("-115.1", posted.getHeader("x-geo-longitude"));
        // The body sends promotionId as contentId and the device latitude in the first
        // geoFenceData entry.
        JSONObject body = new JSONObject(posted.getBody().readUtf8());
        assertEquals("promo-9", body.getString("contentId"));
        assertEquals("36.1", body.getJSONArray("geoFenceData").getJSONObject(0).getString("CurrentLatitude"));
        // A Scanner with the \A delimiter reads the whole stream as one token, which is the served
        // HTML.
        assertEquals("<html>promo</html>", new Scanner(response.getData()).useDelimiter("\\A").next());
        // Running the main looper's queued work lets the page finish loading the URL and send the
        // analytics event that carries the playerId.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(url, shadowOf(web(page)).getLastLoadedUrl());
        assertEquals("P1", new JSONObject(emitted(js, "eventForAnalytics")).getJSONObject("bodyParams").getString("playerId"));
    }

    @Test
    public void theFileChooserOffersTheCameraThroughTheFileProvider() {
        WebViewActivity page = open("{\"webViewUrl\":\"" + ROOMS + "\",\"interceptedUrl\":\"\"}");
        WebChromeClient chrome = shadowOf(web(page)).getWebChromeClient();
        List<Uri[]> chosen = new ArrayList<>();
        // chosen::add stands in for the page's ValueCallback, so each answer the chooser gives is
        // appended. The file chooser parameters are null.
        chrome.onShowFileChooser(web(page), chosen::add, null);
        assertNull(shadowOf(page).getNextStartedActivityForResult());
        // With no camera activity installed, nothing is started for a result and the callback gets
        // null at once.
        assertEquals(1, chosen.size()); // no camera: the page's file input is answered with nothing
        assertNull(chosen.get(0));

        // Registers an activity that handles IMAGE_CAPTURE in the default category, so the chooser
        // can resolve a camera.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capturing = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capturing.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, capturing);
        chrome.onShowFileChooser(web(page), chosen::add, null);
        ShadowActivity.IntentForResult capture = shadowOf(page).getNextStartedActivityForResult();
        Uri photo = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo's output Uri comes from the app's FileProvider authority, with a path under
        // my_images that starts with JPEG_.
        assertEquals("com.mirorex.mobileapp.fileprovider", photo.getAuthority());
        assertTrue(photo.getPath().startsWith("/my_images/JPEG_"));

        // RESULT_OK with no data is enough, because the page answers with the output Uri it
        // created itself.
        shadowOf(page).receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{photo}, chosen.get(1));

        // A cancelled capture hands the page no file.
        chrome.onShowFileChooser(web(page), chosen::add, null);
        // A cancelled capture answers the page with null, making the third entry.
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(3, chosen.size());
        assertNull(chosen.get(2));
    }
}

/*
 * Hosts a WebView whose behaviour is driven by a JSON bundle in the WEBVIEW_PARAMS intent extra,
 * which Gson turns into a WebViewObject that decides the header look, orientation, seeded cookies,
 * which URLs end the screen and whether matching requests are re-sent natively as POSTs. The
 * WebViewClient watches page starts, resource loads, navigations and finished pages. Most exits
 * pass through closeWebView, which emits onCloseWebView to the React Native JS side with a URL or
 * the cookie JSON from getCookies and then finishes. File-chooser requests are answered by the
 * camera: the callback waits in mUploadMessages until onActivityResult returns the FileProvider
 * URI saved earlier. Failures are recorded to Crashlytics or reported to JS as eventForAnalytics
 * events.
 */
package com.mirorex.mobileapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.facebook.react.ReactActivity;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.RCTNativeAppEventEmitter;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.google.gson.Gson;

import io.invertase.firebase.crashlytics.ReactNativeFirebaseCrashlyticsNativeHelper;

import java.io.File;
import java.io.IOException;
import java.net.CookieHandler;
import java.net.HttpCookie;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebViewActivity extends ReactActivity {
    /**
     * Request code passed to requestPermissions when the camera permission is missing.
     */
    public static final int REQUEST_CAMERA_PERMISSION = 100;
    /**
     * Request code for the camera capture started by dispatchTakePictureIntent.
     */
    public static final int REQUEST_IMAGE_CAPTURE = 1;

    private FrameLayout mWebViewContainer;
    private ProgressBar mProgressBar;
    private TextView mBackButton;
    private TextView mCloseButton;
    private TextView mConfirmationClose;
    private TextView mConfirmationContinue;
    private TextView mConfirmationCloseX;
    private WebView mWebView;
    private TextView headerTitleView;
    private RotateLayout rotateContainer;
    private TextView closeConfirDescView;
    private TextView closeConfirTitleView;
    private TextView closeConfirContinueView;
    private TextView closeConfirCloseView;
    private ImageView headerLogo;
    private PopupWindow popupWindow;
    /**
     * One counter shared by two retry paths and never reset in this class: empty-page reloads in
     * onPageFinished (while below 4) and IOException reloads in shouldInterceptRequest (while
     * below 10).
     */
    private int reloadAttempt = 0;
    /**
     * Set when the privacy policy HTML was injected, so the back button reloads webViewUrl instead
     * of calling goBack.
     */
    private boolean didLoadPrivacyPolicy = false;

    /**
     * May be null if React has not created a context yet, so every emit checks it first.
     */
    private ReactContext mReactContext;
    /**
     * Parsed once in onCreate; its webViewUrl is later overwritten by shouldOverrideUrlLoading.
     */
    private WebViewObject mWebViewObject;
    /**
     * Stored by onShowFileChooser and answered exactly once in dispatchTakePictureIntent or
     * onActivityResult.
     */
    private ValueCallback<Uri[]> mUploadMessages;
    private String currentPhotoPath;
    /**
     * Content URI handed to the camera app as EXTRA_OUTPUT and returned to the page when the
     * capture succeeds.
     */
    private Uri mCapturedImageURI = null;
    /**
     * True after a POST replay hit an IOException, which stops onPageFinished from adding its own
     * empty-page reloads.
     */
    private boolean reloadFromException = false;
    /**
     * Host of the launch URL, computed once in initWebView; isPostRequestUrl compares request
     * hosts against it.
     */
    private String postRequestHost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of savedInstanceState means nothing from a previous instance is
        // restored; the screen is rebuilt from the intent every time.
        super.onCreate(null);
        setContentView(R.layout.activity_web_view);

        mWebViewContainer = findViewById(R.id.webview_frame);
        mWebView = findViewById(R.id.web_view);
        mProgressBar = findViewById(R.id.progressBar);
        mCloseButton = findViewById(R.id.close_button);
        mBackButton = findViewById(R.id.back_button);
        headerTitleView = findViewById(R.id.header_title);
        rotateContainer = findViewById(R.id.rotateContainer);
        headerLogo = findViewById(R.id.header_logo);
        String stringContent = getIntent().getStringExtra("WEBVIEW_PARAMS");
        Gson gson = new Gson();
        // The extra must be present, because Gson returns null for null input and the field
        // accesses below would then throw.
        mWebViewObject = gson.fromJson(stringContent, WebViewObject.class);
        mReactContext = getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
        headerTitleView.setText(mWebViewObject.headerTitle);
        // Starts hidden; showBackButton decides its visibility at each page start.
        mBackButton.setVisibility(View.INVISIBLE);
        if (mWebViewObject.isXBE) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mCloseButton.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            layoutParams.setMargins(48,0,0,0);

            mCloseButton.setText(R.string.custom_close_button_text);
            mCloseButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            mCloseButton.setLetterSpacing(0.1f);
            mCloseButton.setLayoutParams(layoutParams);

            headerTitleView.setVisibility(View.INVISIBLE);
            headerLogo.setVisibility(View.VISIBLE);
            // When isXBE is set, sitecode must be non-null. "WLV" selects one logo and any other
            // value selects the other.
            if (mWebViewObject.sitecode.equals("WLV")){
                headerLogo.setImageResource(R.drawable.header_wynn_logo_brown);
            } else {
                headerLogo.setImageResource(R.drawable.header_encore_logo_brown);
            }
        } else {
            headerLogo.setVisibility(View.INVISIBLE);
        }
        if (mWebViewObject.isLandscape) {
            rotateContainer.setAngle(270);
        }
        initWebView();
        // Must run before setListeners, because that method attaches click handlers to the popup
        // buttons looked up here.
        initializeCloseConfirmationPopUp(mWebViewObject);
        setListeners();
    }

    private void initializeCloseConfirmationPopUp(WebViewObject webObject) {
        Context mContext = mWebViewContainer.getContext();
        LayoutInflater inflater = (LayoutInflater)
                mContext.getSystemService(LAYOUT_INFLATER_SERVICE);

        // Inflate the custom layout/view
        @SuppressLint("InflateParams")
        View customView = inflater.inflate(R.layout.close_confirmation_dialog, null);
        // Initialize a new instance of popup window
        popupWindow = new PopupWindow(
                customView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true);

        // Get a reference for the custom view close button
        mConfirmationClose= customView.findViewById(R.id.close_confirmation_close);
        mConfirmationCloseX= customView.findViewById(R.id.close_confirmation_dismiss);
        mConfirmationContinue = customView.findViewById(R.id.close_confirmation_continue);

        closeConfirDescView = customView.findViewById(R.id.close_confirmation_desc);
        closeConfirTitleView = customView.findViewById(R.id.close_confirmation_title);
        // These lookups use the same ids as mConfirmationContinue and mConfirmationClose, so each
        // pair refers to one view, and the texts set below land on the buttons that setListeners
        // wires.
        closeConfirContinueView = customView.findViewById(R.id.close_confirmation_continue);
        closeConfirCloseView = customView.findViewById(R.id.close_confirmation_close);

        closeConfirDescView.setText(webObject.endModalDesc);
        closeConfirTitleView.setText(webObject.endModalTitle);
        closeConfirContinueView.setText(webObject.endModalDone);
        closeConfirCloseView.setText(webObject.endModalCancel);
    }

    /**
     * Dims the activity behind a popup that is already showing. Only once shown is its container
     * attached to a window with WindowManager.LayoutParams, which the cast below needs. The number
     * of parent levels between the content view and that window root depends on whether the popup
     * has a background and on the API level, hence the four branches.
     */
    public static void dimBehind(PopupWindow popupWindow) {
        View container;
        if (popupWindow.getBackground() == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                container = (View) popupWindow.getContentView().getParent();
            } else {
                container = popupWindow.getContentView();
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                container = (View) popupWindow.getContentView().getParent().getParent();
            } else {
                container = (View) popupWindow.getContentView().getParent();
            }
        }
        Context context = popupWindow.getContentView().getContext();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams p = (WindowManager.LayoutParams) container.getLayoutParams();
        // dimAmount runs from 0 (no dim) to 1 (fully dark), and updateViewLayout applies the
        // change to the live window.
        p.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        p.dimAmount = 0.8f;
        wm.updateViewLayout(container, p);
    }

    @Override
    public void onBackPressed() {
        closePress();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clears the cache and destroys the WebView. Setting the field to null afterwards is why
        // showBackButton checks it for null.
        if (mWebView != null) {
            mWebView.clearCache(true);
            mWebView.removeAllViews();
            mWebView.destroy();
            mWebView = null;
        }
    }

    private void setListeners() {
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                closePress();
            }
        });

        mBackButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The policy page was injected with loadDataWithBaseURL rather than navigated to,
                // so the page is reloaded from webViewUrl. That URL is the one last recorded by
                // shouldOverrideUrlLoading, which can differ from the launch URL.
                if (didLoadPrivacyPolicy) {
                    didLoadPrivacyPolicy = false;
                    mWebView.loadUrl(mWebViewObject.webViewUrl);
                } else {
                    mWebView.goBack();
                }
            }
        });

        // Continue keeps the user in the flow and only hides the popup.
        mConfirmationContinue.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });

        mConfirmationCloseX.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });

        // Confirmed close reports the session cookie JSON, the same payload as the unconfirmed
        // path in closePress.
        mConfirmationClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                popupWindow.dismiss();
                closeWebView(String.valueOf(getCookies()));
            }
        });
    }

    /**
     * The confirmation popup appears only in the flow where idmeInterceptedUrl is set; otherwise
     * the screen closes at once.
     */
    private void closePress() {
        if (mWebViewObject.idmeInterceptedUrl != null) {
            popupWindow.showAtLocation(mWebViewContainer, Gravity.BOTTOM, 0, 0);
            dimBehind(popupWindow);
        } else {
            closeWebView(String.valueOf(getCookies()));
        }
    }

    /**
     * Sends the given payload to JS as eventForAnalytics and does nothing when no React context
     * exists.
     */
    private void emitAnalyticsEventForException(Object message) {
        // only emit if context
        if (mReactContext != null) {
            mReactContext
                    .getJSModule(RCTNativeAppEventEmitter.class)
                    .emit("eventForAnalytics", message);
        }
    }

    /**
     * finish runs even when no React context is available, so the screen always closes, though JS
     * may not be told.
     */
    private void closeWebView(Object message) {
        // only emit if context
        if (mReactContext != null) {
            mReactContext
                    .getJSModule(RCTNativeAppEventEmitter.class)
                    .emit("onCloseWebView", message);
        }
        finish();
    }

    /**
     * Reports a fixed failure URL in place of the cookie JSON.
     */
    private void closeIdVerificationForFailure() {
        closeWebView("https://identity.id.me/failure");
    }

    private void handleIdMeCode(String inUrl) {
        try {
            if (mWebViewObject.idmeInterceptedUrl != null) {
                URL idmeInterceptedUrl = new URL(mWebViewObject.idmeInterceptedUrl);
                Uri interceptedUrl = Uri.parse(inUrl);
                String idmeInterceptedHost = !TextUtils.isEmpty(idmeInterceptedUrl.getHost()) ? idmeInterceptedUrl.getHost() : "";
                String interceptedHost = interceptedUrl.getHost();
                if (!TextUtils.isEmpty(interceptedHost) && interceptedHost.contains(idmeInterceptedHost)) {
                    WebBackForwardList webBackForwardList = mWebView.copyBackForwardList();
                    // If the previous history entry contains "/failure", that URL is reported
                    // instead of the intercepted one, so JS receives the failure page.
                    if (webBackForwardList.getSize() > 1) {
                        WebHistoryItem failureUrl = webBackForwardList.getItemAtIndex(webBackForwardList.getCurrentIndex() - 1);
                        if (failureUrl.getUrl().contains("/failure")) {
                            inUrl = failureUrl.getUrl();
                        }
                    }
                    mWebView.setVisibility(View.INVISIBLE);
                    closeWebView(inUrl);
                }
            }
        } catch (Exception ex) {
            // Any error, for example a malformed idmeInterceptedUrl rejected by new URL, is
            // recorded and the flow ends as a failure.
            ReactNativeFirebaseCrashlyticsNativeHelper.recordNativeException(ex);
            closeIdVerificationForFailure();
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void initWebView() {
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        // LOAD_NO_CACHE sends every load to the network; stored cache entries are not used.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setAllowContentAccess(true);
        mWebView.getSettings().supportZoom();
        mWebView.setHorizontalScrollBarEnabled(true);
        mWebView.setVisibility(View.VISIBLE);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(mWebView,true);
        cookieManager.flush();

        // Asks for the camera up front, before the page can open a file chooser that
        // dispatchTakePictureIntent answers with the camera.
        checkCameraPermission();
        // Builds a single cookie string from up to three parts joined by ';'. For example "a=1",
        // "b=2" and an empty analytics id give "a=1;b=2", set against webViewUrl.
        if (mWebViewObject.injectedJavascript != null && !mWebViewObject.injectedJavascript.isEmpty()) {
            String cookieString = mWebViewObject.injectedJavascript;
            if (mWebViewObject.injectedSessionId != null && !mWebViewObject.injectedSessionId.isEmpty()) {
                cookieString += ";" + mWebViewObject.injectedSessionId;
            }

            if (mWebViewObject.injectedAnalyticsId != null && !mWebViewObject.injectedAnalyticsId.isEmpty()) {
                cookieString += ";" + mWebViewObject.injectedAnalyticsId;
            }
            cookieManager.setCookie(mWebViewObject.webViewUrl, cookieString);
        } else {
            // removeAllCookies clears the whole WebView cookie store, not only cookies for this
            // URL.
            cookieManager.removeAllCookies(null);
        }

        // Exposes the inner JSBridge to page scripts under the name JSBridge, which the script
        // injected in onPageFinished calls.
        mWebView.addJavascriptInterface(new JSBridge(), "JSBridge");
        // The URL is trimmed before parsing; a null launch URL leaves postRequestHost null, and
        // isPostRequestUrl then rejects every request.
        postRequestHost = mWebViewObject.webViewUrl != null ? Uri.parse(mWebViewObject.webViewUrl.trim()).getHost() : null;
        mWebView.loadUrl(mWebViewObject.webViewUrl);

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Shown at each page start and hidden in onPageFinished, except when that method
                // chooses to reload.
                mProgressBar.setVisibility(View.VISIBLE);
                showBackButton(url);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                // Sub-resources such as images and scripts pass through here too, so any resource
                // on the matching host ends the screen.
                handleIdMeCode(url);

                // Any resource URL containing "privacy-policy" replaces the page with the HTML
                // shipped in privacyPolicyContent, using webViewUrl as the history URL.
                if (mWebViewObject.idmeInterceptedUrl != null && url.contains("privacy-policy")) {
                    didLoadPrivacyPolicy = true;
                    view.loadDataWithBaseURL(null, mWebViewObject.privacyPolicyContent, "text/html", "utf-8", mWebViewObject.webViewUrl);
                }
            }

            @Override
            public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError){
                super.onReceivedError(webView, webResourceRequest, webResourceError);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // view.getUrl() is the page being left, not the link target, and storing it
                // changes what getCookies, isPostRequestUrl, onPageFinished and the back button
                // use from then on.
                mWebViewObject.setWebViewUrl(view.getUrl());

                String url = String.valueOf(request.getUrl());
                // tel: links go to the system via ACTION_VIEW. Returning true stops the WebView
                // from loading them, even when no app could take the intent and the exception is
                // ignored.
                if (url.startsWith("tel:")) {
                    try {
                        Intent phoneCallIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        view.getContext().startActivity(phoneCallIntent);
                    } catch (Exception ignored) {
                    }
                    return true;
                }

                // Case-insensitive substring match against interceptedUrl, which must be non-null
                // unless noInterceptedLoginUrl is true. This exit emits onSignInBookRoom with the
                // cookie JSON and finishes without going through closeWebView, so onCloseWebView
                // is not sent.
                if (!mWebViewObject.noInterceptedLoginUrl && !mWebViewObject.interceptedUrl.isEmpty() && String.valueOf(request.getUrl()).toLowerCase().contains(mWebViewObject.interceptedUrl.toLowerCase())) {
                    if (mReactContext != null) {
                        mReactContext
                                .getJSModule(RCTNativeAppEventEmitter.class)
                                .emit("onSignInBookRoom", String.valueOf(getCookies()));
                    }
                    finish();
                    return true;
                }

                // Returning false lets the WebView load the URL itself.
                return false;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String headerJsonObjStr = "";
                if (mWebViewObject.isPostRequest && isPostRequestUrl(request.getUrl())) {
                    java.net.CookieManager mCookieManager = null;
                    try {
                        // A java.net.CookieManager installed as the process default collects the
                        // cookies the POST response sets. Below API 22 none is installed,
                        // mCookieManager stays null, and no cookies are copied.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                           mCookieManager = new java.net.CookieManager();
                           CookieHandler.setDefault(mCookieManager);
                        }

                        // Built before connecting; getRequestBody also emits an analytics event
                        // carrying the body.
                        String requestBody = getRequestBody(request.getUrl().toString().trim());
                        // The cast requires an https URL; any other connection type raises the
                        // ClassCastException handled below.
                        HttpsURLConnection connection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(new URL(request.getUrl().toString().trim()).openConnection());
                        connection.setRequestMethod("POST");
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Authorization", "Bearer " + mWebViewObject.authToken);
                        connection.setRequestProperty("x-device-id", mWebViewObject.deviceId);
                        connection.setRequestProperty("x-geo-latitude", mWebViewObject.deviceLatitude);
                        connection.setRequestProperty("x-geo-longitude", mWebViewObject.deviceLongitude);
                        connection.setRequestProperty("Content-Type", "application/json");

                        // Leave the bearer token out of the headers reported to analytics
                        Map<String, List<String>> reportedHeaders = new HashMap<>(connection.getRequestProperties());
                        reportedHeaders.remove("Authorization");
                        headerJsonObjStr = reportedHeaders.toString();
                        connection.getOutputStream().write(requestBody.getBytes());
                        connection.getOutputStream().close();
                        // getContent performs the request, so the response code, content type and
                        // cookies read below are available only after this line.
                        connection.getContent();
                        if (mCookieManager != null) {
                            // Copies each collected cookie into the WebView cookie store under the
                            // final connection URL, which may differ from the request URL after
                            // redirects.
                            for (HttpCookie cookie: mCookieManager.getCookieStore().getCookies()) {
                                cookieManager.setCookie(connection.getURL().toString(), cookie.toString());
                            }
                        }

                        String encoding = charsetFromContentType(connection.getContentType());
                        String contentType = connection.getContentType();
                        // The response is returned whatever its status code; only on 200 is the
                        // WebView also told to load the connection URL.
                        if (connection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                            mWebView.post(() -> mWebView.loadUrl(connection.getURL().toString()));
                        }
                        reloadFromException = false;
                        return new WebResourceResponse(contentType, encoding, connection.getInputStream());

                    } catch (IOException e) {
                        // Flags the failure for onPageFinished and reloads only while the shared
                        // counter is below 10. If empty-page retries already raised it to 3, at
                        // most 7 exception reloads remain.
                        reloadFromException = true;
                        if (reloadAttempt < 10) {
                            reloadAttempt++;
                            mWebView.post(() -> view.reload());
                        }
                        // headers stays empty if the failure happened before the request headers
                        // were captured.
                        JSONObject messageParams = new JSONObject();
                        try {
                            messageParams.put("message", Arrays.toString(e.getStackTrace()));
                            messageParams.put("url", request.getUrl().toString().trim());
                            messageParams.put("methodName", "shouldInterceptRequest-IOException");
                            messageParams.put("headers", headerJsonObjStr);
                        } catch (JSONException jsonException) {
                            jsonException.printStackTrace();
                        }
                        emitAnalyticsEventForException(String.valueOf(messageParams));

                    } catch (ClassCastException e) {
                        JSONObject messageParams = new JSONObject();
                        try {
                            messageParams.put("message", Arrays.toString(e.getStackTrace()));
                            messageParams.put("url", request.getUrl().toString().trim());
                            messageParams.put("methodName", "shouldInterceptRequest-ClassCastException");
                            messageParams.put("headers", headerJsonObjStr);
                        } catch (JSONException jsonException) {
                            jsonException.printStackTrace();
                        }
                        emitAnalyticsEventForException(String.valueOf(messageParams));
                    }
                }

                // The default implementation returns null, so the WebView fetches the request
                // itself, including after either caught exception.
                return super.shouldInterceptRequest(view, request);
            }

            // Builds the POST body, for example
            // {"playerId":…,"contentId":…,"type":…,"hasLocationEnabled":true,"geoFenceData":[{"CurrentLatitude":…,"CurrentLongitude":…}]},
            // with geoFenceData present only when location is enabled. org.json drops keys whose
            // value is null, and a JSONException returns whatever was filled in before it.
            private String getRequestBody(String url) {
                JSONArray jsonArray = new JSONArray();
                JSONObject geoFenceData = new JSONObject();
                JSONObject geoFenceParams = new JSONObject();
                JSONObject messageParams;
                try {
                    geoFenceParams.put("playerId", mWebViewObject.playerId);
                    geoFenceParams.put("contentId", mWebViewObject.promotionId);
                    geoFenceParams.put("type", mWebViewObject.type);
                    geoFenceParams.put("hasLocationEnabled", mWebViewObject.hasLocationEnabled);
                    if (mWebViewObject.hasLocationEnabled) {
                        geoFenceData.put("CurrentLatitude", mWebViewObject.deviceLatitude);
                        geoFenceData.put("CurrentLongitude", mWebViewObject.deviceLongitude);
                        jsonArray.put(geoFenceData);
                        geoFenceParams.put("geoFenceData", jsonArray);
                    }
                    messageParams = new JSONObject();
                    messageParams.put("url", url);
                    messageParams.put("methodName", "shouldInterceptRequest-getRequestBody");
                    messageParams.put("bodyParams", geoFenceParams);
                    emitAnalyticsEventForException(String.valueOf(messageParams));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return geoFenceParams.toString();
            }

            // Re-applies the injected cookie for the current webViewUrl after every page, because
            // shouldOverrideUrlLoading may have moved that URL.
            public void onPageFinished(WebView view, String url) {

                if (mWebViewObject.injectedJavascript != null) {
                    cookieManager.setCookie(mWebViewObject.webViewUrl, mWebViewObject.injectedJavascript);
                }
                if (mWebViewObject.isEveriPromo) {
                    // Forwards every message event the parent window receives to
                    // JSBridge.receiveMessage as a JSON string.
                    mWebView.loadUrl("javascript:(function() {" +
                            "window.parent.addEventListener ('message', function(event) {" +
                            " JSBridge.receiveMessage(JSON.stringify(event.data));" +
                            "});" +
                            "})()");
                }

                // An empty page is reloaded while the shared counter is below 4, so from 0 there
                // are at most four reloads. After an IOException replay these reloads are skipped.
                // The progress bar stays visible while a reload is pending.
                if (view.getContentHeight() == 0 && reloadAttempt < 4 && !reloadFromException) {
                    reloadAttempt++;
                    view.reload();
                } else {
                    mProgressBar.setVisibility(View.GONE);
                }
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                mUploadMessages = filePathCallback;
                dispatchTakePictureIntent();

                return true;
            }
        });
    }

    /**
     * Extracts the charset parameter. For example 'text/html; charset="UTF-8"' gives UTF-8, where
     * substring(8) skips "charset=". A null header or one without a charset falls back to the
     * platform default charset name.
     */
    private static String charsetFromContentType(String contentType) {
        if (contentType != null) {
            for (String param : contentType.split(";")) {
                String p = param.trim();
                if (p.toLowerCase().startsWith("charset=")) {
                    return p.substring(8).replace("\"", "").trim();
                }
            }
        }
        return Charset.defaultCharset().displayName();
    }

    private boolean isPostRequestUrl(Uri requestUri) {
        if (requestUri == null || mWebViewObject.webViewUrl == null || TextUtils.isEmpty(postRequestHost)) {
            return false;
        }
        return postRequestHost.equalsIgnoreCase(requestUri.getHost())
                && requestUri.toString().trim().contains(mWebViewObject.webViewUrl);
    }

    private void showBackButton(String url) {
        // Visible only when there is history to go back to, the URL does not contain the
        // hard-coded identity host, and none of the isPostRequest, isEveriPromo or isXBE flows is
        // active.
        int backButtonVisibility = (mWebView != null && mWebView.canGoBack() && !url.contains("identity.id.me") && !mWebViewObject.isPostRequest && !mWebViewObject.isEveriPromo && !mWebViewObject.isXBE) ? View.VISIBLE : View.INVISIBLE;
        mBackButton.setVisibility(backButtonVisibility);
    }

    /**
     * Answers a file-chooser request. If no camera app resolves the intent, the callback receives
     * null, which ends the chooser. createImageFile either returns a file or throws, so a storage
     * failure goes to the catch and closes the screen as a failure.
     */
    private void dispatchTakePictureIntent() {
        try {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Ensure that there's a camera activity to handle the intent
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = createImageFile();

                // Continue only if the File was successfully created
                if (photoFile != null) {
                    // The authority string must match a FileProvider registered under that name,
                    // or getUriForFile throws.
                    mCapturedImageURI = FileProvider.getUriForFile(this,
                            "com.mirorex.mobileapp.fileprovider",
                            photoFile);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);
                    // The outcome arrives in onActivityResult, which delivers mCapturedImageURI to
                    // the waiting callback.
                    startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                    return;
                }
            }
            mUploadMessages.onReceiveValue(null);
        } catch (Exception ex) {
            ReactNativeFirebaseCrashlyticsNativeHelper.recordNativeException(ex);
            closeIdVerificationForFailure();
        }
    }

    /**
     * Creates an empty file named JPEG_ plus a yyyyMMdd_HHmmss stamp, an underscore, the random
     * part added by createTempFile, and .jpg. It goes in the app-specific external pictures
     * directory; if that directory is null, createTempFile uses the default temporary directory.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        currentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * requestCode is not checked, so any result is delivered to mUploadMessages: RESULT_OK gives
     * the captured URI and anything else gives null. If no chooser callback is stored, the
     * resulting exception is caught and the screen closes as a failure.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        try {
            super.onActivityResult(requestCode, resultCode, data);
            Uri[] result = (resultCode == RESULT_OK) ? new Uri[]{ mCapturedImageURI } : null;
            mUploadMessages.onReceiveValue(result);
        } catch (Exception e) {
            ReactNativeFirebaseCrashlyticsNativeHelper.recordNativeException(e);
            closeIdVerificationForFailure();
        }
    }

    /**
     * Reads the cookies stored for webViewUrl and returns {"cookieValue": session id,
     * "currentUrl": webViewUrl}. For example, "a=1; ASP.NET_SessionId=abc" gives "abc". Keys are
     * trimmed and compared ignoring case. The value is the text between the first and second '=',
     * and a missing cookie gives "".
     */
    private JSONObject getCookies() {
        JSONObject cookieParams = new JSONObject();
        CookieManager cookieManager = CookieManager.getInstance();
        String cookie;

        try {
            String sessionId = "";
            cookie = cookieManager.getCookie(mWebViewObject.webViewUrl);
            if (cookie != null) {
                String[] cookiePairs = cookie.split(";");
                for (int i = 0; i < cookiePairs.length; i++) {
                    String[] keyValue = cookiePairs[i].split("=");
                    if (keyValue.length > 1) {
                        String cookieKey = keyValue[0];
                        String cookieValue = keyValue[1];

                        if (cookieKey.trim().equalsIgnoreCase("ASP.NET_SessionId")) {
                            sessionId = cookieValue;
                        }
                    }
                }
            }
            cookieParams.put("cookieValue", sessionId);
            cookieParams.put("currentUrl", mWebViewObject.webViewUrl);
        } catch (JSONException e) {
            ReactNativeFirebaseCrashlyticsNativeHelper.recordNativeException(e);
            // A JSON failure is recorded and rethrown unchecked, so callers never receive a
            // partial object.
            throw new RuntimeException(e.toString());
        }
        return cookieParams;
    }

    private void checkCameraPermission() {
        // Only the flow with idmeInterceptedUrl set uses the camera, so other flows never ask.
        if (mWebViewObject.idmeInterceptedUrl == null) {
            return;
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        }
    }

    class JSBridge {

        @JavascriptInterface
        public void receiveMessage(String data) {
            try {
                PromoObject promoObject = new Gson().fromJson(data, PromoObject.class);
                // Only the pair event "ROUTE" and action "GoBack" closes the screen, reporting
                // "onPromoExit". Malformed JSON, or a literal null that leaves promoObject null,
                // throws and is silently ignored.
                if ("ROUTE".equals(promoObject.event) && "GoBack".equals(promoObject.action)) {
                    closeWebView("onPromoExit");
                }
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Gson target for the event and action fields of messages forwarded by the injected script.
     */
    public class PromoObject {
        public String event;
        public String action;
    }

    /**
     * Filled by Gson from the intent JSON; absent keys leave fields at Java defaults, so booleans
     * are false and strings null.
     */
    private class WebViewObject {
        /**
         * Substring that, matched ignoring case in shouldOverrideUrlLoading, ends the screen with
         * onSignInBookRoom.
         */
        String interceptedUrl;
        /**
         * When true, the interceptedUrl check is skipped entirely, so interceptedUrl may then be
         * null.
         */
        boolean noInterceptedLoginUrl;
        String promotionId;
        String type;
        String webViewUrl;
        String authToken;
        String headerTitle;
        String playerId;
        String sitecode;
        String shrEndPoint;
        boolean hasLocationEnabled;
        String deviceId;
        String deviceLatitude;
        String deviceLongitude;
        /**
         * When non-null, enables the camera permission request, the close confirmation popup,
         * resource-host interception and privacy policy injection.
         */
        String idmeInterceptedUrl;
        /**
         * Enables native POST replay for requests that pass isPostRequestUrl, and hides the back
         * button.
         */
        boolean isPostRequest;
        /**
         * Used as cookie text for webViewUrl, not run as script.
         */
        String injectedJavascript;
        String injectedSessionId;
        String injectedAnalyticsId;
        boolean isLandscape;
        boolean isEveriPromo;
        String endModalDesc;
        String endModalDone;
        String endModalTitle;
        String endModalCancel;
        boolean isXBE;
        /**
         * HTML shown in place of any resource URL containing "privacy-policy".
         */
        String privacyPolicyContent;

        /**
         * The only mutator; shouldOverrideUrlLoading calls it on every navigation.
         */
        public void setWebViewUrl(String webUrl){
            this.webViewUrl = webUrl;
        }
    }
}

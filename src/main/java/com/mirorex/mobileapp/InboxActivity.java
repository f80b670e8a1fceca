/*
 * Shows the native inbox screen and chooses its header logo from the site code passed in the
 * sitecode_param extra. Leaving the screen, by the header chevron or the system back key, goes
 * through onBackPressed. After the normal back handling, that method sends Braze's current
 * unviewed content-card count to JavaScript as an inboxBadgeCount event, so the badge can refresh
 * once the inbox closes.
 */
package com.mirorex.mobileapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.braze.Braze;
import com.facebook.react.ReactActivity;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.RCTNativeAppEventEmitter;

public class InboxActivity extends ReactActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_inbox);

    Intent intent = getIntent();
    String sitecodeParam = intent.getStringExtra("sitecode_param");

    ImageView wynnLogo = findViewById(R.id.header_logo_img);
    ImageView chevronImg = findViewById(R.id.back_chevron);

    // The match ignores case and is null-safe because the literal is the receiver. So "wlv" picks
    // the first logo, while a missing extra or any other code picks the second.
    if ("WLV".equalsIgnoreCase(sitecodeParam)) {
      wynnLogo.setImageResource(R.drawable.header_wynn_logo_brown);
    } else {
      wynnLogo.setImageResource(R.drawable.header_encore_logo_brown);
    }

    chevronImg.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onBackPressed();
      }
    });
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    // The React context is null until the React instance has finished starting; in that case no
    // event is sent.
    ReactContext reactContext = getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
    if (reactContext != null) {
      reactContext.getJSModule(RCTNativeAppEventEmitter.class).emit("inboxBadgeCount", Braze.getInstance(this).getContentCardUnviewedCount());
    }
  }
}

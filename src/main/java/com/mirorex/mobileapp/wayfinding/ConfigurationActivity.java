/*
 * Settings screen with one switch, whose initial state comes from the boolean "ISFROMSITESETTING"
 * extra of the launching intent. When the user presses back, the activity returns RESULT_OK with
 * the switch state under "isFromSiteSettings" and finishes. The caller reads this value in its
 * activity-result callback.
 */
package com.mirorex.mobileapp.wayfinding;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.mirorex.mobileapp.R;

public class ConfigurationActivity extends Activity {
    private Switch fromSiteSetting;
    private boolean isChecked = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_configuration);


        // The launching intent must carry extras; without them, getExtras returns null and this
        // line throws.
        boolean isFromSiteSetting = getIntent().getExtras().getBoolean("ISFROMSITESETTING");

        fromSiteSetting = (Switch) findViewById(R.id.from_site_settings_switch);
        fromSiteSetting.setChecked(isFromSiteSetting);


        fromSiteSetting.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                isChecked = b;
            }
        });

    }

    @Override
    public void onBackPressed() {

        Intent data = new Intent();
        // The result is read straight from the switch, not from the isChecked field.
        data.putExtra("isFromSiteSettings", fromSiteSetting.isChecked());
        setResult(Activity.RESULT_OK, data);
        finish();
    }
}

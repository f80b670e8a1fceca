/*
 * Requests a set of runtime permissions for an activity, first showing a custom explanation dialog
 * when the system wants a rationale for any of them. Nothing happens below API 23 or when the
 * array is empty. In the dialog, only the settings button goes on to request the permissions; the
 * close icon and "not now" just dismiss it. Any grant result reaches the activity's
 * onRequestPermissionsResult under the given requestCode.
 */
package com.mirorex.mobileapp.utils

import android.app.Activity
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.mirorex.mobileapp.R
import kotlin.jvm.JvmStatic

object RuntimePermissionUtils {
    @JvmStatic
    fun requestLocationPermissions(activity: Activity, permissions: Array<String>, requestCode: Int) {
        var shouldShowDialog = false
        // Both permission calls on Activity exist only from API 23, so older devices return
        // without doing anything.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (permissions.isNotEmpty()) {

                // One permission needing a rationale is enough to show the dialog for the whole
                // array, so the loop stops at the first hit.
                for (permission in permissions) {
                    if (activity.shouldShowRequestPermissionRationale(permission)) {
                        shouldShowDialog = true
                        break
                    }
                }

                // Explain the request first when the system asks for a rationale
                if (shouldShowDialog) {
                    val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
                    val layoutInflater: LayoutInflater = LayoutInflater.from(activity)
                    val dialogLayout: View = layoutInflater.inflate(R.layout.background_permission_dialog, null)
                    builder.setView(dialogLayout)
                    val mDialog: AlertDialog = builder.create()
                    mDialog.window?.setBackgroundDrawableResource(R.drawable.alert_frame)
                    // Outside taps are ignored, so the user must choose one of the three controls
                    // or press back.
                    mDialog.setCanceledOnTouchOutside(false)
                    val locationAlertSettingBtn: TextView = dialogLayout.findViewById(R.id.location_alert_setting_btn)
                    val locationAlertNotNowBtn: TextView = dialogLayout.findViewById(R.id.location_alert_not_now_btn)
                    val alertCloseImg: ImageView = dialogLayout.findViewById(R.id.alert_close_img)

                    alertCloseImg.setOnClickListener {
                        mDialog.dismiss()
                    }

                    locationAlertSettingBtn.setOnClickListener {
                        mDialog.dismiss()
                        // The full original array and requestCode are reused, so the result
                        // handler sees the same request as the direct path.
                        activity.requestPermissions(permissions, requestCode)
                    }

                    locationAlertNotNowBtn.setOnClickListener {
                        mDialog.dismiss()
                    }
                    mDialog.show()
                } else {
                    // This path runs on a first request or after "don't ask again", when the
                    // system gives no rationale.
                    activity.requestPermissions(permissions, requestCode)
                }
            }
        }
    }
}

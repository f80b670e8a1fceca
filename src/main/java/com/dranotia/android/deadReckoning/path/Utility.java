/*
 * Static helpers for checking strings, where the literal "null" counts as empty, and for network
 * state, view text, the soft keyboard, screen size, email checks, planar distance and dp/px
 * conversion. Most methods stand alone. isValidEmail relies on isEmptyString, and both dp
 * conversions share getPixelScaleFactor.
 */
package com.dranotia.android.deadReckoning.path;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.Display;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

public class Utility {
    /**
     * Null, "" and "null" in any case count as empty; returnNull picks whether such input becomes
     * null or "". For example, ("NULL", false) gives "" and ("x", true) gives "x".
     */
    public static String emptyOrNullString(String val, boolean returnNull) {
        if (TextUtils.isEmpty(val) || val.equalsIgnoreCase("null")) {
            if (returnNull)
                return null;
            else
                return "";
        } else {
            return val;
        }
    }

    public static String emptyOrNullString(String val) {
        return emptyOrNullString(val, false);
    }

    public static boolean isEmptyString(String str) {
        // TextUtils.isEmpty checks only length, so a string of spaces is not empty here.
        if (TextUtils.isEmpty(str) || str.equalsIgnoreCase("null"))
            return true;
        return false;
    }

    /**
     * Returns false when the context is null, no ConnectivityManager is returned, there is no
     * active network, or that network is neither connected nor connecting.
     */
    public static boolean isNetworkAvailable(final Context context) {
        if (context != null) {
            final ConnectivityManager conn = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (conn != null) {
                NetworkInfo activeNetwork = conn.getActiveNetworkInfo();
                if (activeNetwork != null
                        && activeNetwork.isConnectedOrConnecting()) {
                    return true;
                }
            }
        }
        return false;
    }

    public static String getText(TextView view) {
        return getText(view, true);
    }

    public static String getText(EditText view) {
        // EditText extends TextView, so this resolves to the TextView overload with trimming on.
        return getText(view, true);
    }

    public static String getText(TextView view, boolean trim) {
        String val = view.getText().toString();
        if (trim)
            return val.trim();
        return val;
    }

    public static boolean isEmpty(Object object) {
        // Only a null test; PathHelper pairs it with a length check to reject empty arrays.
        return object == null;
    }


    public static void hideSoftKeyboard(Activity mActivity) {
        // Does nothing when no view has focus; otherwise hides the keyboard using the focused
        // view's window token.
        if (mActivity.getCurrentFocus() != null) {
            ((InputMethodManager) mActivity
                    .getSystemService(Activity.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(mActivity.getCurrentFocus()
                            .getWindowToken(), 0);
        }
    }

    public static void hideSoftKeyboard(Activity mActivity, EditText editText) {
        // Still requires some focused view, but hides using editText's window token instead.
        if (mActivity.getCurrentFocus() != null) {
            ((InputMethodManager) mActivity
                    .getSystemService(Activity.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(editText
                            .getWindowToken(), 0);
        }
    }

    public static void hideSoftKeyboard(Dialog aDialog) {
        if (aDialog.getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) aDialog.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(aDialog.getCurrentFocus()
                    .getWindowToken(), 0);
        }
    }

    public static void showSoftKeyboard(View view, Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Focus is requested first because the input method is shown for the view that holds
        // focus.
        view.requestFocus();
        imm.showSoftInput(view, 0);
    }

    public static int[] getWindowHeightWidth(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        // Order is width then height, despite the method name.
        return new int[]{display.getWidth(), display.getHeight()};
    }

    public static final boolean isValidEmail(CharSequence target) {
        // Null, "" and "null" are rejected before the regex, and the whole sequence must match the
        // pattern.
        if (target == null || isEmptyString(target.toString())) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target)
                    .matches();
        }
    }

    public static double distanceBetweenTwoPoints(double x, double y, double x1, double y1) {
        // Euclidean distance via the Pythagorean theorem
        double a = Math.abs(x - x1);
        double b = Math.abs(y - y1);
        // Squaring makes the abs calls above harmless; for example (0,0) to (3,4) gives sqrt(9+16)
        // = 5.
        return Math.sqrt((a * a) + (b * b));
    }

    public static int dpToPx(Context context, final int dp) {
        // Multiplies by xdpi/160 and rounds; with xdpi 320 the factor is 2, so 10 dp gives 20 px.
        return Math.round(dp * getPixelScaleFactor(context));
    }

    public static int pxToDp(Context context, final int px) {
        // Divides and rounds half up, so at factor 2 a value of 25 px gives 12.5, which becomes 13
        // dp.
        return Math.round(px / getPixelScaleFactor(context));
    }

    private static float getPixelScaleFactor(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // DENSITY_DEFAULT is 160, so the factor is the display's horizontal dots per inch divided
        // by 160.
        return (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT);
    }
}

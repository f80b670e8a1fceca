/*
 * Builds a cancellable AlertDialog whose message, title and two buttons come from string resource
 * ids that newInstance stores in the fragment arguments. Click listeners are held in fields and
 * attached when onCreateDialog runs, so setOnPositiveClick and setOnNegativeClick take effect only
 * if called before the dialog is created. They are not part of the arguments, so a fragment
 * recreated by the framework starts with null listeners.
 */
package com.dorvofen.location_core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class PwLocationServiceDialogFragment extends DialogFragment {

    private static final String TAG =  PwLocationServiceDialogFragment.class.getSimpleName();

    private static final String ARG_MESSAGE = "message";
    private static final String ARG_TITLE = "title";
    private static final String ARG_NEGATIVE_BUTTON = "negativeButton";
    private static final String ARG_POSITIVE_BUTTON = "positiveButton";

    private DialogInterface.OnClickListener mOnPositiveClick = null;
    private DialogInterface.OnClickListener mOnNegativeClick = null;

    /**
     * All four ids are always stored, so the MIN_VALUE checks in onCreateDialog only skip a part
     * when a caller passes Integer.MIN_VALUE itself.
     */
    public static PwLocationServiceDialogFragment newInstance(int messageStringId, int titleStringId, int positiveButtonStringId, int negativeButtonStringId) {

        Bundle args = new Bundle();
        args.putInt(ARG_MESSAGE, messageStringId);
        args.putInt(ARG_TITLE, titleStringId);
        args.putInt(ARG_POSITIVE_BUTTON, positiveButtonStringId);
        args.putInt(ARG_NEGATIVE_BUTTON, negativeButtonStringId);
        PwLocationServiceDialogFragment fragment = new PwLocationServiceDialogFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setCancelable(true);

        // Integer.MIN_VALUE marks a missing id; each part of the dialog is set only when its id
        // differs from that marker.
        int messageResId = getArguments().getInt(ARG_MESSAGE, Integer.MIN_VALUE);
        if (messageResId != Integer.MIN_VALUE) {
            builder.setMessage(messageResId);
        }

        int titleResid = getArguments().getInt(ARG_TITLE, Integer.MIN_VALUE);
        if (titleResid != Integer.MIN_VALUE) {
            builder.setTitle(titleResid);
        }

        int positiveButtonResid = getArguments().getInt(ARG_POSITIVE_BUTTON, Integer.MIN_VALUE);
        if (positiveButtonResid != Integer.MIN_VALUE) {
            builder.setPositiveButton(positiveButtonResid, mOnPositiveClick);
        }

        int negativeButtonResid = getArguments().getInt(ARG_NEGATIVE_BUTTON, Integer.MIN_VALUE);
        if (negativeButtonResid != Integer.MIN_VALUE) {
            builder.setNegativeButton(negativeButtonResid, mOnNegativeClick);
        }

        setCancelable(true);
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Back still dismisses the dialog since it is cancellable, while touches outside it are
        // ignored.
        getDialog().setCanceledOnTouchOutside(false);
    }

    public void setOnPositiveClick(DialogInterface.OnClickListener onPositiveClick) {
        mOnPositiveClick = onPositiveClick;
    }

    public void setOnNegativeClick(DialogInterface.OnClickListener onNegativeClick) {
        mOnNegativeClick = onNegativeClick;
    }
}

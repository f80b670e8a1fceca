/*
 * Adds one switch, allowUserDragging, that gates the three routes by which user input reaches
 * BottomSheetBehavior: touch interception, touch handling and nested scrolling. While the switch
 * is off, each override returns false without calling the base class, so the coordinator layout
 * passes the event on. While it is on, every call goes to the base unchanged.
 */
package com.mirorex.mobileapp.wayfinding;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/**
 * Bottom sheet behaviour (the layout_behavior of the screen's bottom sheets) whose drag by the user
 * can be switched off; the sheet's state can still be set from code.
 */
public class LockBottomSheetBehaviour<V extends View> extends BottomSheetBehavior<V> {

    /**
     * Starts true, so the sheet drags normally until setAllowUserDragging(false) is called.
     */
    private boolean allowUserDragging = true;

    public LockBottomSheetBehaviour(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAllowUserDragging(boolean allowUserDragging) {
        this.allowUserDragging = allowUserDragging;
    }

    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        if (!allowUserDragging) {
            return false;
        }
        return super.onInterceptTouchEvent(parent, child, event);
    }

    @Override
    public boolean onTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        if (!allowUserDragging) {
            return false;
        }
        return super.onTouchEvent(parent, child, event);
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, V child, View directTargetChild,
                                       View target, int axes, int type) {
        // Declining the nested scroll stops content that scrolls inside the sheet from dragging
        // the sheet as well.
        if (!allowUserDragging) {
            return false;
        }
        return super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, axes, type);
    }
}

package com.viewpagerindicator;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose paging by swipe follows setEnabled: while disabled it neither intercepts nor
 * handles touches, so the pages stay put and the touches go to the page's own views. Paging from
 * code (setCurrentItem) still works.
 */
public class SensitiveViewPager extends ViewPager {

    public SensitiveViewPager(Context context) {
        super(context);
    }

    public SensitiveViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return isEnabled() && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return isEnabled() && super.onTouchEvent(ev);
    }
}

/*
 * A ViewPager that catches two exception types thrown by the superclass's touch interception and
 * reports them as not intercepted.
 */
package com.telbetro.yinongbao.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class HackyViewPager extends ViewPager {

    public HackyViewPager(Context context) {
        super(context);
    }

    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 拦截触摸事件时吞掉父类抛出的异常，避免崩溃
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // Returning false passes the event on to the child views, so that touch is not taken
            // as a page swipe.
            return false;

        } catch (ArrayIndexOutOfBoundsException e) {
            return false;
        }
    }
}

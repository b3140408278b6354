/*
 * Blocks finger paging in a ViewPager until setSwipeEnabled is called, after which both touch
 * hooks defer to ViewPager unchanged.
 */
package ru.selrenia.s201.pilot;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/** ViewPager whose pages do not follow the finger until swiping is switched on. */
public class ViewPagerNoSwipe extends ViewPager {

    /**
     * Only ever set to true, so once enabled, swiping stays on.
     */
    private boolean swipeEnabled = false;

    public ViewPagerNoSwipe(Context context) {
        super(context);
    }

    public ViewPagerNoSwipe(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void setSwipeEnabled() {
        swipeEnabled = true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While false, ViewPager never sees the event, so child views keep their touches.
        return swipeEnabled && super.onInterceptTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return swipeEnabled && super.onTouchEvent(ev);
    }
}

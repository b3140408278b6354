/*
 * Relative layout that infers soft keyboard visibility from height changes during measuring and
 * notifies every registered listener. Each onMeasure compares the height the parent now offers
 * with the height from the last layout. A shrink is reported as the keyboard showing and growth as
 * it hiding.
 */
package ru.selrenia.s201.pilot;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class GetAddressRelativeLayout extends RelativeLayout {
    /**
     * Created in each constructor, so onMeasure can iterate it without a null check.
     * setKeyboardStateListener appends to it: earlier listeners stay, and the same listener can be
     * added twice.
     */
    List<KeyboardStateListener> listeners;

//==================================================================================================
// <editor-fold defaultstate="collapsed" desc=" Init ">
//==================================================================================================
    public GetAddressRelativeLayout(Context context) {
        super(context);
        listeners = new ArrayList<>();
    }

    public GetAddressRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        listeners = new ArrayList<>();
    }

    public GetAddressRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        listeners = new ArrayList<>();
    }

// </editor-fold>

//==================================================================================================
// <editor-fold defaultstate="collapsed" desc=" Overridden methods ">
//==================================================================================================
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Read before super.onMeasure so that getHeight still reports the size from the previous
        // layout pass. For example, 1800 px laid out and 1000 px offered gives true, while 1000
        // then 1800 gives false. Before the first layout getHeight is 0, so a nonzero offered
        // height reports false.
        int proposedSize = MeasureSpec.getSize(heightMeasureSpec);
        int actualSize = this.getHeight();

        if (proposedSize != actualSize) {
            // The view shrinking in height means the soft keyboard appeared
            boolean keyboardVisible = actualSize > proposedSize;
            if (listeners.size() > 0)
                for (KeyboardStateListener listener : listeners)
                    listener.onKeyboardVisibilityChange(keyboardVisible);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

// </editor-fold>

//==================================================================================================
// <editor-fold defaultstate="collapsed" desc=" Public methods ">
//==================================================================================================
    public void setKeyboardStateListener(KeyboardStateListener l) { listeners.add(l); }

// </editor-fold>

//==================================================================================================
// <editor-fold defaultstate="collapsed" desc=" Interfaces ">
//==================================================================================================
    public interface KeyboardStateListener {
        /**
         * Called from onMeasure during layout, so it can fire more than once for one change if
         * measuring repeats before the next layout.
         */
        void onKeyboardVisibilityChange(boolean keyboardVisible);
    }

// </editor-fold>
}

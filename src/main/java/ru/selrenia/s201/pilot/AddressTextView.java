/*
 * Displays one route point backed by an Address. getText computes the shown string from mode,
 * title, coordinates, entrance and pos, and each setter stores its value and then calls setText so
 * that string is recomputed. setCheckResult and setTextColor choose the background and the grey or
 * black text from the check status. onTouchEvent turns a still tap into click() and a rightward
 * drag into a slide of the animated view, firing fling() past half the width for every registered
 * TouchGesture.
 */
package ru.selrenia.s201.pilot;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AddressTextView extends AppCompatTextView {

    public interface TouchGesture {
        void click();
        void fling();
    }

    /**
     * 0 marks the first (from) point and any other value a later (to) point. It picks the
     * empty-title hint and decides whether the error state applies.
     */
    private int pos = 0;
    private String entrance = "";
    private Address address = new Address("", 0f, 0f, Address.CheckAddressResultCode.unknown, Address.Mode.address);
    private int width = 0;
    /**
     * 0 means arbitrary addresses are not allowed, so an error status on the first point turns
     * grey and shows the wrong-address title.
     */
    public int allow_arbitrary_addresses = 0;
    private View animatedObj = null;

    List<TouchGesture> listeners = new ArrayList<>();
    private boolean isDown = false;
    private float posX = 0f;
    private float posY = 0f;
    private boolean isMoved = false;

    public AddressTextView(Context context) {
        super(context);
    }

    public AddressTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AddressTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public int getPos() {
        return pos;
    }

    public void setPos(int pos) {
        this.pos = pos;
        setTextColor();
        setText(getText(), BufferType.NORMAL);
    }

    public String getEntrance() {
        return entrance;
    }

    public void setEntrance(String entrance) {
        this.entrance = entrance;
        setText(getText(), BufferType.NORMAL);
    }

    public String getAddress() {
        return address.title;
    }

    public void setAddress(String address) {
        this.address.title = address;
        setTextColor();
        setText(getText(), BufferType.NORMAL);
    }

    public float getLat() {
        return address.lat;
    }

    public void setLat(float lat) {
        this.address.lat = lat;
        setText(getText(), BufferType.NORMAL);
    }

    public float getLon() {
        return address.lon;
    }

    public void setLon(float lon) {
        this.address.lon = lon;
        setText(getText(), BufferType.NORMAL);
    }

    public void setCheckResult(Address.CheckAddressResultCode resultType) {
        address.checkStatus = resultType;
        // error gets the error background only while arbitrary addresses are disallowed; otherwise
        // it looks the same as unknown.
        switch (resultType) {
            case error:
                if (allow_arbitrary_addresses == 0) {
                    setBackgroundResource(R.drawable.tv_background_error);
                } else {
                    setBackgroundResource(R.drawable.tv_background);
                }
                break;
            case inaccurate:
                setBackgroundResource(R.drawable.tv_background_warning);
                break;
            case ok:
                setBackgroundResource(R.drawable.tv_background_ok);
                break;
            case unknown:
            case places:
                setBackgroundResource(R.drawable.tv_background);
                break;
        }
        setTextColor();
        invalidate();
    }

    public Address.Mode getMode() {
        return address.mode;
    }

    public void setMode(Address.Mode mode) {
        address.mode = mode;
        setTextColor();
        setText(getText(), BufferType.NORMAL);
    }

    public Address.CheckAddressResultCode getResultCode() {
        return address.checkStatus;
    }

    private void setTextColor() {
        // Grey when an address-mode title is empty (the hint is shown), or when the first point
        // failed the check with arbitrary addresses disallowed; black otherwise.
        if ((address.mode == Address.Mode.address && address.title.equals(""))
                || (pos == 0 && allow_arbitrary_addresses == 0 && address.checkStatus == Address.CheckAddressResultCode.error )) {
            setTextColor(Color.GRAY);
        } else {
            setTextColor(Color.BLACK);
        }
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // The passed text is ignored, and the view always shows getText(), so callers refresh it
        // with setText(getText(), ...).
        super.setText(getText(), type);
        invalidate();
    }

    @Override
    public CharSequence getText() {
        // TextView's constructor calls setText before this class's field initialisers run, so
        // address can still be null here.
        if (address == null)
            return null;

        // Coordinates mode with no title shows the position after a prefix, to five decimals,
        // using the default locale's separator: lat 55.75 becomes 55.75000.
        if (address.mode == Address.Mode.coordinates && address.title.equals("")) {
            return String.format(Locale.getDefault(), "\uD83C\uDF10 %.5f, %.5f", address.lat, address.lon);
        } else {
            if (address.title.equals("")) {
                if (pos == 0)
                    return getContext().getString(R.string.c_ma_from_default);
                else
                    return getContext().getString(R.string.c_ma_to_default);
            } else {
                if (pos == 0 && allow_arbitrary_addresses == 0 && address.checkStatus == Address.CheckAddressResultCode.error)
                    return getContext().getString(R.string.c_ma_wrong_from_dialog_title);

                StringBuilder str = new StringBuilder(address.title);
                // An entrance is appended after a slash, so title "Main St 5" with entrance "2"
                // shows "Main St 5 / 2".
                if (!getEntrance().equals("")) {
                    str.append(" / ");
                    str.append(getEntrance());
                }

                return str.toString();
            }
        }
    }

    public void setAnimatedView(View anim) {
        animatedObj = anim;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The swipe code uses half of this measured width as the fling distance.
        width = getMeasuredWidth();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                // Drag tracking starts only when an animated view is set, so without one a touch
                // can still click but never fling.
                if (animatedObj != null) {
                    isDown = true;
                    posX = event.getRawX();
                    posY = event.getRawY();
                }
                isMoved = false;
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (animatedObj != null) {
                    // Snap the animated view back. Its alpha is restored only if no fling ended
                    // the drag.
                    animatedObj.setTranslationX(0);
                    if (isDown)
                        animatedObj.setAlpha(1f);
                }
                // A touch that never moved more than 10 px on either axis counts as a click, on UP
                // and on CANCEL alike.
                if (!isMoved && listeners.size() > 0) {
                    for (TouchGesture listener: listeners)
                        listener.click();
                }
                isDown = false;
                isMoved = false;
                return super.onTouchEvent(event);
            case MotionEvent.ACTION_MOVE:
                float mX = event.getRawX() - posX;
                float mY = event.getRawY() - posY;
                if (isDown) {
                    // A rightward drag of at least half the width fires fling once. Clearing
                    // isDown stops further fling and slide updates for the rest of this gesture.
                    if (mX >= (width / 2f)) {
                        if (listeners.size() > 0) {
                            for (TouchGesture listener : listeners)
                                listener.fling();
                        }
                        isDown = false;
                    }
                    // Past 10 px the view follows the finger and fades linearly: with width 400, a
                    // 100 px drag gives alpha 1 - 100/200 = 0.5.
                    if (mX > 10f) {
                        animatedObj.setTranslationX(mX);
                        animatedObj.setAlpha(1f - (mX / (width / 2f)));
                    }
                }
                if (!isMoved && (Math.abs(mX) > 10f || Math.abs(mY) > 10f))
                    isMoved = true;
                return super.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

    public void setOnSwipedListener(TouchGesture listener) {
        listeners.add(listener);
    }

    public void clearAddress() {
        // Replaces the whole Address with an empty one in address mode with unknown status, then
        // resets entrance, background and colour before the hint is redrawn.
        address = new Address("", 0f, 0f, Address.CheckAddressResultCode.unknown, Address.Mode.address);
        entrance = "";
        setBackgroundResource(R.drawable.tv_background);
        setTextColor();
        setText(getText(), BufferType.NORMAL);
    }
}

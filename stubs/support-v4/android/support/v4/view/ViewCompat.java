package android.support.v4.view;

import android.view.View;

/**
 * Stand-in for the two members of support-v4's ViewCompat that FABProgressCircle 1.01 calls
 * (support-v4 22.2.0 is not served). Hands on to the platform's View elevation.
 */
public class ViewCompat {

    public static float getElevation(View view) {
        return view.getElevation();
    }

    public static void setElevation(View view, float elevation) {
        view.setElevation(elevation);
    }
}

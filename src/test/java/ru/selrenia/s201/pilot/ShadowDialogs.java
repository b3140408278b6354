package ru.selrenia.s201.pilot;

import android.app.Dialog;

import org.robolectric.shadows.ShadowDialog;

/** Closes the dialogs a step left open, as the user would. */
class ShadowDialogs {
    static void dismissAll() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The list keeps dismissed dialogs too, so only showing ones close.
            if (dialog.isShowing()) dialog.dismiss();
        }
    }
}

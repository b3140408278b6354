/*
 * An autocomplete input that allows filtering at any length and can toggle an optional progress
 * bar. The show and hide calls do nothing until setLoadingIndicator has supplied a bar.
 */
package ru.selrenia.s201.pilot;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

public class AddressAutocompleteTextView extends AppCompatAutoCompleteTextView {

    public ProgressBar mLoadingIndicator;
    public int result = -1;

    public AddressAutocompleteTextView(Context context) {
        super(context);
    }

    public AddressAutocompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AddressAutocompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setLoadingIndicator(ProgressBar progressBar) {
        mLoadingIndicator = progressBar;
    }

    void showLoadingIndicator() {
        if (mLoadingIndicator != null) {
            mLoadingIndicator.setVisibility(VISIBLE);
        }
    }

    void hideLoadingIndicator() {
        if (mLoadingIndicator != null) {
            mLoadingIndicator.setVisibility(GONE);
        }
    }

    @Override
    public boolean enoughToFilter() {
        // Returning true lets filtering run at any text length, including empty text, instead of
        // waiting for the threshold number of characters.
        return true;
    }
}

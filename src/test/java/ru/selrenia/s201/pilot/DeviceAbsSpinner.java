package ru.selrenia.s201.pilot;

import android.widget.AbsSpinner;
import android.widget.SpinnerAdapter;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAdapterView;

/**
 * Host setting: Robolectric's own AbsSpinner shadow calls onItemSelected at once on every setSelection,
 * even for the item already selected, which a device never does. This empty shadow takes its place,
 * so the platform's code runs: the listener fires after layout, and only on a change.
 */
@Implements(AbsSpinner.class)
public class DeviceAbsSpinner extends ShadowAdapterView<SpinnerAdapter> {
}

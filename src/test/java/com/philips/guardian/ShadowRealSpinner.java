package com.philips.guardian;

import android.widget.AbsSpinner;
import android.widget.SpinnerAdapter;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAdapterView;

/**
 * Lets AbsSpinner run its own code: Robolectric's shadow reports a selection at once, even of an
 * empty adapter, where Android reports it after layout and only for an existing item.
 */
@Implements(AbsSpinner.class)
public class ShadowRealSpinner extends ShadowAdapterView<SpinnerAdapter> {
}

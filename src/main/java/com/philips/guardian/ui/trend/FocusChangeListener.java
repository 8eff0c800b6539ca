package com.philips.guardian.ui.trend;

/**
 * indicates if we're focused on vitals or on trend list
 */

public interface FocusChangeListener {
    /**
     * Called with true when the vitals view gains focus and false when the trend list does.
     */
    void onIsVitalsFocusChanged(boolean isVitalsFocused);
}

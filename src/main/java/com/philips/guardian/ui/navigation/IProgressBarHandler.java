package com.philips.guardian.ui.navigation;

/**
 * This is the interface for handling the progress bar when
 * executing tasks.
 */
public interface IProgressBarHandler {

    /**
     * Method to show the progress bar.
     */
    void showProgressBar();

    /**
     * Method to hide the progress bar.
     */
    void hideProgressBar();
}

package com.philips.guardian.patient;

/**
 * Reordering these constants changes their ordinal() and compareTo results.
 */
public enum VisicaState { // alert levels
	All,  // All enabled - ie. audio for all alerts
	NoVideoAudio, // regardless of selection, disable all video and audio on the display
	Nothing // No changes bc users preferences, disable all video and audio on display
}

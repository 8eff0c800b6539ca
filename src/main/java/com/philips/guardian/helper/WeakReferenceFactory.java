package com.philips.guardian.helper;

import android.app.Fragment;

import java.lang.ref.WeakReference;

public class WeakReferenceFactory {
	final WeakReference<Object> outerClassReference;

	public WeakReferenceFactory(Object outerClass) {
		this.outerClassReference = new WeakReference<Object>(outerClass);
	}

	/**
	 * Utility method to take a look at the contents of a WeakReference safely
	 * 
	 * @return null if either the outerClassReference is null, or a Fragment and
	 *         isDetached
	 */
	public Object getWeakReference() {
		if (this.outerClassReference.get() == null) {
			return null;
		} else if (this.outerClassReference.get() instanceof Fragment) {
			if (((Fragment) this.outerClassReference.get()).isDetached()) {
				return null;
			}
		} else if (this.outerClassReference.get() instanceof androidx.fragment.app.Fragment) {
			if (((androidx.fragment.app.Fragment) this.outerClassReference.get()).isDetached()) {
				return null;
			}
		}
		return this.outerClassReference.get();
	}
}

/*
 * Closes the given Closeable and ignores any IOException; a null argument throws
 * NullPointerException.
 */
package com.philips.guardian.helper;

import java.io.Closeable;
import java.io.IOException;

public class StreamUtils {
	
	
	public static void closeQuietly(Closeable closeable) {
		
		try {
			closeable.close();
		} catch (IOException e) {
			// ignored
		}
	}
}

package com.ralbefen.common.io;

import java.io.Closeable;
import java.io.IOException;

/**
 * Stream helpers shared by the converters.
 */
public class IOUtil {
	/**
	 * Closes the stream, ignoring null and any IOException.
	 */
	public static void closeQuietly(Closeable closeable) {
		if (closeable == null) return;
		try {
			closeable.close();
		} catch (IOException e) {
			// ignored: the stream is being discarded
		}
	}
}

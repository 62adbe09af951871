package at.draverel.toolkit;

import java.io.Closeable;
import java.io.IOException;

public class StreamUtils {

	/**
	 * Closes the given stream, reader or writer; null is ignored and so is a failure to close.
	 */
	public static void close(Closeable closeable) {
		if(closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch(IOException exc) {
			// nothing left to do with a stream that cannot be closed
		}
	}
}

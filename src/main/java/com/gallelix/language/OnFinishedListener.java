/*
 * Receives a download's outcome as one boolean, with no error detail.
 */
package com.gallelix.language;

/**
 * Told when a FileDownloadTask has finished.
 */
public interface OnFinishedListener {
	void onFinished( boolean result );
}

/*
 * Implementations get one boolean and no detail about the error.
 */
package com.gallelix.language;

/**
 * Told when a FileExtractTask has finished; result is false when the extraction failed.
 */
public interface OnExtractedListener {
	void onExtracted( boolean result );
}

/*
 * onComplete carries no outcome, so implementations re-read the language's status.
 */
package com.gallelix.language;

/**
 * Called by Language when an install or a removal has ended.
 */
public interface InstallCallback {
	void onComplete();
}

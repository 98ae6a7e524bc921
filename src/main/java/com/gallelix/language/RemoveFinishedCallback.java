/*
 * Unlike InstallFinishedCallback, only refreshes the summary and leaves the pendingDownloads count
 * untouched.
 */
package com.gallelix.language;

/**
 * Shows the new status of a removed language.
 */
public class RemoveFinishedCallback implements InstallCallback {
	
	private LanguagePreference preference;
	
	public RemoveFinishedCallback( LanguagePreference preference ) {
		this.preference = preference;
	}

	@Override
	public void onComplete() {
		preference.refreshSummary();
	}
}

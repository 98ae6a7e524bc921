/*
 * Decrements the static LanguageSettingsActivity.pendingDownloads, then refreshes the summary; one
 * call per started download brings the count back to zero, as the tests check.
 */
package com.gallelix.language;

/**
 * Ends a pending download and shows the new status of the language.
 */
public class InstallFinishedCallback implements InstallCallback {
	
	private LanguagePreference preference;
	
	public InstallFinishedCallback( LanguagePreference preference ) {
		this.preference = preference;
	}

	@Override
	public void onComplete() {
		LanguageSettingsActivity.pendingDownloads--;
		preference.refreshSummary();
	}
}

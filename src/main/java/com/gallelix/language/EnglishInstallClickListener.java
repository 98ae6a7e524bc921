/*
 * Dialog button handler that starts the English install through the activity's englishPreference;
 * onClick itself does not dismiss the dialog.
 */
package com.gallelix.language;

import android.content.DialogInterface;

/**
 * Yes in the first-run dialog: installs English.
 */
public class EnglishInstallClickListener implements DialogInterface.OnClickListener {
	
	private LanguageSettingsActivity activity;
	
	public EnglishInstallClickListener( LanguageSettingsActivity activity ) {
		this.activity = activity;
	}

	@Override
	public void onClick( DialogInterface dialog, int which ) {
		activity.englishPreference.startInstall();
	}
}

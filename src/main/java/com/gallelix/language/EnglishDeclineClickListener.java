/*
 * Dialog button handler whose click only dismisses its own dialog; the activity passed to the
 * constructor is not kept, so the screen stays as it was.
 */
package com.gallelix.language;

import android.content.DialogInterface;

/**
 * No in the first-run dialog: closes it and leaves the language list open.
 */
public class EnglishDeclineClickListener implements DialogInterface.OnClickListener {
	
	public EnglishDeclineClickListener( LanguageSettingsActivity activity ) {
		// The list stays as it is, so nothing of the activity is needed.
	}

	@Override
	public void onClick( DialogInterface dialog, int which ) {
		dialog.dismiss();
	}
}

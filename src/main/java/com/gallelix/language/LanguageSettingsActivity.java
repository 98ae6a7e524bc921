/*
 * The settings screen that lists every language code as a LanguagePreference. pendingDownloads is
 * a static counter shared with LanguagePreference, and both back and the home button are refused
 * with a toast while it is above zero. On creation, if no language is installed yet, a dialog
 * offers the English install through EnglishInstallClickListener and EnglishDeclineClickListener.
 */
package com.gallelix.language;

import android.app.AlertDialog;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.MenuItem;
import android.widget.Toast;

import com.gallelix.ocr.StringIds;

/**
 * Settings screen for managing languages.
 *
 */
public class LanguageSettingsActivity extends PreferenceActivity {

	/**
	 * Static, so it outlives this activity instance and counts installs across every preference.
	 */
	public static int pendingDownloads = 0;
	LanguagePreference englishPreference;
	
	/**
	 * Blocks the back button while downloads are pending.
	 */
	@Override
	public void onBackPressed () {
		// Uses <= rather than == so a count that drops below zero still lets the user leave.
		if ( pendingDownloads <= 0 ) {
			super.onBackPressed();
		} else {
			Toast.makeText( this, getString(StringIds.mt_back_button_disabled), Toast.LENGTH_SHORT ).show();
		}
	}
	
	/**
	 * Builds the list of language preferences.
	 */
	@Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        
        PreferenceScreen preferenceScreen = getPreferenceManager().createPreferenceScreen( this );
        setPreferenceScreen( preferenceScreen );
        
        boolean hasInstalledLanguage = false;
		
		// Add languages to the options list
		for ( String code : LanguageManager.codes ) {
			// Each LanguagePreference constructor calls refreshInstalled, so building the list
			// also rewrites every code's stored status.
			Language language = LanguageManager.createLanguage( this, code );
			LanguagePreference preference = new LanguagePreference( this, null, language );
			preferenceScreen.addPreference( preference );
			if ( code == "eng" ) {
				englishPreference = preference;
			}
			if ( preference.isInstalled() ) {
				hasInstalledLanguage = true;
			}
		}
		
		// No language is installed yet, so offer to install English.
		if ( !hasInstalledLanguage ) {
			AlertDialog.Builder builder = new AlertDialog.Builder( this );
			builder.setMessage( getString(StringIds.dlg_english_installation))
			       .setTitle( getString(StringIds.dlg_english_installation_title));
			builder.setPositiveButton( getString(android.R.string.yes), new EnglishInstallClickListener(this) );
			builder.setNegativeButton( getString(android.R.string.no), new EnglishDeclineClickListener(this) );
			// Cancelable, so the dialog can be dismissed without choosing either button.
			builder.setCancelable( true );
			builder.create().show();
		}
	}

	/**
	 * Override for the menu option selection event.
	 */
	@Override
	public boolean onOptionsItemSelected ( MenuItem item ) {
		boolean result = true;
		
		switch ( item.getItemId() ) {
		case android.R.id.home:
			// Follows the same rule as onBackPressed.
			if ( pendingDownloads <= 0 ) {
				finish();
			} else {
				Toast.makeText( this, getString(StringIds.mt_back_button_disabled), Toast.LENGTH_SHORT ).show();
			}
			break;
		default:
			result = super.onOptionsItemSelected( item );
		}
		
		return result;
	}
	
}

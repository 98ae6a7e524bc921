/*
 * A settings row for one Language, titled with its name and size and summarised by its coloured
 * status. Confirming the dialog installs a missing language or removes an installed one, passing
 * callbacks built around this preference. Clicks are ignored while an install runs.
 */
package com.gallelix.language;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

/**
 * Preference entry for a single language.
 * Its dialog installs or removes the language.
 */
public class LanguagePreference extends DialogPreference {
	
	private Language language;
	
	public LanguagePreference( Context context, AttributeSet attrs, Language language ) {
		super( context, attrs );
		
		this.language = language;
		
		this.setTitle( language.getDisplayName() );
		
		this.refreshSummary();
	}
	
	/**
	 * Refresh the installed status, the summary and the dialog message.
	 */
	final void refreshSummary() {
		// Must run first so the summary and dialog message reflect the file currently on disk.
		language.refreshInstalled();
		
		this.setSummary( language.getStatusText() );
		
		this.setDialogMessage( language.getDialogMessage() );
	}
	
	/**
	 * Method to start installing the language.
	 * The installation is counted as a pending download.
	 */
	void startInstall() {	
		// Raises the shared counter that LanguageSettingsActivity checks before allowing back
		// navigation.
		LanguageSettingsActivity.pendingDownloads++;
		// Set before install, because install can finish synchronously, e.g. with no network, and
		// reset it to false.
		language.installing = true;
    	language.install( new InstallFinishedCallback( this ) );
    	// Read after install returns, so an immediate failure already shows as not installed.
    	this.setSummary( language.getStatusText() );
	}
	
	boolean isInstalled() {
		return language.installed;
	}
	
	/**
	 * Ignore clicks while the language is being installed.
	 */
	@Override
	public void onClick() {
		if ( !language.installing ) {
			super.onClick();
		}
	}
	
	/**
	 * Installs or removes the language when the dialog is confirmed.
	 * @param result	Dialog OK or Cancel.
	 */
	@Override
	protected void onDialogClosed ( boolean result ) {
		super.onDialogClosed( result );

		// result is true only for the positive button.
		if ( result ) {

			// Check if language is installed
			if ( !language.installed ) {
				startInstall();
			} else {
				// Uninstall
				language.remove( new RemoveFinishedCallback( this ) );
			}
		}	
	}
	
}

/*
 * Holds one language's install state and drives its install and removal. For English, install
 * extracts bundled data. Other languages need a network connection and are downloaded by
 * FileDownloadTask into installDir. This object is that task's OnFinishedListener, and for archive
 * languages it also starts FileExtractTask and receives onExtracted. Every path that ends clears
 * installing and calls the InstallCallback stored by install, so install must run before either
 * listener method fires. installed changes only in refreshInstalled, which checks for the code's
 * traineddata file.
 */
package com.gallelix.language;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.widget.Toast;

import com.gallelix.ocr.StringIds;

import java.io.File;

/**
 * Class for downloading and installing a language.
 */
public class Language implements OnFinishedListener, OnExtractedListener {
	private Context context;
	private InstallCallback listener;
	private String name;
	private String sizeLabel;
	String code;
	    
	private String downloadUrl;
	/**
	 * Data directory from LanguageManager; it is empty when external storage is unavailable.
	 */
	private String dataDir;
	/**
	 * Where downloads are written and archives extracted; see resolveDir.
	 */
	private String installDir;
	public boolean installed;
	public boolean installing;
	
	// Default values in case of emergency
	{
		name = "Unknown";
		sizeLabel = "? MB";
		// Both flags start false until refreshInstalled or the install flow changes them.
		installed = false;
		installing = false;
	}
	
	/**
	 * Helper method to resolve the directory to install Tesseract.
	 * Archives contain the tessdata path, so their target is two levels up.
	 */
	private String resolveDir( String installDir ) {
		String instDir;
		// Alt languages are single traineddata files written straight into the data directory, so
		// the path is used unchanged.
		if ( LanguageManager.altLanguages.contains( code ) ) {
			instDir = installDir;
		} else {
			// Strips the last two path segments, e.g. "/s/app/tesseract-ocr/tessdata" gives
			// "/s/app". The input needs at least two separators, because a lastIndexOf of -1 would
			// make substring throw.
			instDir = installDir.substring( 0, installDir.lastIndexOf( File.separator ) );
			instDir = instDir.substring( 0, instDir.lastIndexOf( File.separator ) );
		}
		
		return instDir;
	}
    
    public Language( Context context, String name, String sizeLabel, String code ) {
    	this.context = context;
        this.name = name;
        this.sizeLabel = sizeLabel;
        this.code = code;
        dataDir = LanguageManager.getTessdataDir();
        // code must be assigned before this call, because resolveDir reads it.
        installDir = resolveDir( dataDir );
        
        // The template's %s is replaced by the code.
        downloadUrl = String.format( LanguageManager.getUrlForCode( code ), code );
    }
    
    /**
     * Method to start the extract async task
     * @param useBundledData
     */
    private void startExtractDownload( boolean useBundledData ) {
    	// Uses the same last URL segment that FileDownloadTask used as its file name in
    	// installDir, so the saved archive is the one extracted.
    	String archivePath = this.installDir + File.separator + downloadUrl.substring( downloadUrl.lastIndexOf( "/" ) + 1 );
    	FileExtractTask task = new FileExtractTask( context, archivePath, this, useBundledData );
		task.execute();
    }
    
    /**
     * Method to start the download async task
     */
    private void startDownload() {
    	FileDownloadTask task = new FileDownloadTask( context, downloadUrl, installDir, this );
		task.execute();
    }
    
    /**
     * Method to determine if Internet is available
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // With no active network the result is null, which counts as offline.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
    
    /**
     * Check if external storage is mounted
     * @return true if external storage is mounted, otherwise false.
     */
    private boolean isStorageMounted() {
		boolean extStorageAvailable = false;
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			extStorageAvailable = true;
		} else {
			Log.v("Language", "External storage is not mounted.");
		}

		return extStorageAvailable;
	}
    
    /**
     * Update installed status.
     */
    public void refreshInstalled() {
    	boolean isInstalled;
    	
    	if ( isStorageMounted() ) {
	        // Only the file's existence counts, e.g. code "fra" checks for "fra.traineddata" in
	        // dataDir.
	        File checkFile = new File( dataDir, String.format( "%s.traineddata", code) );
	        isInstalled = checkFile.exists();
    	} else {
    		isInstalled = false;
    	}
        
        this.installed = isInstalled;
        
        // Commit value to shared preferences
        SharedPreferences sharedPref = this.context.getSharedPreferences(
                "com.example.ocrlibrary.language.installed", Context.MODE_PRIVATE);
        
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean( code, isInstalled );
        // commit writes synchronously on the calling thread.
        editor.commit();
        
    }

    /**
     * Start the installation of the selected language.
     * English is extracted from bundled data, other languages are downloaded first.
     * @param cb
     */
	public void install( InstallCallback cb ) {
		listener = cb;
		// English skips the network check because its data is bundled.
		if ( code.equals( "eng" ) ) {
			startExtractDownload( true );
		} else if ( !isNetworkAvailable() ) {
			Log.v( "Language", "Internet connection not available when trying to install language." );
			Toast.makeText( context, context.getString( StringIds.mt_problem_access_internet ), Toast.LENGTH_SHORT ).show();
			// Ends the install at once; callers may already have set installing to true.
			installing = false;
			listener.onComplete();
		} else {
	    	startDownload();
		}
    }

	/**
	 * Implements method called after file has downloaded.
	 */
	@Override
	public void onFinished( boolean result ) {
		// Alt languages are complete once downloaded, and a failed download also ends here without
		// extraction.
		if ( result && !LanguageManager.altLanguages.contains( code ) ) {
			startExtractDownload( false );
		} else {
			installing = false;
			listener.onComplete();
		}
	}

	/**
	 * Returns the name of the language together with its file size.
	 */
	public String getDisplayName() {
		return String.format( "%s - %s", name, sizeLabel);
	}

	/**
	 * Method to remove a language from the application
	 * @param cb Event callback.
	 */
	public void remove( InstallCallback cb ) {
		// Files are chosen by LanguageFileFilter; the loop stops at the first file that cannot be
		// deleted and leaves the rest.
		for ( File file : new File( dataDir ).listFiles( new LanguageFileFilter( this ) ) ) {
			if ( !file.delete() ) {
				Log.v( "Language", "Can't remove " + file.getAbsolutePath() );
				Toast.makeText( context, String.format( context.getString( StringIds.mt_problem_delete_file ), file.getName() ), Toast.LENGTH_SHORT ).show();
				break;
			}
		}
		// Called even when a delete failed.
		cb.onComplete();
	}

	/**
	 * Implements method called after the extraction has finished.
	 */
	@Override
	public void onExtracted( boolean result ) {
		// Runs whether extraction succeeded or not; success shows only once refreshInstalled finds
		// the file.
		installing = false;
		listener.onComplete();		
	}

	/**
	 * Returns the colored installation status of the language.
	 */
	public Spannable getStatusText() {
		Spannable spannable;
		// installed is checked first, so a language that is both installed and installing shows as
		// installed.
		if ( installed ) {
			spannable = new SpannableString( context.getString( StringIds.lbl_installed ) );
			spannable.setSpan( new ForegroundColorSpan(0xFF00FF00), 0, spannable.length(), 0 );
		} else if ( installing ) {
			spannable = new SpannableString( context.getString( StringIds.lbl_installing ) );
			spannable.setSpan( new ForegroundColorSpan(0xFFFFFF00), 0, spannable.length(), 0 );
		} else {
			spannable = new SpannableString( context.getString( StringIds.lbl_not_installed ) );
			spannable.setSpan( new ForegroundColorSpan(0xFFFF0000), 0, spannable.length(), 0 );
		}
		return spannable;
	}
	
    
    public String getDialogMessage() {
    	// The same flag decides between remove and install in LanguagePreference.onDialogClosed.
    	if ( installed ) {
    		return String.format( context.getString( StringIds.dlg_remove_language ), this.name );
    	} else {
    		return String.format( context.getString( StringIds.dlg_install_language ), this.name );
    	}
    }
}

/*
 * Downloads one file from a URL into a directory on a background thread, behind a horizontal
 * progress dialog measured in kilobytes. The AsyncTask callbacks hand off to helpers. onPreExecute
 * sets up the dialog, doInBackground streams the response body to disk and publishes the running
 * kilobyte total, and onPostExecute dismisses the dialog, shows a toast if errorMessage was set
 * and passes the boolean result to the OnFinishedListener. errorMessage is the only state shared
 * between the background half and the UI half: it is written on failure and read afterwards.
 */
package com.gallelix.language;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.gallelix.ocr.StringIds;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.io.IOUtils;

/**
 * Async task to download language files from the Internet.
 */
public class FileDownloadTask extends AsyncTask<Void, Integer, Boolean> {
	
	public FileDownloadTask( Context context, String url, String destDir, OnFinishedListener callback ) {
		this.context = context;
		this.progressDialog = new ProgressDialog(context);
		this.url = url;
		this.destDir = destDir;
		// The file keeps the URL's last path segment, e.g. "a/b/x.tar.gz" gives "x.tar.gz"; with
		// no slash lastIndexOf is -1, so the whole URL becomes the name.
		this.fileName = url.substring( url.lastIndexOf( "/" ) + 1 );
		this.callback = callback;
	}
	
	private ProgressDialog progressDialog;
	private Context context;
	private String url;
	private String fileName;
	private String destDir;
	/**
	 * Stays empty on success; onDownloadFinished treats any non-empty value as a failure to
	 * report.
	 */
	private String errorMessage = "";
	private OnFinishedListener callback;
	
	/**
	 * Method to download file from the Internet.
	 * @return true if the file was downloaded, otherwise false.
	 */
	protected Boolean downloadFile( Void... params ) {
        int count;
        String fullPath = destDir + File.separator + fileName;
        InputStream input = null;
        OutputStream output = null;
        
        try {
            URL url = new URL( this.url );
            URLConnection urlConnection = url.openConnection();

            // this will be useful so that you can show a typical 0-100% progress bar            
            int lengthOfFile = urlConnection.getContentLength();
            
            // Replaces the maximum of 100 set in onPreExecute so the bar counts kilobytes; when no
            // length is known getContentLength returns -1, and -1/1024 is 0 in integer division.
            progressDialog.setMax(lengthOfFile/1024);           

            input = new BufferedInputStream( urlConnection.getInputStream() );
            output = new FileOutputStream(fullPath);

            // Reads in 1 KB chunks; read may return fewer bytes, so only count bytes are written
            // and added to total.
            byte data[] = new byte[1024];

            long total = 0;

            while ((count = input.read(data)) != -1) {
                total += count;
                
                // Progress is the running total in whole kilobytes, e.g. 3000 bytes read publishes
                // 2, matching the kilobyte maximum.
                publishProgress((int) ( total/1024 ) );  
                output.write(data, 0, count);
            }

            output.flush();
            output.close();
            input.close();
        } catch (Exception e) {
        	Log.e( "DownloadFileTask", "Error downloading file " + this.url, e );
        	IOUtils.closeQuietly( input );
        	IOUtils.closeQuietly( output );
        	// A partial file would pass for an installed language
        	if ( output != null ) {
        		// A non-null output means fullPath was already created, so only then is there a
        		// file to delete.
        		new File( fullPath ).delete();
        	}
        	// Set before returning false so onDownloadFinished can show it on the UI thread.
        	errorMessage = context.getString( StringIds.mt_problem_download_file );
        	return false;
        }
        return true;
    }
	
	protected void onDownloadFinished( Boolean result ) {
		// Dismiss the progress dialog
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Did we encounter an error?
    	if ( !errorMessage.isEmpty() ) {
    		Toast.makeText( context, errorMessage, Toast.LENGTH_SHORT ).show();
    	}
    	// Called on success and failure alike; the listener decides whether anything follows.
    	callback.onFinished( result );
	}
	
	protected void updateProgress( Integer... progress ) {
		super.onProgressUpdate(progress);
		// progress[0] is the kilobyte count published by downloadFile.
		progressDialog.setProgress( progress[0] );
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		return downloadFile( params );
	}
	
	@Override
    protected void onPostExecute(Boolean result) {
		onDownloadFinished( result );
    }
	
	@Override
    protected void onPreExecute() {
        progressDialog.setIndeterminate(false);
        progressDialog.setMessage( context.getString( StringIds.dlg_downloading ) );
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Placeholder maximum until downloadFile learns the content length.
        progressDialog.setMax(100);
        // Not cancelable, so the dialog stays until onDownloadFinished dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
	
	@Override
	protected void onProgressUpdate(Integer... progress) {
		updateProgress( progress );
	}

}

/*
 * Unpacks a gzipped tar archive into the directory that holds it, on a background thread behind a
 * spinner dialog. doInBackground runs extractArchive, which derives the target directory from
 * archivePath, calls untar and deletes the archive on success. Any failure sets errorMessage and
 * returns false. onPostExecute dismisses the dialog, shows a toast if errorMessage is set and
 * reports the result to the OnExtractedListener. With useBundledData the archive bytes come from a
 * raw resource, but the target directory is still derived from archivePath.
 */
package com.gallelix.language;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.gallelix.ocr.RawResourceIds;
import com.gallelix.ocr.StringIds;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.io.IOUtils;

/**
 * Async task to decompress and extract a language archive.
 */
public class FileExtractTask extends AsyncTask<Void, Void, Boolean> {
	
	public FileExtractTask( Context context, String archivePath, OnExtractedListener callback, boolean useBundledData ) {
		this.context = context;
		this.progressDialog = new ProgressDialog(context);
		this.archivePath = archivePath;
		this.callback = callback;
		this.useBundledData = useBundledData;
	}
	
	private ProgressDialog progressDialog;
	private Context context;
	private String archivePath;
	private String errorMessage = "";
	private OnExtractedListener callback;
	/**
	 * When true, untar ignores tarFile and reads the bundled raw resource instead.
	 */
	private boolean useBundledData;
	
	/**
	 * Extracts a gzipped tarball into the given directory. With bundled data
	 * the archive is read from the raw resources instead of the file.
	 * @param tarFile archive to extract
	 * @param dest target directory
	 * @return the extracted files and directories
	 * @throws IOException
	 * @throws ArchiveException
	 */
	private List<File> untar(final File tarFile, final File dest) throws IOException, ArchiveException {
		Log.i("DownloadFileTask", String.format("Untaring %s to dir %s.",tarFile.getAbsolutePath(), dest.getAbsolutePath()));
        final List<File> untaredFiles = new LinkedList<File>();
        final InputStream is = useBundledData ? context.getResources().openRawResource(RawResourceIds.english_trained_data) : new FileInputStream(tarFile);
        // The stream is layered as source, then gzip decompression, then buffering, then tar
        // parsing.
        final GZIPInputStream gis = new GZIPInputStream(is);
        final TarArchiveInputStream inStream = new ArchiveStreamFactory().createArchiveInputStream("tar", new BufferedInputStream(gis));
        TarArchiveEntry entry = null;
        // The canonical form resolves ".." and links, so it can be compared with each entry's
        // canonical path.
        final String destPath = dest.getCanonicalPath();
        try {
            while ((entry = inStream.getNextTarEntry()) != null) {
                final File outputFile = new File(dest, entry.getName());
                final String outputPath = outputFile.getCanonicalPath();
                // Rejects entries that resolve outside dest: with dest "/d", entry "../x" becomes
                // "/x" and throws. The separator is appended so that "/dx" does not pass as a
                // child of "/d". An entry equal to dest itself is allowed.
                if (!outputPath.equals(destPath) && !outputPath.startsWith(destPath.endsWith(File.separator) ? destPath : destPath + File.separator)) {
                    throw new IOException(String.format("Entry %s is outside of the target directory.", entry.getName()));
                }
                if (entry.isDirectory()) {
                    Log.i("DownloadFileTask", String.format("Attempting to write output directory %s.", outputFile.getAbsolutePath()));
                    // An existing directory is reused; only a failed mkdirs on a missing directory
                    // aborts.
                    if (!outputFile.exists()) {
                        Log.i("DownloadFileTask", String.format("Attempting to create output directory %s.", outputFile.getAbsolutePath()));
                        if (!outputFile.mkdirs()) {
                            throw new IOException(String.format("Couldn't create directory %s.", outputFile.getAbsolutePath()));
                        }
                    }
                }
                else {
                    Log.i("DownloadFileTask", String.format("Creating output file %s.", outputFile.getAbsolutePath()));
                    final OutputStream outputFileStream = new FileOutputStream(outputFile);
                    try {
                        // Copies only the current entry, because the tar stream reports end of
                        // data at each entry's boundary.
                        IOUtils.copy(inStream, outputFileStream);
                    } finally {
                        // Closed in finally so a failed copy does not leave the output file open;
                        // the exception still propagates and ends the extraction.
                        outputFileStream.close();
                    }
                }
                // Directories and files are both recorded, in archive order.
                untaredFiles.add(outputFile);
            }
        } finally {
            // Closing the tar stream also closes the buffered, gzip and source streams it wraps.
            inStream.close();
        }
        return untaredFiles;
	}
    
    protected Boolean extractArchive( Void... params ) {
		File file = new File( archivePath );
		// Everything before the last separator, e.g. "/d/x.tar.gz" gives "/d", so entries land
		// next to the archive.
		String destDir = archivePath.substring( 0, archivePath.lastIndexOf( File.separator ) );
		File fileToExtract = new File( destDir );
		try {
	    	// The returned list is not used; success means only that no exception was thrown.
	    	untar( file, fileToExtract);
	    } catch (FileNotFoundException e) {
	    	Log.e( "DownloadFileTask", "Error extracting file " + archivePath, e );
	    	errorMessage = context.getString( StringIds.mt_problem_extract_file );
	    	return false;
	    } catch (IOException e) {
	    	Log.e( "DownloadFileTask", "Error extracting file " + archivePath, e );
	    	errorMessage = context.getString( StringIds.mt_problem_extract_file );
	    	return false;
	    } catch (ArchiveException e) {
	    	Log.e( "DownloadFileTask", "Error extracting file " + archivePath, e );
	    	errorMessage = context.getString( StringIds.mt_problem_extract_file );
	    	return false;
		}
		// Delete input file
		if (file.exists()) {
			// Only reached after a full extraction; the exists check covers bundled data, where no
			// file need exist at archivePath.
			file.delete();
        }
        return true;
    }
	
	protected void onExtractFinished( Boolean result ) {
		// Dismiss the progress dialog
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Did we encounter an error?
    	if ( !errorMessage.isEmpty() ) {
    		Toast.makeText( context, errorMessage, Toast.LENGTH_SHORT ).show();
    	}
    	// result is false after any extraction error and true otherwise.
    	callback.onExtracted( result );
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		return extractArchive( params );
	}
	
	@Override
    protected void onPostExecute(Boolean result) {
		onExtractFinished( result );
    }
	
	@Override
    protected void onPreExecute() {
        // Indeterminate because nothing is published as progress during extraction.
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage( context.getString( StringIds.dlg_extracting ) );
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

}

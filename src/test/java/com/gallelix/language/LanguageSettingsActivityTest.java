/*
 * Robolectric tests for the language screen that run its background work by hand. AsyncTasks go to
 * a paused executor, and finishTasks drains it together with the main looper. A DownloadServer
 * answers every download URL from memory. Each test fills the server before building the activity,
 * acts through the preference dialogs, and checks tessdata files, summaries, toasts and
 * LanguageSettingsActivity.pendingDownloads. finishTasks is public static so that MainActivityTest
 * can drain its own executor the same way.
 */
package com.gallelix.language;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class LanguageSettingsActivityTest {

	/**
	 * %s takes the language code, as in String.format(ARCHIVE_URL, "deu").
	 */
	static final String ARCHIVE_URL = "http://kent.dl.sourceforge.net/project/tesseract-ocr-alt/tesseract-ocr-3.02.%s.tar.gz";

	/**
	 * Tasks handed to AsyncTask wait here until runAll, so a test can inspect the screen while a
	 * download is still pending.
	 */
	private final PausedExecutorService executor = new PausedExecutorService();
	private DownloadServer server;
	private LanguageSettingsActivity activity;

	@Before
	public void setUp() throws Exception {
		// The host's part: storage is mounted before the screen starts.
		ShadowEnvironment.setExternalStorageState( Environment.MEDIA_MOUNTED );
		// Must happen before the activity starts any task, which is why it comes before each test
		// builds the activity.
		ShadowPausedAsyncTask.overrideExecutor( executor );
		// The count is static and would otherwise carry over from an earlier test.
		LanguageSettingsActivity.pendingDownloads = 0;
		// Creating the server also redirects the JVM's proxies to it; the close in tearDown undoes
		// that.
		server = new DownloadServer();
	}

	@After
	public void tearDown() throws Exception {
		server.close();
	}

	/**
	 * Runs the tasks that the screen starts, one after the other, to the end.
	 */
	public static void finishTasks( PausedExecutorService executor ) {
		// Idles first so that main-thread steps such as onPostExecute run, then runs the queued
		// tasks. It repeats because finishing one task can queue another, and stops only when
		// runAll found nothing.
		do {
			shadowOf( Looper.getMainLooper() ).idle();
		} while ( executor.runAll() > 0 );
	}

	private LanguagePreference preference( String code ) {
		// Relies on the screen listing its preferences in the order of LanguageManager.codes.
		return (LanguagePreference) activity.getPreferenceScreen().getPreference( LanguageManager.codes.indexOf( code ) );
	}

	private String summary( String code ) {
		return preference( code ).getSummary().toString();
	}

	/** Opens the language's dialog and answers OK. */
	private void confirm( String code ) {
		// Opens the install dialog for a language that is not installed, or the remove dialog for
		// one that is; both are confirmed the same way.
		preference( code ).onClick();
		( (AlertDialog) ShadowDialog.getLatestDialog() ).getButton( DialogInterface.BUTTON_POSITIVE ).performClick();
		// Idles so the click's handlers have run before the caller checks anything.
		shadowOf( Looper.getMainLooper() ).idle();
	}

	private static File tessdata( String name ) {
		// new File(dir, "") names the directory itself, which the archive check in the download
		// test relies on.
		return new File( LanguageManager.getTessdataDir(), name );
	}

	@Test
	public void listsEveryLanguageAndNoClosesTheEnglishOffer() {
		activity = Robolectric.buildActivity( LanguageSettingsActivity.class ).setup().get();

		assertEquals( 69, activity.getPreferenceScreen().getPreferenceCount() );
		assertEquals( "English - 12.1 MB", preference( "eng" ).getTitle() );
		Spanned status = (Spanned) preference( "eng" ).getSummary();
		assertEquals( "Not installed", status.toString() );
		// 0xFFFF0000 is opaque red in ARGB.
		assertEquals( 0xFFFF0000, status.getSpans( 0, status.length(), ForegroundColorSpan.class )[0].getForegroundColor() );

		// The English offer is already showing right after setup, since English is not installed.
		AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue( offer.isShowing() );
		offer.getButton( DialogInterface.BUTTON_NEGATIVE ).performClick();
		// Drained anyway, so any task the click started has run before the checks.
		finishTasks( executor );
		assertFalse( offer.isShowing() );
		assertFalse( activity.isFinishing() );
		assertFalse( tessdata( "eng.traineddata" ).exists() );
	}

	@Test
	public void yesInstallsTheBundledEnglish() {
		activity = Robolectric.buildActivity( LanguageSettingsActivity.class ).setup().get();

		( (AlertDialog) ShadowDialog.getLatestDialog() ).getButton( DialogInterface.BUTTON_POSITIVE ).performClick();
		finishTasks( executor );

		assertTrue( tessdata( "eng.traineddata" ).length() > 0 );
		assertEquals( "Installed", summary( "eng" ) );
		// The install went through the same counter and was counted off again.
		assertEquals( 0, LanguageSettingsActivity.pendingDownloads );
		// No request reached the server, so the English file did not come from a download.
		assertTrue( server.requests.isEmpty() );
	}

	@Test
	public void okDownloadsAndExtractsAnArchiveWhileBackAndHomeWait() throws Exception {
		String url = String.format( ARCHIVE_URL, "deu" );
		server.files.put( url, DownloadServer.archive( "tesseract-ocr/tessdata/deu.traineddata", "German".getBytes( StandardCharsets.UTF_8 ) ) );
		activity = Robolectric.buildActivity( LanguageSettingsActivity.class ).setup().get();

		confirm( "deu" );
		// The download task is queued but has not run, so the summary shows the installing state.
		assertEquals( "Installing…", summary( "deu" ) );
		// Back and Home are both refused while pendingDownloads is above zero.
		activity.onBackPressed();
		assertEquals( "Please wait until the downloads have finished.", ShadowToast.getTextOfLatestToast() );
		// Reset so the next check sees a toast from Home, not the one left by Back.
		ShadowToast.reset();
		activity.onOptionsItemSelected( new RoboMenuItem( android.R.id.home ) );
		assertEquals( "Please wait until the downloads have finished.", ShadowToast.getTextOfLatestToast() );
		assertFalse( activity.isFinishing() );

		// Now the download, the extraction and the finishing callback all run.
		finishTasks( executor );
		assertEquals( url, server.requests.get( 0 ) );
		assertEquals( "German", new String( java.nio.file.Files.readAllBytes( tessdata( "deu.traineddata" ).toPath() ), StandardCharsets.UTF_8 ) );
		// The downloaded archive no longer exists two levels above tessdata once it has been
		// extracted.
		assertFalse( new File( tessdata( "" ).getParentFile().getParentFile(), "tesseract-ocr-3.02.deu.tar.gz" ).exists() );
		assertEquals( "Installed", summary( "deu" ) );
		// With nothing pending, Back now closes the screen.
		activity.onBackPressed();
		assertTrue( activity.isFinishing() );
	}

	@Test
	public void anAlternativeLanguageIsDownloadedIntoTessdata() {
		// An https URL, so the request goes through the CONNECT and TLS path of DownloadServer.
		String url = "https://storage.googleapis.com/google-code-archive-downloads/v2/code.google.com/parichit/tel.traineddata";
		server.files.put( url, "Telugu".getBytes( StandardCharsets.UTF_8 ) );
		activity = Robolectric.buildActivity( LanguageSettingsActivity.class ).setup().get();

		confirm( "tel" );
		finishTasks( executor );

		assertEquals( url, server.requests.get( 0 ) );
		// 6 bytes, the length of "Telugu": the file is stored as downloaded, with no extraction
		// step.
		assertEquals( 6, tessdata( "tel.traineddata" ).length() );
		assertEquals( "Installed", summary( "tel" ) );
	}

	@Test
	public void failedInstallsTellWhyAndStayNotInstalled() throws Exception {
		// Five failures in a row: a 404, bytes that are not an archive, a cut-off download, a
		// blocked folder and no network.
		server.files.put( String.format( ARCHIVE_URL, "ita" ), "not an archive".getBytes( StandardCharsets.UTF_8 ) );
		activity = Robolectric.buildActivity( LanguageSettingsActivity.class ).setup().get();

		// the server has no file for French
		confirm( "fra" );
		// A 404 counts as a download failure.
		finishTasks( executor );
		assertEquals( "There was a problem downloading the language file.", ShadowToast.getTextOfLatestToast() );
		assertEquals( "Not installed", summary( "fra" ) );

		// Italian downloads fine but is not a gzipped tar, so the failure comes from extraction.
		confirm( "ita" );
		finishTasks( executor );
		assertEquals( "There was a problem extracting the language file.", ShadowToast.getTextOfLatestToast() );
		assertEquals( "Not installed", summary( "ita" ) );

		// the connection drops partway through Gujarati's data file
		String gujarati = String.format( LanguageManager.getAltUrl( "guj" ), "guj" );
		server.files.put( gujarati, "Gujarati".getBytes( StandardCharsets.UTF_8 ) );
		// "Gujarati" is 8 bytes, so the server promises 16 and sends 8; the short read is reported
		// as a download problem.
		server.cutOff.add( gujarati );
		confirm( "guj" );
		finishTasks( executor );
		assertEquals( "There was a problem downloading the language file.", ShadowToast.getTextOfLatestToast() );
		assertEquals( "Not installed", summary( "guj" ) );

		// a plain file stands where Dutch's archive has a folder
		assertTrue( tessdata( "configs" ).createNewFile() );
		server.files.put( String.format( ARCHIVE_URL, "nld" ), DownloadServer.archive( "tesseract-ocr/tessdata/configs/nld/", new byte[0] ) );
		// Extraction has to create the folder configs/nld under tessdata, where a plain file named
		// configs now stands.
		confirm( "nld" );
		finishTasks( executor );
		assertEquals( "There was a problem extracting the language file.", ShadowToast.getTextOfLatestToast() );
		assertEquals( "Not installed", summary( "nld" ) );

		// With no active network the install is refused before any request is made.
		shadowOf( (ConnectivityManager) activity.getSystemService( Context.CONNECTIVITY_SERVICE ) ).setActiveNetworkInfo( null );
		confirm( "deu" );
		finishTasks( executor );
		assertEquals( "No Internet connection is available.", ShadowToast.getTextOfLatestToast() );
		assertEquals( "Not installed", summary( "deu" ) );
		// Four requests, for fra, ita, guj and nld; deu never reached the server.
		assertEquals( 4, server.requests.size() );
		// Every failed install still counted its download off again.
		assertEquals( 0, LanguageSettingsActivity.pendingDownloads );
	}

	@Test
	public void okRemovesAnInstalledLanguageAndNoOther() throws Exception {
		// Created before the activity is built, so the screen starts with spa already installed.
		assertTrue( tessdata( "spa.traineddata" ).createNewFile() );
		// spa_old shares the spa prefix, but LanguageFileFilter needs a dot right after the code,
		// so removing spa leaves this file alone.
		assertTrue( tessdata( "spa_old.traineddata" ).createNewFile() );
		activity = Robolectric.buildActivity( LanguageSettingsActivity.class ).setup().get();
		assertEquals( "Installed", summary( "spa" ) );

		// No finishTasks here: the removal is complete once the click has been handled.
		confirm( "spa" );

		assertFalse( tessdata( "spa.traineddata" ).exists() );
		assertTrue( tessdata( "spa_old.traineddata" ).exists() );
		assertEquals( "Not installed", summary( "spa" ) );
		assertEquals( "Installed", summary( "spa_old" ) );
	}
}

/*
 * Robolectric tests that drive MainActivity from the select-image button through camera or
 * gallery, the notice, the crop request (code 16494) and recognition. Each started activity is
 * answered with receiveResult. A media provider registered by the test answers the camera-photo
 * scan. The paused executor holds AsyncTasks until answer drains them with
 * LanguageSettingsActivityTest.finishTasks. Pictures are rendered text, so the recognised output
 * can be compared exactly. English is installed through OcrTaskTest.installEnglish wherever
 * recognition has to run.
 */
package com.gallelix.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gallelix.language.LanguageSettingsActivity;
import com.gallelix.language.LanguageSettingsActivityTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Drained by answer, which runs the recognition and install tasks that a result starts.
     */
    private final PausedExecutorService executor = new PausedExecutorService();
    /**
     * Kept so that a test can recreate the activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * The device's media provider, which the host lacks: for an app that targets SDK 22 Android
     * asks it to scan the camera's file:// output and sends the Uri it answers. This one answers
     * with the file's own Uri.
     */
    public static class MediaProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle scanned = new Bundle();
            // arg is taken as a file path, and the answer carries the file Uri of that same path.
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return scanned;
        }

        @Override
        public boolean onCreate() {
            // true reports that the provider started; the remaining methods return null or 0.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        // Registered under the media store authority before the activity is built, so the scan of
        // a camera photo reaches it.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Set before setup() so that tasks started while the activity is created are already held.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        // setup() takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Presses the button of activity_main. */
    private AlertDialog selectImage() {
        ((ViewGroup) activity.findViewById(R.id.ocr_text).getParent()).getChildAt(0).performClick();
        // The click above finds the button as the first child of ocr_text's parent, so it depends
        // on that layout order; the dialog it opens is the latest one.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Item 0 is the camera and item 1 the gallery. Returns the started request, or null when
     * nothing was started.
     */
    private IntentForResult choose(int item) {
        shadowOf(selectImage()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /**
     * Delivers the result as the activity would receive it, then runs any tasks the result
     * started, such as OCR.
     */
    private void answer(IntentForResult request, int resultCode, Intent data) {
        shadowOf(activity).receiveResult(request.intent, resultCode, data);
        LanguageSettingsActivityTest.finishTasks(executor);
    }

    /** Presses "Got it" (1) or "Remind again" (2) in the notice. */
    private void answerNotice(int button) {
        // The notice is a plain Dialog, which tells it apart from the select-image AlertDialog.
        Dialog notice = ShadowDialog.getLatestDialog();
        assertFalse(notice instanceof AlertDialog);
        ((ViewGroup) ((ViewGroup) notice.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(button).performClick();
        // Buttons are picked by child index inside the notice's root view; idling lets the click's
        // handler run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File writePicture(File file) throws IOException {
        // Creates any missing folders, since the camera's target folder may not exist yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            OcrTaskTest.render("HELLO WORLD", "SECOND LINE").compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private void skipNotice() {
        // With this set, no notice follows a picked image; commit writes at once, before the next
        // result arrives.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("no_alert_on_processimage", true).commit();
    }

    /** The gallery path up to the crop request, with the notice already dismissed for good. */
    private IntentForResult cropRequestForAPicture() throws IOException {
        skipNotice();
        // With the notice switched off, the gallery answer leads straight to the crop request.
        answer(choose(1), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(writePicture(new File(activity.getCacheDir(), "picture.png")))));
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private String shownText() {
        return ((TextView) activity.findViewById(R.id.ocr_text)).getText().toString();
    }

    @Test
    public void theButtonOffersCameraAndGallery() {
        AlertDialog dialog = selectImage();

        // The list holds Camera at index 0 and Gallery at index 1, which choose relies on.
        assertTrue(dialog.isShowing());
        assertEquals("Camera", dialog.getListView().getAdapter().getItem(0));
        assertEquals("Gallery", dialog.getListView().getAdapter().getItem(1));
    }

    @Test
    public void aGalleryPictureIsRecognisedAndShown() throws IOException {
        // Recognition needs an installed language; without one, the language screen opens instead.
        OcrTaskTest.installEnglish(activity, executor);
        IntentForResult gallery = choose(1);
        assertEquals(1002, gallery.requestCode);
        // The picker is wrapped in a chooser, so its action and type are read from EXTRA_INTENT.
        Intent picker = gallery.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());

        // An OK result with no data counts as a gallery failure and stops there.
        answer(gallery, Activity.RESULT_OK, null);
        assertEquals("There was a problem accessing the gallery.", ShadowToast.getTextOfLatestToast());

        answer(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(writePicture(new File(activity.getCacheDir(), "picture.png")))));
        // Got it closes the notice, and then the crop is requested.
        answerNotice(1);
        IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(16494, crop.requestCode);
        // No crop app: the chooser comes back with no data and the full picture is used.
        answer(crop, Activity.RESULT_CANCELED, null);

        assertEquals("Cropping is not supported, the full image is used.", ShadowToast.getTextOfLatestToast());
        // Each recognised line ends in a newline, the last one included.
        assertEquals("HELLO WORLD\nSECOND LINE\n", shownText());
    }

    @Test
    public void aCameraPhotoIsLoadedThenDeletedUnlessKept() throws IOException {
        skipNotice();
        IntentForResult camera = choose(0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The test writes the picture into the file the camera intent names in EXTRA_OUTPUT.
        File photo = writePicture(new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        // Photos go into an "OCR Images" folder under the public Pictures directory.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "OCR Images"), photo.getParentFile());

        answer(camera, Activity.RESULT_OK, null);
        assertEquals(16494, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // Without pref_keep_photos, the photo is deleted once it has been copied for cropping.
        assertFalse(photo.exists());

        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("pref_keep_photos", true).commit();
        camera = choose(0);
        photo = writePicture(new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        answer(camera, Activity.RESULT_OK, null);
        assertEquals(16494, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // With pref_keep_photos set to true, the photo is kept after the copy.
        assertTrue(photo.exists());

        // From here Robolectric resolves started intents, and no camera app is installed, so
        // nothing is started and a toast explains why.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertNull(choose(0));
        assertEquals("There was a problem accessing the camera.", ShadowToast.getTextOfLatestToast());

        // With storage removed, the camera is not started at all.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertNull(choose(0));
        assertEquals("External storage is not available.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlyGotItStopsTheNotice() throws IOException {
        File picture = writePicture(new File(activity.getCacheDir(), "picture.png"));
        // Remind again (2) comes first, then Got it (1). The crop is requested both times, and
        // only Got it stores the preference.
        for (int button : new int[] { 2, 1 }) {
            answer(choose(1), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
            answerNotice(button);
            assertEquals(16494, shadowOf(activity).getNextStartedActivityForResult().requestCode);
            assertEquals(button == 1, PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("no_alert_on_processimage", false));
        }
        // A third pick of the same picture: the stored preference skips the notice.
        answer(choose(1), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // the select image dialog is still the latest: no notice followed it
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(16494, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void theCropResultDecidesWhetherTheTextIsRecognised() throws IOException {
        // The crop succeeds, but no language is installed yet.
        answer(cropRequestForAPicture(), Activity.RESULT_OK, null);
        // Nothing installed yet: the language screen opens instead.
        assertEquals(LanguageSettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        OcrTaskTest.installEnglish(activity, executor);
        // RESULT_CANCELED with data, unlike the null data that comes back when no crop app exists,
        // means nothing is recognised and the text stays empty.
        answer(cropRequestForAPicture(), Activity.RESULT_CANCELED, new Intent());
        assertEquals("", shownText());

        answer(cropRequestForAPicture(), Activity.RESULT_OK, new Intent());
        assertEquals("HELLO WORLD\nSECOND LINE\n", shownText());
    }

    @Test
    public void thePhotoFileSurvivesRecreation() {
        // Choosing the camera sets photoFile; the same path must come back after recreation so the
        // camera's later result can still find the photo.
        choose(0);
        File photo = activity.photoFile;

        controller.recreate();

        assertEquals(photo, controller.get().photoFile);
    }
}

/*
 * Keeps a single work image, work_image.jpg in the external cache, which every load overwrites.
 * loadImage copies from a content Uri and loadPhoto copies from a file. Both then start the crop
 * with that same file as input and output, so a finished crop replaces the copy. getBitmap decodes
 * whatever the file holds at that moment. A failed copy is logged and no crop is started.
 */
package imaging.enhance.core;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * Copies a picture into a work image of its own, then asks for it to be cropped in place
 * (request 16494). The activity hears the crop result and reads getBitmap().
 */
public class ImageProcessor {

    private Activity activity;
    private File workImage;

    public ImageProcessor(Activity activity) {
        this.activity = activity;
        this.workImage = new File(activity.getExternalCacheDir(), "work_image.jpg");
    }

    /**
     * Loads an image from the gallery.
     */
    public void loadImage(Uri uri) {
        try {
            // openInputStream throws FileNotFoundException, an IOException, for an unreadable Uri,
            // so that case also ends in the catch without a crop.
            FileUtils.copyInputStreamToFile(activity.getContentResolver().openInputStream(uri), workImage);
        } catch (IOException e) {
            Log.e("ImageProcessor", "Error loading image " + uri, e);
            return;
        }
        crop();
    }

    /**
     * Loads the camera's photo; the photo itself can be deleted at once, as the work image is a copy.
     */
    public void loadPhoto(File photo, boolean deleteAfterProcessing) {
        try {
            FileUtils.copyFile(photo, workImage);
        } catch (IOException e) {
            Log.e("ImageProcessor", "Error loading photo " + photo, e);
            return;
        }
        // The photo is deleted only after the copy succeeded; a failed delete is just logged, and
        // the crop still starts.
        if (deleteAfterProcessing && !photo.delete()) {
            Log.v("ImageProcessor", "Can't delete " + photo);
        }
        crop();
    }

    /**
     * The work image as it stands: cropped where the crop wrote it, else the full image.
     */
    public Bitmap getBitmap() {
        // decodeFile returns null when the file is missing or cannot be decoded as an image.
        return BitmapFactory.decodeFile(workImage.getPath());
    }

    /**
     * A chooser, so that a device with no crop app comes back with no data.
     */
    private void crop() {
        Uri uri = Uri.fromFile(workImage);
        Intent cropIntent = new Intent("com.android.camera.action.CROP");
        cropIntent.setDataAndType(uri, "image/*");
        cropIntent.putExtra("crop", "true");
        // The output points at the input file, which is how the crop overwrites the work image.
        cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // A null title gives the chooser's default title; the result comes back to the activity
        // under this request code, which the tests check.
        activity.startActivityForResult(Intent.createChooser(cropIntent, null), 16494);
    }
}

/*
 * Base activity that lets the user take a photo or pick one from the gallery, hands it to an
 * ImageProcessor and reports the outcome to the subclass through onImageProcessed. onCreate builds
 * the options dialog that selectImage shows. The chosen source starts another activity, and
 * onActivityResult routes each result by request code, showing a notice first unless the user
 * opted out. Camera photos go to a timestamped file whose path photoFile holds. That path is saved
 * and restored when the activity is recreated. Subclasses read the result through
 * getProcessedBitmap.
 */
package com.gallelix.ocr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import imaging.enhance.core.ImageProcessor;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class PhotoCaptureActivity extends android.support.v7.app.AppCompatActivity {

    /**
     * Set by preparePhotoFile before the camera starts and read again when the camera result
     * arrives. When it is null, the camera result is ignored.
     */
    File photoFile;
    ImageProcessor imageProcessor;
    private AlertDialog optionsDialog;

    /**
     * Runs the action at once if the user has opted out. Otherwise it shows a dialog that can't be
     * cancelled, so one of its two buttons must be pressed. Either button dismisses the dialog and
     * then runs the action.
     */
    private void showNoticeThen(final Runnable runnable) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        boolean showNotice = !pref.getBoolean("no_alert_on_processimage", false);
        if(showNotice) {
            final Dialog dialog = new Dialog(this);
            dialog.setTitle(getString(StringResourceIds.dlg_important_notice_title));

            LinearLayout ll = new LinearLayout(this);
            ll.setOrientation(LinearLayout.VERTICAL);
            TextView tv = new TextView(this);
            tv.setText(getString(StringResourceIds.dlg_important_notice));
            tv.setWidth(240);
            tv.setTextSize(16);
            tv.setPadding(10, 20, 10, 20);

            ll.addView(tv);
            Button b1 = new Button(this);
            b1.setText(getString(StringResourceIds.lbl_got_it));
            b1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only this button stores the opt-out. commit writes it synchronously, so it
                    // is saved before the action starts.
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean("no_alert_on_processimage", true);
                    editor.commit();

                    dialog.dismiss();
                    runnable.run();
                }
            });

            ll.addView(b1);

            b1 = new Button(this);
            b1.setText(getString(StringResourceIds.lbl_remind_again));
            b1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    runnable.run();
                }
            });

            ll.addView(b1);

            dialog.setContentView(ll);
            dialog.setCancelable(false);

            dialog.show();

        }
        else{
            runnable.run();
        }
    }

    public static String timestamp() {
        // Locale.US keeps the digits ASCII whatever the device locale. The result has 15
        // characters: eight date digits, an underscore and six time digits, so names sort by
        // capture time.
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }

    private Uri photoUri() {
        return photoFile != null ? Uri.fromFile(photoFile) : null;
    }

    private void preparePhotoFile() {
        // check to see if the directory exists - create it if not
        if (isExternalStorageMounted()) {
            String photoDirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + File.separator + "OCR Images";
            File photoDir = new File(photoDirPath);
            // mkdirs can return false even when the folder exists by then, so the error is logged
            // only if it still isn't a directory. The file is assigned either way.
            if (!photoDir.exists() && !photoDir.mkdirs()) {
                if (!photoDir.isDirectory()) {
                    Log.e("PhotoEnhancementActivity", "Photo directory not created");
                }
            }
            photoFile = new File(photoDir, "camera_" + timestamp() + ".jpg");
        } else {
            Log.v("PhotoEnhancementActivity", "External storage is not mounted.");
            Toast.makeText(this, getString(StringResourceIds.mt_external_not_mounted), Toast.LENGTH_SHORT).show();
            // A null file makes photoUri return null, so the camera intent is not started.
            photoFile = null;
        }
    }

    private boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Shows the "select image" dialog; bound to the button of activity_main.
     */
    public void selectImage(View view) {
        optionsDialog.show();
    }

    protected void processImage(Uri image){
        imageProcessor.loadImage(image);
    }

    /**
     * Implemented by subclasses; onActivityResult calls it only for request codes 16494 and 1004.
     */
    protected abstract void onImageProcessed(boolean success);

    protected Bitmap getProcessedBitmap(){
        return imageProcessor.getBitmap();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {

            // from camera
            case 1001:
                // Only a successful capture is processed. Cancelling the camera leaves the
                // prepared path unused.
                if (resultCode == Activity.RESULT_OK) {
                    if(photoFile != null) {
                        // The flag passed to loadPhoto is true unless pref_keep_photos is enabled,
                        // and that preference defaults to false.
                        final boolean deleteAfterProcessing = !PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_keep_photos", false);
                        showNoticeThen(new Runnable() {
                            @Override
                            public void run() {
                                imageProcessor.loadPhoto(photoFile, deleteAfterProcessing);
                            }
                        });
                    }
                }
                break;

            // from gallery
            case 1002:
                if (resultCode == Activity.RESULT_OK) {
                    // A successful result without an Intent carries no URI, so only a message is
                    // shown.
                    if (data == null) {
                        Log.v("PhotoEnhancementActivity", "There's a problem accessing the gallery.");
                        Toast.makeText(this, getString(StringResourceIds.mt_problem_access_gallery), Toast.LENGTH_SHORT).show();
                    } else {
                        final Uri uri = data.getData();
                        showNoticeThen(new Runnable() {
                            @Override
                            public void run() {
                                processImage(uri);
                            }
                        });
                    }
                }
                break;

            // cropping result; without data the full size image is used
            case 16494:
                // Without data, the outcome counts as success whatever resultCode was; with data,
                // it follows resultCode.
                if (data == null) {
                    Log.i("PhotoEnhancementActivity", "Cropping not supported, full size image is used.");
                    Toast.makeText(this, getString(StringResourceIds.mt_cropping_not_supported), Toast.LENGTH_SHORT).show();
                    onImageProcessed(true);
                } else {
                    if(resultCode == Activity.RESULT_OK ){
                        onImageProcessed(true);
                    }
                    else{
                        onImageProcessed(false);
                    }
                }

                break;

            case 1004:
                // Any result other than RESULT_OK produces no call to onImageProcessed for this
                // request.
                if (resultCode == Activity.RESULT_OK) {
                    onImageProcessed(true);
                }
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutResourceIds.activity_main);

        imageProcessor = new ImageProcessor(this);

        // The activity can be recreated while the camera is in front. Without restoring the path,
        // the 1001 result would find photoFile null and be dropped.
        if (savedInstanceState != null) {
            String photoFilePath = savedInstanceState.getString("currentPhotoCaptureFile");
            if (photoFilePath != null && photoFilePath != "") {
                photoFile = new File(photoFilePath);
            }
        }

        // Loading is skipped when the shared CharacterReplacements instance already reports itself
        // loaded. It is given the application context rather than the activity.
        if(!(CharacterReplacements.getInstance().isLoaded()))
        {
            DefaultReplacements defaults = new DefaultReplacements(this);
            CharacterReplacements.getInstance().load(getApplication(), "com.gallelix.ocrlibrary", "character_replacement", defaults);
        }

        // Item order matters: the click handler treats index 0 as the camera and any other index
        // as the gallery.
        String[] items = new String[2];
        items[0] = getString(StringResourceIds.dlg_take_from_camera);
        items[1] = getString(StringResourceIds.dlg_select_from_gallery);

        ArrayAdapter<String> itemsAdapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_item, items);

        AlertDialog.Builder optionsDialogBuilder = new AlertDialog.Builder(this);

        optionsDialogBuilder.setTitle(getString(StringResourceIds.dlg_select_image));
        optionsDialogBuilder.setAdapter(itemsAdapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {

                if (item == 0) {
                    // from camera
                    preparePhotoFile();
                    Uri imageUri = photoUri();
                    if (imageUri != null) {
                        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // EXTRA_OUTPUT makes the camera write the full-size image to photoFile,
                        // which is why the 1001 result reads the file rather than the returned
                        // data.
                        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                        try {
                            // ActivityNotFoundException is thrown when no app handles the intent;
                            // catching it shows a message instead of crashing.
                            startActivityForResult(takePhotoIntent, 1001);
                        } catch (ActivityNotFoundException e) {
                            Log.v("PhotoEnhancementActivity", "There's a problem accessing the camera.");
                            Toast.makeText(PhotoCaptureActivity.this, getString(StringResourceIds.mt_problem_access_camera), Toast.LENGTH_SHORT).show();
                        }
                    }

                } else {
                    Intent photoPickerIntent = new Intent();

                    photoPickerIntent.setType("image/*");

                    // Only for device models whose name starts with this prefix, a folderType
                    // extra is added to the picker intent.
                    if (Build.MODEL.startsWith("HTC")) {
                        photoPickerIntent.putExtra("folderType",
                                "com.htc.HTCAlbum.ALL_PHOTOS");
                    }

                    photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);

                    try {
                        // The chooser lets the user pick the app that provides the image; its
                        // result returns under request code 1002.
                        startActivityForResult(Intent.createChooser(photoPickerIntent, getString(StringResourceIds.dlg_complete_action_using)), 1002);
                    } catch (ActivityNotFoundException e) {
                        Log.v("PhotoEnhancementActivity", "There's a problem accessing the gallery.");
                        Toast.makeText(PhotoCaptureActivity.this, getString(StringResourceIds.mt_problem_access_gallery), Toast.LENGTH_SHORT).show();
                    }
                }
            }

        });

        // The dialog is built only here, so selectImage relies on onCreate having run.
        optionsDialog = optionsDialogBuilder.create();
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only a pending camera file path is saved; onCreate reads it back under the same key.
        if (photoFile != null) {
            outState.putString("currentPhotoCaptureFile", photoFile.toString());
        }
        super.onSaveInstanceState(outState);
    }

}

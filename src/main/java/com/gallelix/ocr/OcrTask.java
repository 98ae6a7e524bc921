/*
 * Runs Tesseract recognition on a bitmap as an AsyncTask and reports the text to an OcrCallback.
 * On the UI thread, onPreExecute builds the engine through TesseractFactory, shows a progress
 * dialog with a Cancel button and sets the image. The background step reads the text and applies
 * character replacements and optional paragraph collapsing. onPostExecute then dismisses the
 * dialog, ends the engine and calls back. The cancelled flag is shared between the Cancel button
 * and the background step.
 */
package com.gallelix.ocr;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.googlecode.tesseract.android.TessBaseAPI;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class OcrTask extends AsyncTask<Void, Void, String> implements TessBaseAPI.ProgressNotifier {
    private Context context;
    private Bitmap image;
    private ProgressDialog progressDialog;
    private OcrCallback callback;
    private List<String> languages;

    boolean cancelled;
    TessBaseAPI tessApi;

    public OcrTask(Context context, Bitmap image, List<String> languages, OcrCallback callback) {
        this.context = context;
        // The task works on its own mutable ARGB_8888 copy, so the engine gets a bitmap separate
        // from the caller's.
        this.image = image.copy(Bitmap.Config.ARGB_8888, true);
        this.languages = languages;
        progressDialog = new ProgressDialog(context);
        this.callback = callback;
        cancelled = false;
    }

    /**
     * Example: "a \n b\n\nc" becomes "a\nb\n\nc" and then "a b\n\nc". Blank lines survive because
     * "." never matches a newline, so paragraph breaks are kept. Without MULTILINE, ^ and $ match
     * only the ends of the whole input, which is why the lookarounds also accept "\n".
     */
    private static String collapseParagraph(String text) {
        return text
            // horizontal whitespace at the start or end of each line is stripped
            .replaceAll("(?<=\n|^)[\t ]+|[\t ]+(?=$|\n)", "")
            // all newlines between two non-newlines are replaced by a space
            .replaceAll("(?<=.)\n(?=.)", " ");
    }

    protected String recognize(Void... params) {

        String textResult = null;

        // tessApi is null when onPreExecute could not create an engine; the result then stays
        // null.
        if (tessApi != null) {
            String utf8Text = tessApi.getUTF8Text();

            // After Cancel has stopped the engine, whatever partial text it returns is discarded.
            if (cancelled) {
                return null;
            }
            else{
                // do character replacement.
                textResult = utf8Text;

                for (Map.Entry<String, String> entry : CharacterReplacements.getInstance().replacements.entrySet()) {

                    String find = entry.getKey();

                    // The check uses the unmodified recognized text, while the replacement is
                    // applied to the running result. A key that appears only because of an earlier
                    // replacement is therefore left alone.
                    if (utf8Text.contains(find)) {
                        textResult = textResult.replace(find, entry.getValue());
                    }

                }
            }

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.context);
            if (pref.getBoolean("pref_paragraph_scanning_mode", false)) {
                textResult = collapseParagraph(textResult);
            }
        }

        return textResult;
    }

    @Override
    public void onProgressValues(TessBaseAPI.ProgressValues progressValues) {
        progressDialog.setProgress(progressValues.getPercent());
    }


    /**
     * Runs on the UI thread. When no engine was created, the callback still fires, with a null
     * result and cancelled false.
     */
    protected void finishOcr(String result){

        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (tessApi != null) {
            tessApi.end();
        }

        callback.onOcrResult(result, cancelled);
    }

    @Override
    protected String doInBackground(Void... params) {
        return recognize(params);
    }

    @Override
    protected void onPostExecute(String result) {
        finishOcr(result);
    }

    @Override
    protected void onPreExecute() {
        // Setup everything before starting the task
        tessApi = TesseractFactory.createEngine(context, languages, this);

        if(tessApi != null) {
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMessage(context.getString(StringResourceIds.dlg_performing_ocr));
            progressDialog.setCancelable(false);
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            cancelled = true;
                            // stop() asks the engine to abort the recognition in progress;
                            // recognize then sees cancelled and drops the text.
                            tessApi.stop();
                        }
                    });
            progressDialog.show();

            // set the image after all is ready.
            tessApi.setImage(image);

            if(!(CharacterReplacements.getInstance().isLoaded()))
            {
                // The fallback map has a single entry, turning "|" into "l".
                final TreeMap<String, String> defaults = new TreeMap<String, String>(){{put("|","l");}};
                CharacterReplacements.getInstance().load(context, "com.gallelix.ocrlibrary", "character_replacement", defaults);
            }

        }
    }
}

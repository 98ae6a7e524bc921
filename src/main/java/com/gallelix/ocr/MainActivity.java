/*
 * Runs after PhotoCaptureActivity reports a processed image. It collects every language code
 * recorded as installed. If there are any, it runs OcrTask on the processed bitmap; if none, it
 * opens the language screen instead. The recognised text reaches the ocr_text view through
 * onOcrResult.
 */
package com.gallelix.ocr;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.gallelix.language.LanguageSettingsActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The app's start: recognises the processed image with the installed languages and shows the text.
 */
public class MainActivity extends PhotoCaptureActivity implements OcrCallback {

    @Override
    protected void onImageProcessed(boolean success) {
        // A failed processing step ends here: nothing is recognised and the language screen is not
        // opened.
        if (!success) {
            return;
        }
        // Language.refreshInstalled records each language it checks in this file.
        List<String> languages = new ArrayList<String>();
        Map<String, ?> recorded = getSharedPreferences("com.example.ocrlibrary.language.installed", Context.MODE_PRIVATE).getAll();
        for (Map.Entry<String, ?> entry : recorded.entrySet()) {
            // Only a Boolean true counts; false or a value of any other type leaves the code out.
            if (Boolean.TRUE.equals(entry.getValue())) {
                languages.add(entry.getKey());
            }
        }
        if (languages.isEmpty()) {
            startActivity(new Intent(this, LanguageSettingsActivity.class));
        } else {
            new OcrTask(this, getProcessedBitmap(), languages, this).execute();
        }
    }

    @Override
    public void onOcrResult(String text, boolean cancelled) {
        // The cancelled flag is not read; only a null text leaves the shown text as it was.
        if (text != null) {
            ((TextView) findViewById(R.id.ocr_text)).setText(text);
        }
    }
}

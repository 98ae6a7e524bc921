/*
 * Robolectric tests that run OcrTask from bitmap to recognised text, with English installed from
 * the bundled archive before each test. AsyncTasks go to a paused executor, so nothing in the
 * background runs until a test calls finishTasks, and a test can act in between, as the cancel
 * test does. Each task reports through a callback that stores its text and cancel flag in the
 * test's fields, and the assertions read those fields. The other tests drive preferences and
 * stored replacements that OcrTask reads when it runs.
 */
package com.gallelix.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.gallelix.language.Language;
import com.gallelix.language.LanguageManager;
import com.gallelix.language.LanguageSettingsActivityTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class OcrTaskTest {

    /**
     * Shared by setUp, the install and every task, so one finishTasks call drains all queued work.
     */
    private final PausedExecutorService executor = new PausedExecutorService();
    private Activity activity;
    /**
     * Both stay null until the callback runs. Because cancelled is a Boolean, assertFalse on it
     * also proves the callback was called, since unboxing a null would throw.
     */
    private String text;
    private Boolean cancelled;

    /**
     * Lines of black text on white, as a camera or gallery picture would have them.
     */
    static Bitmap render(String... lines) {
        // The height allows 70 px per line plus a 60 px margin; two lines give an 800 x 200
        // bitmap.
        Bitmap bitmap = Bitmap.createBitmap(800, 60 + 70 * lines.length, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(40);
        for (int i = 0; i < lines.length; i++) {
            // Baselines fall at 70, 140, 210 and so on. An empty string draws nothing and leaves a
            // blank band, which the paragraph test relies on.
            canvas.drawText(lines[i], 40, 70 + 70 * i, paint);
        }
        return bitmap;
    }

    /**
     * Installs English with the library's own install, from the bundled archive, and records it
     * as the language screen does.
     */
    static void installEnglish(Context context, PausedExecutorService executor) {
        Language english = LanguageManager.createLanguage(context, "eng");
        english.install(english::refreshInstalled);
        // Drains whatever the install queued on the paused executor, so English is in place before
        // any task looks for it.
        LanguageSettingsActivityTest.finishTasks(executor);
    }

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Must come before the activity and install, or their tasks would go to the real executor.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        installEnglish(activity, executor);
        // The stored set is read when load runs, so the replacement test calls load again after
        // writing its own entries.
        CharacterReplacements.getInstance().load(activity, "com.gallelix.ocrlibrary", "character_replacement", new DefaultReplacements(activity));
    }

    private OcrTask recognise(Bitmap bitmap, String... languages) {
        OcrTask task = new OcrTask(activity, bitmap, Arrays.asList(languages), (text, cancelled) -> {
            this.text = text;
            this.cancelled = cancelled;
        });
        // execute only queues the work on the paused executor; finishTasks runs it to the end and
        // calls the callback.
        task.execute();
        LanguageSettingsActivityTest.finishTasks(executor);
        return task;
    }

    private void setPreference(String key, Object value) {
        // Only Boolean and String are handled; any other value fails the String cast. commit
        // writes synchronously, so the task sees the value.
        if (value instanceof Boolean) {
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(key, (Boolean) value).commit();
        } else {
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(key, (String) value).commit();
        }
    }

    @Test
    public void recognisesTheTextOfABitmap() {
        recognise(render("HELLO WORLD", "SECOND LINE"), "eng");

        // Every line, the last one included, ends in a newline.
        assertEquals("HELLO WORLD\nSECOND LINE\n", text);
        assertFalse(cancelled);
    }

    @Test
    public void aLanguageNotInstalledIsNamedAndNoEngineIsMade() {
        OcrTask task = recognise(render("HELLO"), "eng", "deu");

        // German ("deu") is not installed, so it is named in a toast. tessApi stays null, and the
        // callback still runs with null text and a false cancel flag.
        assertEquals("The language German is not installed.", ShadowToast.getTextOfLatestToast());
        assertNull(task.tessApi);
        assertNull(text);
        assertFalse(cancelled);
    }

    @Test
    public void cancelInTheProgressDialogGivesNoText() {
        new OcrTask(activity, render("HELLO"), Arrays.asList("eng"), (text, cancelled) -> {
            this.text = text;
            this.cancelled = cancelled;
        }).execute();

        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The click comes before finishTasks, so the cancel lands before the recognition has run.
        progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        LanguageSettingsActivityTest.finishTasks(executor);

        assertNull(text);
        assertTrue(cancelled);
        assertFalse(progress.isShowing());
    }

    @Test
    public void preferencesReachTheEngine() {
        setPreference("pref_char_whitelist", "0123456789");
        recognise(render("ABC 123"), "eng");
        // With only digits allowed, "ABC" and the space that followed it are both gone.
        assertEquals("123\n", text);
    }

    @Test
    public void replacementsComeFromTheStoredSetElseTheDefaults() {
        recognise(render("HELLO | WORLD"), "eng");
        // With nothing stored, the defaults turn "|" into "l".
        assertEquals("HELLO l WORLD\n", text);

        // The preferences file is named after the package plus "." plus the name passed to load.
        // Its entries replace the defaults as a whole, and a key can be a whole word, as "HELLO"
        // is here.
        activity.getSharedPreferences("com.gallelix.ocrlibrary.character_replacement", Context.MODE_PRIVATE)
                .edit().putString("|", "/").putString("HELLO", "BYE").commit();
        CharacterReplacements.getInstance().load(activity, "com.gallelix.ocrlibrary", "character_replacement", new DefaultReplacements(activity));
        recognise(render("HELLO | WORLD"), "eng");
        assertEquals("BYE / WORLD\n", text);
    }

    @Test
    public void paragraphModeJoinsTheLinesOfAParagraph() {
        setPreference("pref_paragraph_scanning_mode", true);
        // Automatic page segmentation keeps the blank line between paragraphs.
        setPreference("pref_ocr_mode", "3");

        recognise(render("FIRST LINE", "SAME PARAGRAPH", "", "NEXT PARAGRAPH"), "eng");

        // The first two lines are joined with a space, and the blank line from the empty row still
        // separates the paragraphs.
        assertEquals("FIRST LINE SAME PARAGRAPH\n\nNEXT PARAGRAPH\n", text);
    }
}

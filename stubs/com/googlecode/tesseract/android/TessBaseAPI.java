/*
 * Stand-in for the tess-two engine (TessBaseAPI), whose own library loads only Android's native
 * code. It hands the recognition on to Debian's `tesseract` command (package tesseract-ocr): the
 * image is written as PNG and the text that the command prints is the result.
 */
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TessBaseAPI {

    /** The engine mode that Tesseract picks by itself. */
    public static final int OEM_DEFAULT = 3;

    /**
     * Told how much of the recognition is done.
     */
    public interface ProgressNotifier {
        void onProgressValues(ProgressValues progressValues);
    }

    public static class ProgressValues {
        private final int percent;

        ProgressValues(int percent) {
            this.percent = percent;
        }

        public int getPercent() {
            return percent;
        }
    }

    private final ProgressNotifier listener;
    private String dataPath;
    private String language;
    private int engineMode;
    private final List<String> variables = new ArrayList<String>();
    private int pageSegMode = 3;
    private Bitmap image;
    private Process process;
    private boolean stopped;

    public TessBaseAPI(ProgressNotifier listener) {
        this.listener = listener;
    }

    /**
     * dataPath is the folder that holds tessdata; languages are codes joined by "+".
     */
    public void init(String dataPath, String language) {
        init(dataPath, language, OEM_DEFAULT, new String[0], new String[0]);
    }

    /**
     * Unlike tess-two, whose init returns a boolean and throws IllegalArgumentException when the
     * data path is null or has no tessdata folder, this one returns nothing and checks neither. A
     * bad path shows up only when the command runs.
     */
    public void init(String dataPath, String language, int engineMode, String[] names, String[] values) {
        this.dataPath = dataPath;
        this.language = language;
        this.engineMode = engineMode;
        for (int i = 0; i < names.length; i++) {
            variables.add(names[i] + "=" + values[i]);
        }
    }

    public void setPageSegMode(int mode) {
        pageSegMode = mode;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    /**
     * Blocks until the command has printed the text, or stop() has ended it.
     */
    public String getUTF8Text() {
        listener.onProgressValues(new ProgressValues(0));
        File png = null;
        try {
            png = File.createTempFile("tess", ".png");
            try (OutputStream out = new FileOutputStream(png)) {
                image.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            List<String> command = new ArrayList<String>(Arrays.asList("tesseract", png.getPath(), "stdout",
                    "--tessdata-dir", dataPath + File.separator + "tessdata",
                    "--oem", String.valueOf(engineMode), "--psm", String.valueOf(pageSegMode),
                    // the text alone, as the engine's own call gives it, without the page separator
                    "-c", "page_separator="));
            if (!language.isEmpty()) {
                command.addAll(Arrays.asList("-l", language));
            }
            for (String variable : variables) {
                command.addAll(Arrays.asList("-c", variable));
            }
            Process running;
            synchronized (this) {
                if (stopped) {
                    return "";
                }
                process = running = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
            }
            String text = new String(running.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            running.waitFor();
            listener.onProgressValues(new ProgressValues(100));
            return text;
        } catch (IOException | InterruptedException e) {
            Log.e("TessBaseAPI", "Error running tesseract", e);
            return "";
        } finally {
            if (png != null) {
                png.delete();
            }
        }
    }

    /**
     * Ends a recognition that is running.
     */
    public synchronized void stop() {
        stopped = true;
        if (process != null) {
            process.destroy();
        }
    }

    /**
     * In tess-two, end() frees the native engine; here it only drops the reference to the image.
     */
    public void end() {
        image = null;
    }
}

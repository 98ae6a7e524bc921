/*
 * Callback receiving recognized text and whether recognition was cancelled.
 */
package com.gallelix.ocr;

public interface OcrCallback {
    void onOcrResult(String text, boolean cancelled);
}

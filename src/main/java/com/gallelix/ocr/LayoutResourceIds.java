/*
 * Copies R.layout.activity_main into a public constant of the same name.
 */
package com.gallelix.ocr;

public final class LayoutResourceIds {

    public static final int activity_main = R.layout.activity_main;
}

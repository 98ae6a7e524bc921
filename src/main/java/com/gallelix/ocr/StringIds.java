/*
 * Copies R.string ids into public static final int constants whose names always equal the resource
 * names. Code can therefore reach these strings through this one class. The values are resource
 * ids, not text, and must be resolved with getString or passed to an API that takes a string id.
 * Adding a string here means adding a line with the same name.
 */
package com.gallelix.ocr;

public final class StringIds {

    public static final int dlg_downloading = R.string.dlg_downloading;
    public static final int dlg_extracting = R.string.dlg_extracting;
    public static final int mt_problem_download_file = R.string.mt_problem_download_file;
    public static final int mt_problem_extract_file = R.string.mt_problem_extract_file;
    public static final int mt_problem_access_internet = R.string.mt_problem_access_internet;
    public static final int mt_problem_delete_file = R.string.mt_problem_delete_file;
    public static final int mt_problem_language_file = R.string.mt_problem_language_file;
    public static final int mt_back_button_disabled = R.string.mt_back_button_disabled;
    public static final int lbl_installed = R.string.lbl_installed;
    public static final int lbl_installing = R.string.lbl_installing;
    public static final int lbl_not_installed = R.string.lbl_not_installed;
    public static final int dlg_install_language = R.string.dlg_install_language;
    public static final int dlg_remove_language = R.string.dlg_remove_language;
    public static final int dlg_english_installation_title = R.string.dlg_english_installation_title;
    public static final int dlg_english_installation = R.string.dlg_english_installation;
}

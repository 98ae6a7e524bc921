/*
 * Copies thirteen R.string ids into public constants of the same names, so that code can refer to
 * these strings through one class. Each value is a resource id rather than the text itself, so it
 * must go through getString or an API that accepts a string resource id.
 */
package com.gallelix.ocr;

public final class StringResourceIds {

    public static final int dlg_performing_ocr = R.string.dlg_performing_ocr;
    public static final int dlg_select_image = R.string.dlg_select_image;
    public static final int dlg_take_from_camera = R.string.dlg_take_from_camera;
    public static final int dlg_select_from_gallery = R.string.dlg_select_from_gallery;
    public static final int dlg_complete_action_using = R.string.dlg_complete_action_using;
    public static final int dlg_important_notice_title = R.string.dlg_important_notice_title;
    public static final int dlg_important_notice = R.string.dlg_important_notice;
    public static final int lbl_got_it = R.string.lbl_got_it;
    public static final int lbl_remind_again = R.string.lbl_remind_again;
    public static final int mt_external_not_mounted = R.string.mt_external_not_mounted;
    public static final int mt_problem_access_camera = R.string.mt_problem_access_camera;
    public static final int mt_problem_access_gallery = R.string.mt_problem_access_gallery;
    public static final int mt_cropping_not_supported = R.string.mt_cropping_not_supported;
}

/*
 * Creates and configures a Tesseract engine from the chosen languages and the user's preferences.
 * Each language is checked as installed and joined into one language string. The data path is
 * taken as the parent of the tessdata directory. Preferences add engine variables as parallel name
 * and value lists. The engine is then initialized with or without those variables, given the
 * progress listener, and set to the page segmentation mode from preferences.
 */
package com.gallelix.ocr;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.googlecode.tesseract.android.TessBaseAPI;
import com.gallelix.language.LanguageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TesseractFactory {

    /**
     * Returns null as soon as any language is not installed. Selected languages are joined with
     * "+", so ["eng", "deu"] gives "eng+deu"; a null or empty list leaves the language string
     * empty.
     */
    public static TessBaseAPI createEngine(Context context, List<String> languages,
                                            TessBaseAPI.ProgressNotifier listener) {

        String lang = "";
        if(languages != null && languages.size() > 0) {
            for (String language : languages) {
                if (!LanguageManager.checkLanguageInstalled(context, language)) {
                    return null;
                }

                if (!lang.isEmpty()) {
                    lang += "+";
                }

                lang += language;
            }
        }

        String tessdataDir = LanguageManager.getTessdataDir();
        // Cuts off the last path segment, so "/data/ocr/tessdata" gives "/data/ocr"; init expects
        // the folder that contains tessdata.
        String dataPath = tessdataDir.substring(0, tessdataDir.lastIndexOf(File.separator));

        // Populate other parameters
        List<String> parameters = new ArrayList<String>();
        // Names and values are matched by position when passed to init, so every add to parameters
        // needs its partner added here.
        List<String> values = new ArrayList<String>();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Turning dictionaries off sets seven dictionary-loading variables to "F".
        if (pref.getBoolean("pref_disable_dictionary", false)) {
            // dictionaries
            parameters.add("load_system_dawg");
            values.add("F");
            parameters.add("load_freq_dawg");
            values.add("F");
            parameters.add("load_punc_dawg");
            values.add("F");
            parameters.add("load_number_dawg");
            values.add("F");
            parameters.add("load_unambig_dawg");
            values.add("F");
            parameters.add("load_bigram_dawg");
            values.add("F");
            parameters.add("load_fixed_length_dawgs");
            values.add("F");

        }
        if (pref.getBoolean("pref_numeric_mode", false)) {
            // numeric mode
            parameters.add("classify_bln_numeric_mode");
            values.add("1");
        }

        // An empty whitelist or blacklist, the default, adds no variable.
        String whitelist = pref.getString("pref_char_whitelist", "");
        if (!whitelist.isEmpty()) {
            parameters.add("tessedit_char_whitelist");
            values.add(whitelist);
        }

        String blacklist = pref.getString("pref_char_blacklist", "");
        if (!blacklist.isEmpty()) {
            parameters.add("tessedit_char_blacklist");
            values.add(blacklist);
        }

        // These settings apply only when the whole language string is exactly one of these codes;
        // a mix such as "jpn+eng" skips them.
        if(lang.equals("chi_sim") || lang.equals("chi_tra") || lang.equals("jpn") || lang.equals("kor")){

            // settings for Chinese, Japanese and Korean
            parameters.add("chop_enable");
            values.add("T");

            parameters.add("use_new_state_cost");
            values.add("F");
            parameters.add("segment_segcost_rating");
            values.add("F");
            parameters.add("enable_new_segsearch");
            values.add("0");
            parameters.add("language_model_ngram_on");
            values.add("0");
            parameters.add("textord_force_make_prop_words");
            values.add("F");

            parameters.add("edges_max_children_per_outline");
            values.add("40");
        }

        TessBaseAPI baseApi = new TessBaseAPI(listener);

        // With no variables the simpler init is used; with them, the default engine mode is passed
        // explicitly alongside the arrays.
        if(parameters.size() > 0)
            baseApi.init(dataPath, lang, TessBaseAPI.OEM_DEFAULT, parameters.toArray(new String[parameters.size()]), values.toArray(new String[values.size()]));
        else
            baseApi.init(dataPath, lang);

        // The mode is stored as a string and defaults to "6"; a value that is not a number makes
        // parseInt throw NumberFormatException.
        baseApi.setPageSegMode(Integer.parseInt(pref.getString("pref_ocr_mode", "6")));

        return baseApi;
    }
}

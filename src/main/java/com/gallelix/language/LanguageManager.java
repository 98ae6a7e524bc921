/*
 * A static registry of the supported languages and their storage and download locations. Languages
 * are described by parallel lists with matching indexes: getNameForCode and getSizeForCode find a
 * code in codes and read the same index in another list, falling back to defaults when the code is
 * absent. getTessdataDir builds and creates the data directory on external storage. getUrlForCode
 * returns a download template with a %s slot for the code: a single-file source for codes in
 * altLanguages, and a tar.gz archive for the rest.
 */
package com.gallelix.language;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.gallelix.ocr.StringIds;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Manager for languages that have code names.
 *
 */
public class LanguageManager {
	private static LanguageManager instance = null;
	
	/**
	 * Returns the data directory for Tesseract and creates the folder should
	 * it not exist.
	 * @return The data path for Tesseract, or an empty string if it is not available.
	 */
	public static String getTessdataDir() {
		String tessdataDir = "";
		// Returns "" instead of a path when storage is unmounted, and callers must handle that.
		if ( isExternalStorageMounted() ) {
			File dir = new File( Environment.getExternalStorageDirectory().toString() + File.separator + "com.example.ocrlibrary" + File.separator + "tesseract-ocr" + File.separator + "tessdata" );
			// mkdirs also fails if the directory appeared meanwhile, so isDirectory decides
			// whether that counts as a real failure.
			if (!dir.exists() && !dir.mkdirs())
			{
				if (!dir.isDirectory())
				{
					// Problem creating tessdata folder
					Log.e( "LanguageManager","Tesseract directory not created");
					return "";
				}
			}
			tessdataDir = dir.getPath();
		} else {
			Log.v("LanguageManager", "External storage is not mounted.");
		}

		return tessdataDir;
	}
	
	/**
	 * Checks if external storage is mounted.
	 * 
	 * @return true if external storage is mounted.
	 */
	private static boolean isExternalStorageMounted() {
		boolean extStorageAvailable = false;
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			extStorageAvailable = true;
		} else {
			Log.v("LanguageManager", "External storage is not mounted.");
		}

		return extStorageAvailable;
	}
	
	/**
	 * Parallel lists of the language codes and their attributes,
	 * matched by index.
	 */
	public static List<String> 
	codes = Arrays.asList(
			"afr","sqi","grc","ara","aze","ben","eus","bel","bul","cat","chr","chi_sim","chi_tra",
			"hrv","ces","dan","nld","eng","epo","epo_alt","est","fin","frk","fra","glg","deu",
			"ell","guj","heb","hin","hun","isl","ind","ita_old","ita","jpn","kan","kor",
			"lav","lit","mkd","msa","mal","mlt","equ","enm","frm","nor","ori","per","pol",
			"por","pan","ron","rus","srp","slk","slv","spa_old","spa","swa","swe","tgl",
			"tam","tel","tha","tur","ukr","vie");
			
			/**
			 * Each name sits at its code's index, e.g. index 17 holds "eng" and "English".
			 */
			public static List<String> 
	names = Arrays.asList(
			"Afrikaans","Albanian","Ancient Greek","Arabic","Azerbaijani","Bangla/Bengali",
			"Basque","Belarusian","Bulgarian","Catalan","Cherokee","Chinese (Simplified)",
			"Chinese (Traditional)","Croatian","Czech","Danish","Dutch","English",
			"Esperanto","Esperanto (alternative)","Estonian","Finnish","Frankish","French",
			"Galician","German","Greek","Gujarati","Hebrew","Hindi","Hungarian","Icelandic",
			"Indonesian","Italian (Old)","Italian","Japanese","Kannada","Korean","Latvian",
			"Lithuanian","Macedonian","Malay","Malayalam","Maltese","Maths equation",
			"Middle English (1100-1500)","Middle French (ca. 1400-1600)","Norwegian","Oriya",
			"Persian","Polish","Portuguese","Punjabi","Romanian","Russian","Serbian (Latin)",
			"Slovakian","Slovenian","Spanish (old)","Spanish","Swahili","Swedish","Tagalog",
			"Tamil","Telugu","Thai","Turkish","Ukrainian","Vietnamese");
			
			/**
			 * Size labels that Language.getDisplayName joins to the name; index 17 gives "12.1 MB"
			 * for English.
			 */
			public static List<String> 
	sizes = Arrays.asList("1.0 MB","1.6 MB","3.3 MB","6.3 MB","1.4 MB","6.5 MB","1.6 MB","1.2 MB","1.5 MB","1.6 MB","302 kB","17.1 MB","23.8 MB","1.8 MB","1021 kB","2.5 MB","1.1 MB","12.1 MB","1.2 MB","1.4 MB","1.8 MB","962 kB","5.6 MB","6.2 MB","1.6 MB","1.7 MB","845 kB","6.8MB","1.0 MB","9.6 MB","3.0 MB","1.6 MB","1.8 MB","3.3 MB","6.8 MB","13.1 MB","4.2 MB","5.2 MB","1.7 MB","1.7 MB","1.1 MB","1.6 MB","5.8 MB","1.4 MB","808 kB","610 kB","4.9 MB","2.1 MB","3.6 MB","20.9 MB","6.7 MB","898 kB","6.3 MB","904 kB","8.8 MB","1.7 MB","2.4 MB","1.5 MB","5.4 MB","9.4 MB","745 kB","2.3 MB","1.4 MB","3.4 MB","5.8 MB","3.7 MB","3.4 MB","924 kB","2.1 MB");
			
			public static List<String> 
	urls = Arrays.asList("af","sq","el","ar","az","bn","eu","be","bg","ca","","zh-CN","zh-TW","hr","cs","da","nl","en","eo","eo",
			"et","fi","","fr","gl","de","el","gu","he","hi","hu","is","id","it","it","ja","kn","ko","lv","lt","mk","ms","ml","mt","",
			"","","no","or","fa","pl","pt","pa","ro","ru","sr","sk","sl","es","es","sw","sv","tl","ta","te","th","tr","uk","vi");
			
			/**
			 * Codes whose data is fetched as one traineddata file; Language skips both extraction
			 * and path stripping for them.
			 */
			public static List<String> 
	altLanguages = Arrays.asList("guj","ori","pan","per","tel");
	
	/**
	 * Method to get the name of the language for a given code.
	 */
	public static String getNameForCode( String code ) {
		int index = codes.indexOf( code );
		// "Unknown" matches the default name a Language starts with.
		return ( index != -1 ) ? names.get( index ) : "Unknown";
	}
	
	/**
	 * The language is valid only if the language is installed.
	 * This is determined from the file's existence rather than
	 * other metrics such as size or range of file sizes.
	 * @return true if language data is valid, otherwise false.
	 */
	public static boolean checkLanguageInstalled( Context context, String code ) {
    	boolean langIsValid = false;
    	
    	// Builds a throwaway Language just to run refreshInstalled, which also writes the result
    	// to shared preferences.
    	Language lang = new Language( context, LanguageManager.getNameForCode( code ), LanguageManager.getSizeForCode( code ), code );
		lang.refreshInstalled();
		langIsValid = lang.installed;
		if ( !langIsValid ) {
			// The string's format argument names the missing language.
			Toast.makeText( context, context.getString( StringIds.mt_problem_language_file, LanguageManager.getNameForCode( code ) ), Toast.LENGTH_LONG ).show();
		}
    	
    	return langIsValid;
    }
	
	/**
	 * Returns a language object based on code.
	 */
	public static Language createLanguage(Context context, String code) {
        return new Language(context, LanguageManager.getNameForCode(code),
                LanguageManager.getSizeForCode(code), code);
    }
	
	public static String getCodeForName( String name ) {
		int index = names.indexOf( name );
		// Returns "" for an unknown name, unlike the "Unknown" fallback in getNameForCode.
		return ( index != -1 ) ? codes.get( index ) : "";
	}
	
	public static String getSizeForCode( String code ) {
		int index = codes.indexOf( code );
		return ( index != -1 ) ? sizes.get( index ) : "? MB";
	}
	
	public static String getUrlForCode( String languageCode ) {
		if ( altLanguages.contains( languageCode ) ) {
			return getAltUrl( languageCode );
		} else {
			// Archive template; %s takes the code, and the downloaded tarball is later unpacked by
			// FileExtractTask.
			return "http://kent.dl.sourceforge.net/project/tesseract-ocr-alt/tesseract-ocr-3.02.%s.tar.gz";
		}
	}
	
	public static String getAltUrl( String languageCode ) {
		// Only "per" has its own template; every other alt code shares the next one.
		if ( languageCode.equals( "per" ) ) {
			return "https://persian-data.example/master/%s.traineddata";
		} else {
			return "https://storage.googleapis.com/google-code-archive-downloads/v2/code.google.com/parichit/%s.traineddata";
		}
	}
}

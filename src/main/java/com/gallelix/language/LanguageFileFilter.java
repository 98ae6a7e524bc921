/*
 * Filename filter keyed on the language's code: for code "spa", "spa.traineddata" passes but
 * "spa_old.traineddata" does not, because the dot must follow the code directly.
 */
package com.gallelix.language;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the files of one language: names that begin with its code and a dot.
 */
public class LanguageFileFilter implements FilenameFilter {
	
	private Language language;
	
	public LanguageFileFilter( Language language ) {
		this.language = language;
	}

	@Override
	public boolean accept( File dir, String name ) {
		return name.startsWith( language.code + "." );
	}
}

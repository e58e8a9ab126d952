/*
 * Uses the default locale unless one is passed; a missing key throws.
 */
package com.belteza.api;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Stand-in for the host application's translations: one resource bundle per language file.
 */
public class Language {
    public static String getTranslatedText(String file, String key) {
        return getTranslatedText(file, key, Locale.getDefault());
    }

    public static String getTranslatedText(String file, String key, Locale locale) {
        return ResourceBundle.getBundle(file, locale).getString(key);
    }
}

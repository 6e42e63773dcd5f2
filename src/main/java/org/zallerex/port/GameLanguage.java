package org.zallerex.port;

import java.util.Arrays;
import java.util.Locale;

public final class GameLanguage {
    static final String[] VALUES = {"system", "english", "german", "italian", "russian", "turkish", "hungarian", "brazilian", "spanish", "polish"};
    static final String[] NAMES = {"System", "English", "Deutsch", "Italiano", "Русский", "Türkçe", "Magyar", "Português (Brasil)", "Español", "Polski"};
    // CODES[i] maps to VALUES[i + 1] because VALUES[0] is "system", so "de" at index 1 gives
    // "german". Unlisted languages fall back to "english".
    private static final String[] CODES = {"en", "de", "it", "ru", "tr", "hu", "pt", "es", "pl"};

    /**
     * Unknown or null values become "system".
     */
    static String validate(String value) {
        for (String candidate : VALUES)
            if (candidate.equals(value)) return candidate;
        return "system";
    }

    static String resolve(String preference, Locale locale) {
        String selected = validate(preference);
        if (!"system".equals(selected)) return selected;
        for (int i = 0; i < CODES.length; ++i)
            if (CODES[i].equals(locale.getLanguage()))
                return VALUES[i + 1];
        return "english";
    }

    /** The language code of a chosen language, such as "ru" for "russian"; null for "system". */
    public static String code(String preference) {
        int index = Arrays.asList(VALUES).indexOf(validate(preference));
        return index > 0 ? CODES[index - 1] : null;
    }
}

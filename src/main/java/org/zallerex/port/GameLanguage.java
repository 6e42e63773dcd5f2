package org.zallerex.port;

import java.util.Locale;

final class GameLanguage {
    static final String[] VALUES = {"system", "english", "german", "italian", "russian", "turkish", "hungarian", "brazilian", "spanish", "polish"};
    static final String[] NAMES = {"System", "English", "Deutsch", "Italiano", "Русский", "Türkçe", "Magyar", "Português (Brasil)", "Español", "Polski"};

    /**
     * Unknown or null values become "system".
     */
    static String validate(String value) {
        for (String candidate : VALUES)
            if (candidate.equals(value)) return candidate;
        return "system";
    }

    static String resolve(String preference, java.util.Locale locale) {
        String selected = validate(preference);
        if (!"system".equals(selected)) return selected;
        // codes[i] maps to VALUES[i + 1] because VALUES[0] is "system", so "de" at index 1 gives
        // "german". Unlisted languages fall back to "english".
        String[] codes = {"en", "de", "it", "ru", "tr", "hu", "pt", "es", "pl"};
        for (int i = 0; i < codes.length; ++i)
            if (codes[i].equals(locale.getLanguage()))
                return VALUES[i + 1];
        return "english";
    }
}

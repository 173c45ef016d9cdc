package com.solnonia.naviBOAT.utils;

/**
 * A language offered in Settings: the locale code stored as user_locale and the label shown in
 * the spinner.
 */
public class LanguagesVal {
    private final String localeCode;
    private final String label;

    public LanguagesVal(String localeCode, String label) {
        this.localeCode = localeCode;
        this.label = label;
    }

    public String getLocaleCode() {
        return localeCode;
    }

    @Override
    public String toString() {
        return label;
    }
}

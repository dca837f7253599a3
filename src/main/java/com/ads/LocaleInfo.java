package com.ads;

import java.util.Locale;

// Locale tag "{language}-{country}", taken once when the class loads.
public final class LocaleInfo {

    public static final String tag = StringDecoder.decode(
        new byte[]{}, new byte[]{});
    public static final String localeTag;

    static {
        Locale locale = Locale.getDefault();
        localeTag = locale.getLanguage() + "-" + locale.getCountry();
    }

    public static final String getLocaleTag() {
        return localeTag;
    }

    public static final String getTag() {
        return tag;
    }
}

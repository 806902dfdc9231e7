/*
 * Holds the app-wide constants in static fields: the log tag, the SharedPreferences file name, the
 * notification and preview settings, and the list of API languages. The language list is filled
 * once, by the static initializer, when the class is first loaded. Each entry pairs a language
 * code with an API host and a display name, and the entries keep the order in which they are
 * added. To support another language, add a line to the initializer.
 */
package com.pelveto.app;

import java.util.ArrayList;

public class Config {

    // Log Tag
    public static final String TAG = "MyLog";

    /**
     * FavoriteManager opens the SharedPreferences file with this name, in MODE_PRIVATE, both to
     * read and to write the favorite ids.
     */
    public static final String preferencesName = "default"; // Get the preferences name

    // Languages available in the API
    public static final ArrayList<LanguageInfo> languagesApi = new ArrayList<>();

    public static final boolean notificationsActiveByDefault = true; // We activate the notifications by default
    public static final int notificationsMaxItems = 4; // Maximum number of displayed notifications
    public static final int notificationsCheckTime = 300; // Delay before displaying a notification again

    public static final int previewsSizeListNormal = 96; // Normal size of the photo previews in the list
    public static final int previewsSizeListLarge = 124; // Larger size of the photo previews in the list


    static {


        // Add all the versions manually to add a new language
        languagesApi.add(new LanguageInfo("fr", "www.photofilters.example", "Français"));
        // The host is set per entry, so a language does not need its own host. For example, fr and
        // ar both use the www host.
        languagesApi.add(new LanguageInfo("en", "en.photofilters.example", "English"));
        languagesApi.add(new LanguageInfo("es", "es.photofilters.example", "Español"));
        languagesApi.add(new LanguageInfo("it", "it.photofilters.example", "Italiano"));
        languagesApi.add(new LanguageInfo("de", "de.photofilters.example", "Deutsch"));
        languagesApi.add(new LanguageInfo("pt", "pt.photofilters.example", "Português"));
        languagesApi.add(new LanguageInfo("ru", "ru.photofilters.example", "Русский"));
        languagesApi.add(new LanguageInfo("ar", "www.photofilters.example", "العربية"));
        languagesApi.add(new LanguageInfo("tr", "tr.photofilters.example", "Türkçe"));
        // hi is paired with the en host and not with a host of its own.
        languagesApi.add(new LanguageInfo("hi", "en.photofilters.example", "हिन्दी"));
        languagesApi.add(new LanguageInfo("ja", "ja.photofilters.example", "日本語"));
        languagesApi.add(new LanguageInfo("zh", "zh.photofilters.example", "中文"));
        languagesApi.add(new LanguageInfo("th", "th.photofilters.example", "ภาษาไทย"));
        languagesApi.add(new LanguageInfo("bg", "bg.photofilters.example", "Български"));
        languagesApi.add(new LanguageInfo("el", "el.photofilters.example", "Ελληνικά"));
        languagesApi.add(new LanguageInfo("sv", "sv.photofilters.example", "Svenska"));
        languagesApi.add(new LanguageInfo("fi", "fi.photofilters.example", "Suomi"));
        languagesApi.add(new LanguageInfo("sr", "sr.photofilters.example", "Srpski"));
        languagesApi.add(new LanguageInfo("sk", "sk.photofilters.example", "Slovenčina"));
        languagesApi.add(new LanguageInfo("pl", "pl.photofilters.example", "Polski"));
        languagesApi.add(new LanguageInfo("no", "no.photofilters.example", "Norsk"));
        languagesApi.add(new LanguageInfo("nl", "nl.photofilters.example", "Nederlands"));
        languagesApi.add(new LanguageInfo("hu", "hu.photofilters.example", "Magyar"));
        languagesApi.add(new LanguageInfo("lt", "lt.photofilters.example", "Lietuvių"));
        languagesApi.add(new LanguageInfo("lv", "lv.photofilters.example", "Latviešu"));
        languagesApi.add(new LanguageInfo("id", "id.photofilters.example", "Indonesia"));
        languagesApi.add(new LanguageInfo("hr", "hr.photofilters.example", "Hrvatski"));

    }

}

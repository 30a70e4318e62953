package com.valbenia.minikeeper;

import android.app.Application;
import android.content.Context;

import com.valbenia.minikeeper.utils.LanguageUtil;
import com.valbenia.minikeeper.utils.SimpleSharedPreferences;

import java.util.Locale;

/**
 * Keeps the application context for the static helpers and applies the saved language at start.
 */
public class MainApplication extends Application {
    private static Context context;

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the language step below, which reads the preferences through getContext();
        // every static helper depends on this.
        context = this;
        // English when no language has been saved.
        LanguageUtil.updateResources(this, SimpleSharedPreferences.getString("language", Locale.ENGLISH.getLanguage()));
    }
}

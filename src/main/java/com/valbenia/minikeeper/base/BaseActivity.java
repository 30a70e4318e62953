package com.valbenia.minikeeper.base;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.valbenia.minikeeper.utils.LanguageUtil;
import com.valbenia.minikeeper.utils.SimpleSharedPreferences;

import java.util.Locale;

/**
 * Base of every screen: resolves the screen's resources in the saved language before its views are
 * created.
 */
public class BaseActivity extends AppCompatActivity {
    protected final String TAG = getClass().getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before super.onCreate so views inflated by subclasses use the saved language;
        // English when none is saved.
        LanguageUtil.updateResources(this, SimpleSharedPreferences.getString("language", Locale.ENGLISH.getLanguage()));
        super.onCreate(savedInstanceState);
    }
}

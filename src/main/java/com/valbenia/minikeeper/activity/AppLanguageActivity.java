/*
 * Lists the selectable interface languages as two-letter codes. It hands them to LanguagesAdapter
 * together with the code currently stored under the "language" preference.
 */
package com.valbenia.minikeeper.activity;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valbenia.minikeeper.R;
import com.valbenia.minikeeper.adapter.LanguagesAdapter;
import com.valbenia.minikeeper.base.BaseActivity;
import com.valbenia.minikeeper.utils.SimpleSharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 语言设置界面 activity
 */
public class AppLanguageActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private LanguagesAdapter adapter;
    private List<String> languages = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_language);
        recyclerView = findViewById(R.id.rv_language);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        initLanguageData();
        // Falls back to "en" when no language has been saved, which matches the first entry.
        String selectLanguage = SimpleSharedPreferences.getString("language", Locale.ENGLISH.getLanguage());
        adapter = new LanguagesAdapter(this, languages, selectLanguage);
        recyclerView.setAdapter(adapter);
    }

    /**
     * The order added here is the order shown in the list.
     */
    private void initLanguageData() {
        languages.add("en");
        languages.add("de");
        languages.add("es");
        languages.add("fr");
        languages.add("it");
        languages.add("ja");
        languages.add("pt");
        languages.add("ru");
        languages.add("zh");
        languages.add("el");
    }

    public void goBack(View view) {
        finish();
    }
}

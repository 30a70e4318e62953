/*
 * Settings screen. Two segmented switches save the upload flag and the C/F temperature unit
 * through SimpleTools as soon as they change, and two rows open the help and language screens.
 * initData shows the stored values, the language title, the version name and the last known
 * location. Both ways of leaving report RESULT_OK.
 */
package com.valbenia.minikeeper.activity;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valbenia.minikeeper.BuildConfig;
import com.valbenia.minikeeper.R;
import com.valbenia.minikeeper.base.BaseActivity;
import com.valbenia.minikeeper.utils.LanguageUtil;
import com.valbenia.minikeeper.utils.SimpleSharedPreferences;
import com.valbenia.minikeeper.utils.SimpleTools;

import java.util.Locale;

import info.hoang8f.android.segmented.SegmentedGroup;

/**
 * 设置界面 activity
 */
public class AppSettingsActivity extends BaseActivity {

    private SegmentedGroup segmentedUpload;
    private SegmentedGroup segmentedCF;
    private TextView text_language_value;
    private TextView text_version_value;
    private TextView textLat;
    private TextView textLon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_settings);
        initViews();
        initData();
    }

    public void goBack(View view) {
        // Matches the back key handler below, so the caller gets RESULT_OK whichever way the user
        // leaves.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        finish();
    }

    private void initViews() {
        this.text_version_value = findViewById(R.id.text_version_value);
        this.text_language_value = findViewById(R.id.text_language_value);
        this.textLat = findViewById(R.id.text_location_lat);
        this.textLon = findViewById(R.id.text_location_lon);
        this.segmentedUpload = findViewById(R.id.segmented_switch);
        this.segmentedCF = findViewById(R.id.segmented_cf);
        RelativeLayout rowItemHelp = findViewById(R.id.row_item_help);
        RelativeLayout rowItemLanguage = findViewById(R.id.row_item_language);

        rowItemHelp.setOnClickListener(v -> {
            Intent intent = new Intent(this, AppHelpActivity.class);
            startActivity(intent);
        });

        rowItemLanguage.setOnClickListener(v -> {
            Intent intent = new Intent(this, AppLanguageActivity.class);
            startActivity(intent);
        });

        // These listeners are attached before initData runs, so its check() calls also fire them
        // and write back the values just read.
        segmentedUpload.setOnCheckedChangeListener((group, checkedId) -> {
            boolean isOn = checkedId == R.id.segmented_on;
            SimpleTools.saveUploadState(isOn);
        });

        segmentedCF.setOnCheckedChangeListener((group, checkedId) -> {
            // Any id other than segmented_c saves "F".
            if (checkedId == R.id.segmented_c) {
                SimpleTools.saveTempUnit("C");
            } else {
                SimpleTools.saveTempUnit("F");
            }
        });
    }

    private void initData() {
        String tempUnit = SimpleTools.getTempUnit();
        if (SimpleTools.getUploadState()) {
            this.segmentedUpload.check(R.id.segmented_on);
        } else {
            this.segmentedUpload.check(R.id.segmented_off);
        }

        // Any stored unit other than "C" selects the Fahrenheit segment.
        if (tempUnit.equals("C")) {
            this.segmentedCF.check(R.id.segmented_c);
        } else {
            this.segmentedCF.check(R.id.segmented_f);
        }

        String language = SimpleSharedPreferences.getString("language", Locale.ENGLISH.getLanguage());
        this.text_language_value.setText(LanguageUtil.getLanguageTitle(language));
        this.text_version_value.setText(BuildConfig.VERSION_NAME);

        Location location = SimpleTools.getLastKnownLocation(this);
        // Without a known location, both texts keep their layout defaults. Otherwise the raw
        // values are shown, for example "Lat:48.137".
        if (location != null) {
            String lat = "Lat:" + location.getLatitude();
            this.textLat.setText(lat);
            String lon = "Lon:" + location.getLongitude();
            this.textLon.setText(lon);
        }
    }
}

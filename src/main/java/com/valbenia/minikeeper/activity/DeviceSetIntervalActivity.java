/*
 * Shows a fixed list of sampling intervals. It passes them to IntervalAdapter along with the
 * current value taken from the "interval" intent extra.
 */
package com.valbenia.minikeeper.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valbenia.minikeeper.R;
import com.valbenia.minikeeper.adapter.IntervalAdapter;
import com.valbenia.minikeeper.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 设置采集间隔界面 activity
 */
public class DeviceSetIntervalActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private IntervalAdapter adapter;
    private List<Integer> intervalList = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_set_interval);
        Intent intent = getIntent();
        // 60 is used when the caller sends no extra.
        int interval = intent.getIntExtra("interval", 60);
        recyclerView = findViewById(R.id.rv_interval);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        initIntervalData();
        adapter = new IntervalAdapter(this, intervalList, interval);
        recyclerView.setAdapter(adapter);
    }

    /**
     * The values are added in ascending order, which is the display order, and they include the
     * default of 60.
     */
    private void initIntervalData() {
        intervalList.add(10);
        intervalList.add(30);
        intervalList.add(60);
        intervalList.add(120);
        intervalList.add(300);
        intervalList.add(600);
        intervalList.add(1800);
    }

    public void goBack(View view) {
        finish();
    }
}

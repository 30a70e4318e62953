/*
 * Shows the splash layout for one second, then starts HomeActivity and finishes. onDestroy removes
 * the pending start, so leaving the splash early opens nothing.
 */
package com.valbenia.minikeeper.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.valbenia.minikeeper.R;
import com.valbenia.minikeeper.base.BaseActivity;

public class SplashActivity extends BaseActivity {
    /**
     * Created while the activity is constructed on the main thread, so the runnable runs on that
     * thread.
     */
    private Handler mHandler = new Handler();
    private Runnable mRunnable = () -> {
                startActivity(new Intent(getApplicationContext(), HomeActivity.class));
                finish();
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        mHandler.postDelayed(mRunnable, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        mHandler.removeCallbacks(mRunnable);
    }
}

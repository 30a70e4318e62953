/*
 * Runs the launch path under Robolectric: the splash screen starts Home after about one second,
 * and Home with no saved devices shows the add row and hides the status text.
 */
package com.valbenia.minikeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.valbenia.minikeeper.activity.HomeActivity;
import com.valbenia.minikeeper.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashOpensHomeAfterOneSecondAndEmptyHomeShowsAddRow() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // At 900 ms no screen has been started yet; the further 200 ms below crosses the
        // one-second mark.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertEquals(null, shadowOf(splash).peekNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        RecyclerView list = home.findViewById(R.id.list_device);
        // measure(0, 0) passes unspecified specs; the layout call gives the list a real size so
        // that it creates its child rows.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        // The preferences are empty, so SimpleDB returns an empty device list and the first row
        // holds the add-device button.
        Button add = list.getChildAt(0).findViewById(R.id.home_add_device_btn);
        assertNotNull(add);
        assertEquals(View.GONE, home.findViewById(R.id.text_status).getVisibility());
    }
}

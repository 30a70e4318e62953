/*
 * Checks the app-level screens reached from Home under Robolectric: the upload and
 * temperature-unit settings, the language list and its restart of Home, and the help page with its
 * mail action. Choices are read back through SimpleTools and SimpleSharedPreferences, the same
 * store the screens read when they open. Each test starts with a new Bluetooth manager.
 */
package com.valbenia.minikeeper.activity;

import static com.valbenia.minikeeper.TestSupport.idle;
import static com.valbenia.minikeeper.TestSupport.row;
import static com.valbenia.minikeeper.TestSupport.saveDevice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valbenia.minikeeper.R;
import com.valbenia.minikeeper.TestSupport;
import com.valbenia.minikeeper.hosts.SensorStandIn;
import com.valbenia.minikeeper.utils.SimpleSharedPreferences;
import com.valbenia.minikeeper.utils.SimpleTools;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** App settings, language and help, from Home's settings button. */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetBluetoothManager();
    }

    /**
     * Clicks Home's settings button, checks that this starts AppSettingsActivity, and builds that
     * screen from the started intent.
     */
    private static AppSettingsActivity openSettings(HomeActivity home) {
        home.findViewById(R.id.image_setting).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(AppSettingsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AppSettingsActivity.class, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void choicesAreSavedAndShownAgainWithVersionLanguageAndLocation() {
        // Granting the permission and setting a GPS last-known fix lets
        // SimpleTools.getLastKnownLocation return that fix for the settings screen to show.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location last = new Location(LocationManager.GPS_PROVIDER);
        last.setLatitude(35.6812);
        last.setLongitude(139.7671);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, last);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        AppSettingsActivity settings = openSettings(home);
        // With empty preferences, upload defaults to off, the unit to C and the language to
        // English.
        assertTrue(((RadioButton) settings.findViewById(R.id.segmented_off)).isChecked());
        assertTrue(((RadioButton) settings.findViewById(R.id.segmented_c)).isChecked());
        assertEquals("1.8", text(settings, R.id.text_version_value));
        assertEquals("English", text(settings, R.id.text_language_value));
        // The coordinates are shown after the Lat: and Lon: prefixes with the same four decimals
        // they were given.
        assertEquals("Lat:35.6812", text(settings, R.id.text_location_lat));
        assertEquals("Lon:139.7671", text(settings, R.id.text_location_lon));
        // Each segment click is saved at once; getUploadState and getTempUnit read back the stored
        // strings true and F.
        settings.findViewById(R.id.segmented_on).performClick();
        settings.findViewById(R.id.segmented_f).performClick();
        assertTrue(SimpleTools.getUploadState());
        assertEquals("F", SimpleTools.getTempUnit());

        settings.findViewById(R.id.row_item_help).performClick();
        assertEquals(AppHelpActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        settings.findViewById(R.id.row_item_language).performClick();
        assertEquals(AppLanguageActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // goBack finishes the screen with RESULT_OK.
        settings.goBack(null);
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());

        // The settings screen reads the saved language code each time it opens, so a stored ja
        // shows that language's own name.
        SimpleSharedPreferences.putString("language", "ja");
        AppSettingsActivity again = openSettings(home);
        assertTrue(((RadioButton) again.findViewById(R.id.segmented_on)).isChecked());
        assertTrue(((RadioButton) again.findViewById(R.id.segmented_f)).isChecked());
        assertEquals("日本語", text(again, R.id.text_language_value));
    }

    @Test
    public void fahrenheitChosenInSettingsReachesHome() {
        String address = "A1:00:00:00:00:01";
        saveDevice(address, "Kitchen");
        SensorStandIn sensor = new SensorStandIn(address, "sps");
        // 2500 in hundredths is 25.00 °C, which the Fahrenheit setting shows as 25 × 1.8 + 32 =
        // 77.00℉.
        sensor.temp = 2500;
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        AppSettingsActivity settings = openSettings(home);
        settings.findViewById(R.id.segmented_f).performClick();
        // Back returns to the same Home, and the new unit applies to the reading advertised
        // afterwards.
        settings.onBackPressed();

        sensor.advertise(-60);
        idle(1000);
        View item = row(home.findViewById(R.id.list_device), 0);
        assertEquals("77.00\u2109", ((TextView) item.findViewById(R.id.text_temp)).getText().toString());
    }

    @Test
    public void tappedLanguageIsSavedAppliedAndHomeRestartsInIt() {
        SimpleSharedPreferences.putString("language", "fr");
        AppLanguageActivity screen = Robolectric.buildActivity(AppLanguageActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.rv_language);
        // Ten languages are listed; with French saved, its row 3 shows the check mark and row 0
        // does not.
        assertEquals(10, list.getAdapter().getItemCount());
        View french = row(list, 3);
        assertEquals("Français", ((TextView) french.findViewById(R.id.tv_language_name)).getText().toString());
        assertEquals(View.VISIBLE, french.findViewById(R.id.iv_language_check).getVisibility());
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.iv_language_check).getVisibility());

        View german = row(list, 1);
        assertEquals("Deutsch", ((TextView) german.findViewById(R.id.tv_language_name)).getText().toString());
        // Tapping a row saves its code and restarts Home with NEW_TASK and CLEAR_TASK, which
        // removes the earlier screens from the task.
        german.performClick();
        assertEquals("de", SimpleSharedPreferences.getString("language", null));
        Intent restart = shadowOf(screen).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, restart).setup().get();
        // BaseActivity applies the saved language before super.onCreate, so Home's resources and
        // texts come out in German.
        assertEquals("de", home.getResources().getConfiguration().getLocales().get(0).getLanguage());
        View add = row(home.findViewById(R.id.list_device), 0).findViewById(R.id.home_add_device_btn);
        assertEquals("Sensor hinzufügen", ((TextView) add).getText().toString());
        assertEquals("Deutsch", text(openSettings(home), R.id.text_language_value));
    }

    @Test
    public void helpLoadsTheSupportPageWithASpinnerAndMailsSupport() {
        AppHelpActivity help = Robolectric.buildActivity(AppHelpActivity.class).setup().get();
        WebView web = help.findViewById(R.id.web_view);
        // The help screen loads its support page at start; the spinner shows while a page loads
        // and hides once it has finished.
        assertEquals("https://vendor.example/pages/support", shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        View spinner = help.findViewById(R.id.spin_kit);
        client.onPageStarted(web, "https://vendor.example/pages/support", (Bitmap) null);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        client.onPageFinished(web, "https://vendor.example/pages/support");
        assertEquals(View.GONE, spinner.getVisibility());

        // goEmail wraps an ACTION_SEND mail with the support address and a fixed subject in a
        // chooser, and leaves the help screen open.
        help.goEmail(null);
        Intent chooser = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@vendor.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Feedback:Mini Keeper", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertFalse(help.isFinishing());
    }
}

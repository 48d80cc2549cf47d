/*
 * Launches ActivityMainScreen through AppHost.launch() and checks what it shows and stores. It
 * covers the last location, mode and packet counts taken from preferences and GpsDataStore, the
 * defaults and agreement dialog of a first start, and how the back key behaves depending on
 * whether the activity is the task root. Screen values are read from TextViews by resource id
 * through text().
 */
package cz.ixvovo.TraceMe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.GregorianCalendar;

import cz.ixvovo.TraceMe.provider.GpsDataStore;
import cz.sherlogtrace.movistarcl.traceme.R;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private static String text(ActivityMainScreen activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsStoredFixModeAndCounts() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit() writes synchronously, so every value is in place before launch() creates the
        // screen that reads them.
        prefs.edit().putBoolean("firstRun", true).putBoolean("agreed", true).putBoolean("disableMonitoring", true)
                .putString("gpsMode", "2").putFloat("lastLatitude", 50.08754f).putFloat("lastLongitude", 14.42126f)
                .putFloat("lastAltitude", 250.5f).putFloat("lastSpeed", 5f).putString("lastTime", "16.12. 2026 10:00:00").commit();
        // The second argument marks a row as sent. Two sent rows and one unsent row give the total
        // of 2 and the queue of 1 shown below.
        GpsDataStore.saveToBackup(new byte[64], true, new GregorianCalendar(2026, 0, 1));
        GpsDataStore.saveToBackup(new byte[64], true, new GregorianCalendar(2026, 0, 2));
        GpsDataStore.saveToBackup(new byte[64], false, new GregorianCalendar(2026, 0, 3));

        ActivityMainScreen activity = AppHost.launch();

        // Coordinates are shown rounded to four decimals: 50.08754 becomes 50.0875 and 14.42126
        // becomes 14.4213.
        assertEquals("50.0875", text(activity, R.id.TextViewMainLatitude));
        assertEquals("14.4213", text(activity, R.id.TextViewMainLongitude));
        assertEquals("250.5", text(activity, R.id.TextViewMainAltitude));
        assertEquals("16.12. 2026 10:00:00", text(activity, R.id.TextViewMainTime));
        // The stored speed is converted at 3.6 per unit, so 5 × 3.6 gives the 18.0 km/h shown.
        assertEquals("18.0 km/h", text(activity, R.id.TextViewMainSpeed));
        // gpsMode "2" must be shown as its list entry, Intensive, not as the raw value.
        assertEquals("Intensive", text(activity, R.id.mode));
        assertEquals("2", text(activity, R.id.TextViewMainTotal));
        assertEquals("1", text(activity, R.id.TextViewMainQueue));
    }

    @Test
    public void firstRunAsksForAgreementAndStoresDefaults() {
        ActivityMainScreen activity = AppHost.launch();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // With empty preferences, launching writes these defaults before any dialog is answered.
        assertEquals("0", prefs.getString("gpsMode", null));
        assertTrue(prefs.getBoolean("disableMonitoring", false));
        assertEquals(10, prefs.getInt("distanceInterval", 0));

        // The agreement is the first dialog shown. agreed is stored only after its positive button
        // is pressed and the app has settled.
        AlertDialog agreement = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals(activity.getString(R.string.startDialog), shadowOf(agreement).getMessage().toString());
        agreement.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        assertTrue(prefs.getBoolean("agreed", false));
    }

    @Test
    public void backFinishesOnlyWhenNotTheTaskRoot() {
        ActivityMainScreen activity = AppHost.launch();
        // Both down and up are sent, so the back press is complete whichever event the activity
        // handles. As task root it must stay open and start a HOME-category intent instead of
        // finishing.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());
        assertEquals(Intent.CATEGORY_HOME, shadowOf(activity).getNextStartedActivity().getCategories().iterator().next());

        // Once it is no longer the task root, the same back press must finish the activity.
        shadowOf(activity).setIsTaskRoot(false);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }
}

/*
 * Robolectric tests for the settings screen. Each test instance builds a SettingsActivity and
 * takes the SettingsFragment it hosts under android.R.id.content. Preferences are driven either by
 * opening their dialog and clicking a button through answer, or by clicking them directly. The
 * assertions cover what reset and cache clearing remove or keep, which screen starts next, which
 * service is stopped, and the side effects of writing preferences. JUnit creates a new instance
 * per test method, so every field is rebuilt for each test.
 */
package app.hud;

import static com.quateren.www.quateren.TestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;

import com.quateren.www.quateren.SettingsActivity;
import com.quateren.www.quateren.model.io.models.database.AppDatabase;
import com.quateren.www.quateren.model.io.models.playlist.LockState;
import com.quateren.www.quateren.model.services.MainService;
import com.quateren.www.quateren.presentation.view.activity.StartupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    /**
     * The field order matters: the activity must be fully set up before the fragment lookup, or
     * findFragmentById has nothing to return.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
    final SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    final SettingsFragment fragment = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);

    /**
     * Opens the preference's dialog the way the fragment itself would, then clicks one of its
     * buttons, given as a DialogInterface.BUTTON_* constant. Idling the main looper before and
     * after makes sure the dialog is shown before it is fetched, and that the click's posted work
     * has run before the test asserts anything.
     */
    void answer(String key, int button) {
        fragment.onDisplayPreferenceDialog(fragment.findPreference(key));
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes the next recorded started-activity intent, so each call returns a different one. It
     * throws if no activity was started, which is why the negative-answer check reads the shadow
     * directly instead.
     */
    String nextScreen() {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void listsThePreferences() {
        // Every key the screen must offer; the key is passed as the assertion message so a failure
        // names the missing preference.
        for (String key : new String[]{"aspect_ratio", "buffer_time", "epg_time_shift", "epg_urls",
                "showEpgInListView", "pin", "reset_application", "clear_disk_cache"}) {
            assertNotNull(key, fragment.findPreference(key));
        }
    }

    @Test
    public void resetOnlyWhenConfirmed() throws Exception {
        // Seeds a PIN, database use and a private file, so that reset has something to remove from
        // each store.
        preferences.edit().putString("pin", "1234").commit();
        // Uses the database before reset, so the later tv_database check covers a database the app
        // has opened.
        AppDatabase.getInstance(app).channelDao().allChannels();
        app.openFileOutput("locked.json", 0).close();
        // A negative answer must leave the PIN in place and start no screen.
        answer("reset_application", DialogInterface.BUTTON_NEGATIVE);
        assertEquals("1234", preferences.getString("pin", null));
        assertNull(shadowOf(activity).getNextStartedActivity());

        answer("reset_application", DialogInterface.BUTTON_POSITIVE);
        // The reset work may complete after the click returns, so await idles the looper until the
        // activity is finishing.
        await(() -> activity.isFinishing());
        assertEquals(StartupActivity.class.getName(), nextScreen());
        assertNull(preferences.getString("pin", null));
        assertFalse(app.getDatabasePath("tv_database").exists());
        // Zero files means locked.json, and every other file in the app's files directory, was
        // deleted by reset.
        assertEquals(0, app.fileList().length);
        // Reset must also stop MainService, as the shadow's record of stopped services shows.
        assertEquals(MainService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void clearDiskCacheActsAsAButton() throws Exception {
        // favorites_sync.json is created to check that clearing the disk cache leaves the app's
        // own files alone.
        app.openFileOutput("favorites_sync.json", 0).close();
        java.io.File cached = new java.io.File(app.getCacheDir(), "image");
        assertTrue(cached.createNewFile());
        answer("clear_disk_cache", DialogInterface.BUTTON_POSITIVE);
        // The stored value must be false; the getBoolean default of true makes a missing key fail
        // this check.
        assertFalse(preferences.getBoolean("clear_disk_cache", true));
        await(() -> activity.isFinishing());
        assertEquals("Disk cache cleared successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(StartupActivity.class.getName(), nextScreen());
        assertFalse(cached.exists());
        // The favourites file must survive while the cached image is deleted.
        assertEquals("favorites_sync.json", app.fileList()[0]);
    }

    @Test
    public void timeShiftChangeIsMarkedAndPinIsCleared() {
        // Committing the value directly, with no dialog, must already set the time_shift_changed
        // flag, so the fragment has to react to the preference change itself.
        preferences.edit().putInt("epg_time_shift", 660).commit();
        assertTrue(preferences.getBoolean("time_shift_changed", false));

        LockState.instance().pin = "1234";
        // Clicking the pin preference clears the in-memory PIN held by LockState and confirms this
        // with a toast.
        fragment.findPreference("pin").performClick();
        assertNull(LockState.instance().pin);
        assertEquals("PIN Code set successfully", ShadowToast.getTextOfLatestToast());
    }
}

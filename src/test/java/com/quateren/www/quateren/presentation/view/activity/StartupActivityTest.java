/*
 * Tests the activation screen against a local ActivationServer. It covers the refusal of a bad
 * code and the load_lock flag that stops an automatic activation after a failed playlist load. It
 * also covers reloading the page and showing the soft keyboard. The server's address reaches the
 * app through a system property set in the constructor, before any test builds the activity.
 */
package com.quateren.www.quateren.presentation.view.activity;

import static com.quateren.www.quateren.TestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.inputmethod.InputMethodManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.ActivationServer;

@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {

    final ActivationServer server = new ActivationServer("http://localhost:0/");

    public StartupActivityTest() throws Exception {
        // JUnit builds a new instance for each test, so each test gets its own server and sets the
        // property before starting the screen.
        System.setProperty("activation.server", server.address());
    }

    @After
    public void tearDown() {
        server.close();
    }

    StartupActivity start() {
        return Robolectric.buildActivity(StartupActivity.class).setup().get();
    }

    @Test
    public void activationIsRefusedAndAFailedLoadIsNotRetried() {
        StartupActivity activity = start();
        assertEquals(StartupActivity.PAGE, shadowOf(activity.webView).getLastLoadedUrl());
        // Calls the page's bridge directly rather than going through the web page.
        activity.bridge.activate("1234");
        await(() -> "This activation code is not valid.".contentEquals(activity.message.getText()));
        // The server received exactly one code, the one sent.
        assertEquals("[1234]", server.codes.toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        // With a stored code and load_lock set, the next start shows the load error and clears the
        // lock without activating; the start after that sends the stored code.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("activation_code", "1234").putBoolean("load_lock", true).commit();
        StartupActivity locked = start();
        assertTrue(locked.message.getText().toString().startsWith("The playlist could not be loaded"));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).contains("load_lock"));
        start();
        await(() -> server.codes.size() == 2);
    }

    @Test
    public void retryReloadsPageAndKeyboardShows() {
        StartupActivity activity = start();
        // Loads another page first, so the retry's reload of PAGE can be seen.
        activity.webView.loadUrl("about:blank");
        activity.onRetryRequested();
        assertEquals(StartupActivity.PAGE, shadowOf(activity.webView).getLastLoadedUrl());
        // Asking for the keyboard creates the resizer and shows the soft input.
        activity.onSoftKeyboardRequested(10, 20, 300);
        assertNotNull(activity.resizer);
        InputMethodManager keyboard = (InputMethodManager) RuntimeEnvironment.getApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
    }
}

/*
 * Starts the app's activation screen against a local ActivationServer and prints what happens,
 * instead of asserting. The server's address is passed through the activation.server system
 * property before StartupActivity is built. The test then sends a code through the page bridge,
 * and waits until the server has recorded a code and the screen message is no longer
 * "Activating...".
 */
package com.quateren.www.quateren;

import static com.quateren.www.quateren.TestServer.await;
import static org.robolectric.Shadows.shadowOf;

import com.quateren.www.quateren.presentation.view.activity.StartupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.ActivationServer;

/** Starts the app in Robolectric: the activation screen, then a code sent as the page sends it. */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        // Port 0 lets the server bind any free port; try-with-resources closes it even when await
        // times out.
        try (ActivationServer server = new ActivationServer("http://localhost:0/")) {
            // Set before the activity is built, so the screen can pick up the address when it
            // starts.
            System.setProperty("activation.server", server.address());
            StartupActivity screen = Robolectric.buildActivity(StartupActivity.class).setup().get();
            System.out.println("Screen: " + screen.message.getText() + " | page " + shadowOf(screen.webView).getLastLoadedUrl());
            screen.bridge.activate("0000");
            await(() -> !server.codes.isEmpty() && !"Activating...".contentEquals(screen.message.getText()));
            System.out.println("Page sent code 0000; the activation server saw " + server.codes);
            System.out.println("Screen: " + screen.message.getText());
        }
    }
}

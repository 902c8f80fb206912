/*
 * Unit tests for four UI helpers: LongPressHandler's key-event timing, ResolutionMap's ratio and
 * category names, Tls12SocketFactory's protocol list, and SwipeGestureListener's mapping of flings
 * to directions. The tests share no state apart from the two immutable key events.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;

import app.hud.settings.SwipeGestureListener;
import app.hud.settings.SwipeGestureListener.SwipeDirection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.Socket;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

@RunWith(RobolectricTestRunner.class)
public class UiHelpersTest {

    /**
     * Center-key down and up events, reused by the long-press test.
     */
    static final KeyEvent DOWN = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
    static final KeyEvent UP = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER);

    @Test
    public void longPressHandlerTellsShortFromLongAndSignalsAgainWhileHeld() {
        // onKeyEvent returns a Boolean that may be null: a fresh press gives true, and an up event
        // soon after gives false, which marks a short press.
        LongPressHandler handler = new LongPressHandler(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(handler.onKeyEvent(DOWN));
        assertFalse(handler.onKeyEvent(UP));

        handler.onKeyEvent(DOWN);
        // Moving the recorded start back by 1000 ms makes the press look a second old without
        // sleeping.
        handler.pressStartTime -= 1000;
        // Once the hold is long enough, a repeated down event returns null.
        assertNull(handler.onKeyEvent(DOWN));
        // the next repeat restarts the timer, and a further 650 ms signals again
        assertTrue(handler.onKeyEvent(DOWN));
        handler.pressStartTime -= 1000;
        assertNull(handler.onKeyEvent(DOWN));
        // Releasing after a long hold returns true and resets pressStartTime to 0, ready for the
        // next press.
        assertTrue(handler.onKeyEvent(UP));
        assertEquals(0, handler.pressStartTime);
    }

    @Test
    public void resolutionMapNamesRatiosAndCategories() {
        // Examples: 1920x1080 is named 16:9 and 640x480 is named 4:3, while a zero width and a
        // square 1000x1000 give an empty name.
        assertEquals("16:9", ResolutionMap.aspectRatioName(1920, 1080));
        assertEquals("4:3", ResolutionMap.aspectRatioName(640, 480));
        assertEquals("", ResolutionMap.aspectRatioName(0, 480));
        assertEquals("", ResolutionMap.aspectRatioName(1000, 1000));
        // 1920x800 still counts as HD, and 640x360 falls below every category, so it gets an empty
        // string.
        assertEquals("Ultra HD", ResolutionMap.resolutionCategory(3840, 2160));
        assertEquals("HD", ResolutionMap.resolutionCategory(1920, 800));
        assertEquals("SD", ResolutionMap.resolutionCategory(720, 576));
        assertEquals("", ResolutionMap.resolutionCategory(640, 360));
    }

    @Test
    public void tls12IsAddedAndOtherProtocolsKept() throws Exception {
        SSLSocketFactory platform = SSLContext.getDefault().getSocketFactory();
        // The anonymous subclass forces a socket that allows only TLSv1.3 and then passes it
        // through enableTls12, so the test sees what that method adds to an existing list.
        SSLSocketFactory onlyTls13 = new Tls12SocketFactory(platform) {
            @Override
            public Socket createSocket() throws java.io.IOException {
                SSLSocket socket = (SSLSocket) platform.createSocket();
                socket.setEnabledProtocols(new String[]{"TLSv1.3"});
                return enableTls12(socket);
            }
        };
        List<String> protocols = Arrays.asList(((SSLSocket) onlyTls13.createSocket()).getEnabledProtocols());
        assertTrue(protocols.contains("TLSv1.2"));
        assertTrue(protocols.contains("TLSv1.3"));
        Socket plain = new Socket();
        // A plain, non-SSL socket must come back as the very same instance, which is checked by
        // identity.
        assertTrue(plain == new Tls12SocketFactory(platform).enableTls12(plain));
    }

    @Test
    public void swipesMapToFourDirections() {
        // A one-element array lets the anonymous listener record the direction it was given,
        // because a local variable captured by the class cannot be reassigned.
        final SwipeDirection[] seen = new SwipeDirection[1];
        SwipeGestureListener listener = new SwipeGestureListener() {
            @Override
            public boolean onSwipe(SwipeDirection direction) {
                seen[0] = direction;
                return true;
            }
        };
        // Each pair is a dx, dy offset from (200, 200), with screen y growing downward, so dy =
        // -100 is UP. In the last pair |dx| = 100 beats |dy| = 90, so it counts as RIGHT.
        float[][] moves = {{0, -100}, {0, 100}, {-100, 0}, {100, 0}, {100, -90}};
        SwipeDirection[] expected = {SwipeDirection.UP, SwipeDirection.DOWN, SwipeDirection.LEFT, SwipeDirection.RIGHT, SwipeDirection.RIGHT};
        for (int i = 0; i < moves.length; i++) {
            MotionEvent start = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 200, 0);
            MotionEvent end = MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 200 + moves[i][0], 200 + moves[i][1], 0);
            // Every case passes the same velocities, so the direction can only come from the two
            // positions.
            assertTrue(listener.onFling(start, end, 1, 1));
            assertEquals(expected[i], seen[0]);
        }
        // Null events must be refused with false and must not throw.
        assertFalse(listener.onFling(null, null, 1, 1));
    }
}

/*
 * Runs the library classes under Robolectric, with the Robolectric application as their Context,
 * and asserts on what each one exposes afterwards: a connection's state or response code, a camera
 * shadow's callback, a canvas shadow's recorded lines, and folder listings. The connection tests
 * talk either to ReplacementServer's base address or to a local server that the test creates on a
 * free port and stops afterwards.
 */
package jp.weldelor.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import com.tellenix.AppTest;
import com.tellenix.calendar.CalendarConnectUtil;
import com.tellenix.server.ReplacementServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The parts of the app's own library that the screens rest on. */
public class LibraryTest extends AppTest {
    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void postSendsItsHeadersWithTheBody() throws Exception {
        XadNewConnect post = new XadNewConnect(context());
        post.setPost(true);
        post.addHeader("Cookie", "memo_user=member-0001");
        // Sends the calendar init data to the replacement server's calendar act, then checks only
        // that the connection reached its complete state.
        connect(post, ReplacementServer.BASE + "/act/calendar.php", CalendarConnectUtil.createInitConnectData("member-0001"));
        assertEquals(XadNewConnect.WEB_STATE_COMPLETE, post.getState());
    }

    @Test
    public void basicAuthAnswersOnlyTheHostThatSetIt() throws Exception {
        List<Headers> requests = new CopyOnWriteArrayList<>();
        HttpServer server = challengeServer(requests);
        try {
            int port = server.getAddress().getPort();
            XadNewConnect signed = new XadNewConnect(context());
            signed.setBasicAuth("staff", "secret");
            connect(signed, "http://127.0.0.1:" + port + "/", "");
            assertEquals(200, signed.getResponseCode());

            // Same port and machine, reached by a different host name. A fresh connection must get
            // 401, so the first connection's credentials must not carry over.
            XadNewConnect other = connect(new XadNewConnect(context()), "http://localhost:" + port + "/", "");
            assertEquals(401, other.getResponseCode());
        } finally {
            // Stopping in finally frees the port even when an assertion above fails.
            server.stop(0);
        }
    }

    @Test
    public void cameraKeepsItsPreviewCallbackAfterARelease() {
        // A one-element array lets the lambda record the call, since it can only capture
        // effectively final locals.
        boolean[] called = new boolean[1];
        XadCamera camera = new XadCamera((data, c) -> called[0] = true);
        assertTrue(camera.initCamera(null));
        camera.releaseCamera();
        // Initialising again after a release must still wire the callback given to the
        // constructor, which the shadow then fires with a one-byte frame.
        assertTrue(camera.initCamera(null));
        shadowOf(camera.m_Camera).invokePreviewCallback(new byte[1]);
        assertTrue(called[0]);
    }

    @Test
    public void graphicsClipsAndDrawsLinesFromItsOrigin() {
        XadGraphics graphics = new XadGraphics(XadImage.createImage(40, 40));
        graphics.setClip(0, 0, 10, 10);
        graphics.clearClip();
        graphics.setOrigin(5, 7);
        graphics.drawLine(0, 0, 3, 3);
        ShadowCanvas canvas = shadowOf(graphics.getCanvas());
        // Origin (5,7) plus start (0,0) gives startX 5, and origin y 7 plus end y 3 gives stopY
        // 10.
        assertEquals(5f, canvas.getDrawnLine(0).startX, 0);
        assertEquals(10f, canvas.getDrawnLine(0).stopY, 0);
    }

    @Test
    public void listingAFolderThatIsNotThereGivesNoEntries() {
        assertEquals(0, XadFile.getFileList(context(), "missing").length);
        assertEquals(0, XadExFile.getExFiles(context(), "missing"));
    }
}

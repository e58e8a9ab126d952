/*
 * Exercises the tool through the host's entry points: frames from Host.render with the eye 50
 * above the origin, pick colours, clicks sent to the mouse listeners, and an Escape key event. A
 * local CameraServer supplies the live feed. View, angle, first-person mode, pick and
 * position-tool flag are all static, so each test resets them.
 */
package com.belteza.fov;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import camera.CameraServer;

import com.belteza.api.Api;
import com.belteza.api.data.DataObject;
import com.belteza.api.rendering.BeltezaPickUtil;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.ui.view.ViewTracker;
import com.belteza.fov.codecs.MJPEGStream;
import com.jogamp.opengl.TraceGL2;

import gov.nasa.worldwind.geom.Vec4;

import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URI;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JPanel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The tool's render layer, its clicks on the 3D view and Escape, as the host calls them.
 */
class ViewTest {
    private static FOVTool tool;

    @BeforeAll
    static void start() throws Exception {
        tool = new FOVTool(Host.context());
        Api.fireStartup();
    }

    @BeforeEach
    void lookDownOnTheScene() {
        RenderSettings.alignView(new Vec4(0, 0, 50), Vec4.ZERO, Vec4.UNIT_Y);
        ViewTracker.setFOV(60);
        ViewTracker.setFPV(false);
    }

    @AfterEach
    void closeCameras() {
        tool.close();
        // Picking colour 0, the cleared background, resets the pick before the next test.
        BeltezaPickUtil.pick(0);
        DataObject.positionToolActive = false;
    }

    private static FOVObject camera(Vec4 position, String uri) throws Exception {
        FOVObject saved = new FOVObject(Host.context(), "Gate", position);
        saved.setEnabled(true);
        saved.setCameraURI(uri);
        return (FOVObject) tool.createObjectDBNode(saved.toDBNode());
    }

    private static void escape() {
        KeyboardFocusManager.getCurrentKeyboardFocusManager().dispatchKeyEvent(
                new KeyEvent(new JPanel(), KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED));
    }

    private static void waitFor(BooleanSupplier condition) {
        // Polls up to 150 times at 100 ms, about 15 s, then asserts once more so that a timeout
        // fails the test.
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            Api.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static boolean blue(int rgb) {
        // Blue channel above 200 and red below 50; green is not checked.
        return (rgb & 0xFF) > 200 && rgb >> 16 < 50;
    }

    private static int liveTextures() {
        int live = 0;
        // Counts the texture names 1 to 999 that exist now; only the change between two counts is
        // compared.
        for (int name = 1; name < 1000; name++) {
            live += Host.gl().glIsTexture(name) ? 1 : 0;
        }
        return live;
    }

    @Test
    void drawsATranslucentFrustumOfCornerDistanceRangeOverCosSquaredHalfFovOrangeWhenPicked() throws Exception {
        FOVObject camera = camera(Vec4.ZERO, "");
        ByteArrayOutputStream trace = new ByteArrayOutputStream();
        // TraceGL2 logs every GL call as text, so the drawn vertices can be parsed from it.
        Host.render(new TraceGL2(Host.gl(), new PrintStream(trace)), false);
        Matcher vertex = Pattern.compile("glVertex3d\\(<double> (\\S+), <double> (\\S+), <double> (\\S+)\\)").matcher(trace.toString());
        double corner = 0;
        while (vertex.find()) {
            corner = Math.max(corner, new Vec4(Double.parseDouble(vertex.group(1)), Double.parseDouble(vertex.group(2)), Double.parseDouble(vertex.group(3))).getLength3());
        }
        // With the default range 5 and FOV 45, the half angle is 22.5°, so cos² = 0.8536 and the
        // farthest corner lies 5/0.8536 ≈ 5.858 from the camera.
        assertEquals(5 / Math.pow(Math.cos(Math.toRadians(22.5)), 2), corner, 1e-9);

        // (0, 2.5) is halfway along the frustum, which points along +Y from the origin.
        int green = Host.pixel(false, 0, 2.5);
        // Only green, and below 255, because the frustum is translucent over the black background.
        assertTrue(green >> 16 == 0 && (green >> 8 & 0xFF) > 100 && (green >> 8 & 0xFF) < 255);
        assertSame(camera, Host.pick(0, 2.5));
        // Drawn again after the pick, the same point turns orange: red above green, and green
        // above 0.
        int orange = Host.pixel(false, 0, 2.5);
        assertTrue(orange >> 16 > (orange >> 8 & 0xFF) && (orange >> 8 & 0xFF) > 0);
    }

    @Test
    void drawsNothingDisabledNorInThePickPassWhileThePositionToolIsActive() throws Exception {
        FOVObject camera = camera(Vec4.ZERO, "");
        DataObject.positionToolActive = true;
        // While the position tool is active, the camera is left out of the pick pass but is still
        // drawn.
        assertNull(Host.pick(0, 2.5));
        assertTrue(Host.pixel(false, 0, 2.5) != 0);

        camera.setEnabled(false);
        // Disabled, the camera draws nothing and the cleared black shows.
        assertEquals(0, Host.pixel(false, 0, 2.5));
    }

    @Test
    void aClickShowsTheLiveFeedAndASecondClickOrCloseDisconnects() throws Exception {
        CameraServer server = new CameraServer(0);
        FOVObject camera = camera(Vec4.ZERO, server.getURI());
        assertSame(camera, Host.pick(0, 2.5));
        // Counted before the first click, so the feed's texture is the only extra one.
        int textures = liveTextures();
        Host.click(1);
        // The camera icon while connecting, then the camera's frames
        assertEquals(0xFFFFFF, Host.pixel(false, 0, -1.5));
        waitFor(() -> blue(Host.pixel(false, 0, -1.5)));
        assertEquals(1, server.getClients());
        // Each new frame's texture replaces the last one
        for (int i = 0; i < 10; i++) {
            Api.sleep(100);
            Host.pixel(false, 0, -1.5);
        }
        assertEquals(textures + 1, liveTextures());

        Host.click(1);
        assertEquals(0, Host.pixel(false, 0, -1.5));
        waitFor(() -> server.getClients() == 0);

        Host.click(1);
        waitFor(() -> blue(Host.pixel(false, 0, -1.5)));
        // Closing the camera while the feed runs must also drop the connection.
        camera.close();
        waitFor(() -> server.getClients() == 0);
        server.close();
    }

    @Test
    void aStreamThatTheCameraEndsDisconnects() throws Exception {
        CameraServer server = new CameraServer(0);
        MJPEGStream stream = new MJPEGStream();
        assertTrue(stream.connect(new URI(server.getURI())));
        // close() shuts only the listening socket. Each serving loop checks it after every frame
        // and stops, which closes the client's socket.
        server.close();
        waitFor(() -> !stream.isConnected());
    }

    @Test
    void aMalformedURIOrAPortWithNoServerGivesNoStream() throws Exception {
        int port;
        // Binding port 0 and closing at once leaves a port that is very likely free, so the
        // connection is refused.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        FOVStreamHelper stream = new FOVStreamHelper();
        assertFalse(stream.getStream("http://127.0.0.1:" + port + "/video.mjpg"));
        assertFalse(stream.getStream("not a uri"));
        assertNull(stream.getImage());
    }

    @Test
    void aDoubleClickLooksThroughTheCameraAndEscapeRestoresTheView() throws Exception {
        FOVObject camera = camera(new Vec4(1, 2, 0), "not a uri");
        camera.setFov(30);
        // (1, 4.5) is 2.5 ahead of the camera at (1,2,0) along +Y.
        assertSame(camera, Host.pick(1, 4.5));
        Host.click(1);
        Host.click(2);
        assertEquals(new Vec4(1, 2, 0), RenderSettings.camera.eye);
        // Looking through the camera puts the eye on it, the centre one unit ahead along heading 0
        // (+Y), Z up, and the view angle at the camera's FOV of 30.
        assertEquals(new Vec4(1, 3, 0), RenderSettings.camera.centre);
        assertEquals(Vec4.UNIT_Z, RenderSettings.camera.up);
        assertEquals(30, ViewTracker.getFOV());
        assertTrue(ViewTracker.isFPV());

        escape();
        // Escape puts back the view saved before the double click: eye, up vector, angle 60, and
        // first-person mode off.
        assertEquals(new Vec4(0, 0, 50), RenderSettings.camera.eye);
        assertEquals(Vec4.UNIT_Y, RenderSettings.camera.up);
        assertEquals(60, ViewTracker.getFOV());
        assertFalse(ViewTracker.isFPV());
    }

    @Test
    void escapeKeepsTheViewOnceTheEyeHasMovedAway() throws Exception {
        camera(new Vec4(1, 2, 0), "not a uri");
        Host.pick(1, 4.5);
        Host.click(2);
        RenderSettings.alignView(new Vec4(5, 5, 5), Vec4.ZERO, Vec4.UNIT_Z);
        escape();
        assertEquals(new Vec4(5, 5, 5), RenderSettings.camera.eye);
        // The angle stays at the camera's FOV, the default 45, rather than going back to 60.
        assertEquals(45, ViewTracker.getFOV());
    }
}

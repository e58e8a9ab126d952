/*
 * Drives FOVTool as the host would. The tool registers as a handler along with its render layer,
 * creates cameras at a picked point through a name dialog that a background thread answers, and
 * saves and restores cameras as DBNode records. One tool, made before all tests, is shared. Each
 * test closes its cameras afterwards so that cameras() finds only the ones it made.
 */
package com.belteza.fov;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belteza.api.Api;
import com.belteza.api.data.DataObject;
import com.belteza.api.data.DataObjectHandlerInterface;
import com.belteza.api.data.management.DBNode;
import com.belteza.api.rendering.RenderSettings;

import gov.nasa.worldwind.geom.Vec4;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

class FOVToolTest {
    private static BundleContext context;
    private static FOVTool tool;

    @BeforeAll
    static void start() throws Exception {
        context = Host.context();
        tool = new FOVTool(context);
    }

    @AfterEach
    void closeCameras() {
        // Without this, cameras from an earlier test would still be registered and cameras()[0]
        // could return the wrong one.
        tool.close();
    }

    /**
     * The cameras registered as DataObject services.
     */
    private static FOVObject[] cameras() throws Exception {
        ServiceReference<?>[] refs = context.getServiceReferences(DataObject.class.getName(), null);
        // getServiceReferences gives null when nothing is registered, hence the empty array.
        return refs == null ? new FOVObject[0] : Arrays.stream(refs).map(r -> (FOVObject) context.getService(r)).toArray(FOVObject[]::new);
    }

    /**
     * Answers the create dialog once it shows: the name and OK, or null to close it.
     */
    private static void answer(String name) {
        // Must be started before loadData, which the tests expect to wait on the dialog. The
        // thread polls every 50 ms, answers only the first showing JDialog and then ends, so each
        // call answers exactly one dialog.
        new Thread(() -> {
            while (true) {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog && w.isShowing()) {
                        // Swing components are touched only on the event thread.
                        SwingUtilities.invokeLater(() -> {
                            if (name == null) {
                                // A window-closing event acts as Cancel.
                                w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
                            } else {
                                ((JTextField) find(w, JTextField.class, null)).setText(name);
                                ((JButton) find(w, JButton.class, UIManager.getString("OptionPane.okButtonText"))).doClick();
                            }
                        });
                        return;
                    }
                }
                Api.sleep(50);
            }
        }).start();
    }

    /**
     * Depth-first search for the first component of the given type. A non-null text is compared as
     * a JButton label, so text may only be given together with JButton. The OK button is matched
     * by the look and feel's own OK label, so the lookup follows the locale.
     */
    private static Component find(Container parent, Class<?> type, String text) {
        for (Component c : parent.getComponents()) {
            if (type.isInstance(c) && (text == null || text.equals(((JButton) c).getText()))) {
                return c;
            }
            Component found = c instanceof Container ? find((Container) c, type, text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    void registersAsHandlerWithItsRenderLayerAndListensOnceTheHostHasStarted() throws Exception {
        int layers = RenderSettings.getRenderLayers().size();
        FOVTool started = new FOVTool(context);
        // A new tool adds exactly one layer, already at construction and before any startup event.
        assertEquals(layers + 1, RenderSettings.getRenderLayers().size());
        ServiceReference<?>[] handlers = context.getServiceReferences(DataObjectHandlerInterface.class.getName(), null);
        assertTrue(Arrays.stream(handlers).anyMatch(r -> context.getService(r) == started));

        int listeners = RenderSettings.getMouseListeners().size();
        Api.fireStartup();
        // Firing twice checks that the listeners are added on the first startup only.
        Api.fireStartup();
        // One listener each for this tool and the class's, added once
        assertEquals(listeners + 2, RenderSettings.getMouseListeners().size());
    }

    @Test
    void createsAnEnabledCameraAtThePickedPositionThatTracksHistory() throws Exception {
        answer("Gate");
        // Given no node, loadData is expected to ask for a name and place the camera at the given
        // point.
        tool.loadData(null, new Vec4(1, 2, 3));
        FOVObject camera = cameras()[0];
        assertEquals("Gate", camera.getName());
        assertEquals(new Vec4(1, 2, 3), camera.getLocationAsVec4());
        assertTrue(camera.isEnabled());
        camera.setRange(8);
        // One entry shows the tool turned history tracking on, since historySnapshot records
        // nothing while tracking is off.
        assertEquals(1, camera.getHistory().size());
    }

    @Test
    void cancelCreatesNothingAndAnEmptyNameTakesTheToolsName() throws Exception {
        answer(null);
        tool.loadData(null, Vec4.ZERO);
        assertEquals(0, cameras().length);

        answer("");
        tool.loadData(null, Vec4.ZERO);
        // An empty name falls back to the same text as the camera's tag ID.
        assertEquals("Field Of View", cameras()[0].getName());
    }

    /**
     * Every field differs from a new camera's defaults (FOV 45 among them), so a value lost in
     * saving would show up.
     */
    private static FOVObject savedCamera() throws Exception {
        FOVObject camera = new FOVObject(context, "Gate", new Vec4(1, 2, 3));
        camera.setEnabled(true);
        camera.setHeading(30);
        camera.setPitch(-10);
        camera.setCameraURI("http://127.0.0.1:1/video.mjpg");
        camera.setRange(12);
        camera.setFov(60);
        camera.setColour(Color.BLUE);
        return camera;
    }

    @Test
    void savesItsFieldsToANode() throws Exception {
        DBNode node = savedCamera().toDBNode();
        // Numbers are stored as Double.toString text and the colour as its packed getRGB integer.
        assertEquals("Field Of View", node.getTagID());
        assertEquals("60.0", node.getProperty("FOV"));
        assertEquals("12.0", node.getProperty("Range"));
        assertEquals("http://127.0.0.1:1/video.mjpg", node.getProperty("URI"));
        assertEquals("" + Color.BLUE.getRGB(), node.getProperty("Colour"));
        assertEquals("Gate", node.getProperty("Name"));
        assertEquals("30.0", node.getProperty("Heading"));
    }

    @Test
    void restoresASavedCameraWithEqualValues() throws Exception {
        FOVObject saved = savedCamera();
        FOVObject camera = (FOVObject) tool.createObjectDBNode(saved.toDBNode());
        // Restoring also registers the camera as a DataObject service.
        assertEquals(camera, cameras()[0]);
        assertEquals("Gate", camera.getName());
        assertEquals(saved.getLocationAsVec4(), camera.getLocationAsVec4());
        assertEquals(30, camera.getHeading());
        assertEquals(-10, camera.getPitch());
        assertEquals(saved.getCameraURI(), camera.getCameraURI());
        assertEquals(12, camera.getRange());
        assertEquals(60, camera.getFov());
        assertEquals(Color.BLUE, camera.getColour());
        assertTrue(camera.isEnabled());
    }

    @Test
    void restoreClampsAndRefusesOtherTagsAndANonNumericRange() throws Exception {
        DBNode node = savedCamera().toDBNode();
        // FOV 500 is above the 170 maximum and range -1 is below the 0.1 minimum; both are
        // expected to be clamped rather than refused.
        node.setProperty("FOV", "500");
        node.setProperty("Range", "-1");
        FOVObject camera = (FOVObject) tool.createObjectDBNode(node);
        assertEquals(170, camera.getFov());
        assertEquals(0.1, camera.getRange());

        node.setTagID("Model");
        // A node with any other tag is not the tool's and yields null.
        assertNull(tool.createObjectDBNode(node));

        node.setTagID("Field Of View");
        // The tag is set back first, so the failure comes from parsing the range, and that
        // exception propagates uncaught.
        node.setProperty("Range", "far");
        assertThrows(NumberFormatException.class, () -> tool.createObjectDBNode(node));
    }
}

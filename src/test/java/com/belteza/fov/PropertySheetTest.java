/*
 * Checks the camera's property sheet: its labels, categories and colour editor. It checks that
 * edits go through FOVObject's setters with their clamping and show the clamped value back. It
 * also checks that an edit to the first selected camera is copied to the other selected cameras
 * and to the live view angle.
 */
package com.belteza.fov;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belteza.api.data.DataObject;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.ui.BeltezaColourPropertyEditor;
import com.belteza.api.ui.view.ViewTracker;
import com.l2fprod.common.propertysheet.Property;
import com.l2fprod.common.propertysheet.PropertySheetPanel;

import gov.nasa.worldwind.geom.Vec4;

import java.awt.Color;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class PropertySheetTest {
    private static Property property(FOVObject camera, String name) {
        // Matches the property's name (lower case, such as fov), not its display label; get()
        // throws if nothing matches.
        return Arrays.stream(camera.getPropertySheet().getProperties()).filter(p -> p.getName().equals(name)).findFirst().get();
    }

    @Test
    void showsLabelledPropertiesAndWritesEditsThroughTheSetters() throws Exception {
        FOVObject camera = new FOVObject(Host.context(), "Gate", new Vec4(3, 0, 0));
        PropertySheetPanel sheet = camera.getPropertySheet();
        assertArrayEquals(new String[] { "Name", "Heading", "Pitch", "Camera URI", "Field Of View", "Range", "Colour" },
                Arrays.stream(sheet.getProperties()).map(Property::getDisplayName).toArray());
        assertArrayEquals(new String[] { "", "", "", "Advanced", "Advanced", "Advanced", "Advanced" },
                Arrays.stream(sheet.getProperties()).map(Property::getCategory).toArray());
        assertTrue(sheet.getEditorRegistry().getEditor(property(camera, "colour")) instanceof BeltezaColourPropertyEditor);
        // A new camera starts at FOV 45.
        assertEquals(45.0, property(camera, "fov").getValue());

        property(camera, "fov").setValue(90.0);
        property(camera, "name").setValue("Door");
        assertEquals(90, camera.getFov());
        assertEquals("Door", camera.getName());
    }

    @Test
    void clampsAndKeepsTheColourWhereTheSheetShowsIt() throws Exception {
        FOVObject camera = new FOVObject(Host.context(), "Gate", new Vec4(3, 0, 0));
        property(camera, "fov").setValue(200.0);
        assertEquals(170, camera.getFov());
        // The sheet is read back after the setter, so it shows 170, not the 200 that was set.
        assertEquals(170.0, property(camera, "fov").getValue());
        property(camera, "fov").setValue(0.5);
        // 0.5 rises to the lower limit of 1.
        assertEquals(1, camera.getFov());
        assertEquals(1.0, property(camera, "fov").getValue());

        property(camera, "range").setValue(-3.0);
        assertEquals(0.1, camera.getRange());
        assertEquals(0.1, property(camera, "range").getValue());

        property(camera, "colour").setValue(null);
        // A null colour falls back to green rather than being stored.
        assertEquals(Color.GREEN, camera.getColour());
        assertEquals(Color.GREEN, property(camera, "colour").getValue());
    }

    @Test
    void selectedPeersAndTheLiveViewAngleFollowAnEdit() throws Exception {
        FOVObject edited = new FOVObject(Host.context(), "Gate", new Vec4(3, 0, 0));
        FOVObject peer = new FOVObject(Host.context(), "Door", new Vec4(6, 0, 0));
        // edited is first, so getNotifySelectedPeers is true only for it. This static list is not
        // cleared afterwards.
        DataObject.selectedObjects.addAll(Arrays.asList(edited, peer));
        // The eye sits at the edited camera's location, where the view angle is expected to follow
        // that camera's FOV edit.
        RenderSettings.camera.eye = new Vec4(3, 0, 0);
        ViewTracker.setFOV(60);

        property(edited, "range").setValue(9.0);
        property(edited, "fov").setValue(30.0);
        assertEquals(9, peer.getRange());
        assertEquals(30, peer.getFov());
        assertEquals(30, ViewTracker.getFOV());

        // The peer's own edit does not call back to the edited camera
        property(peer, "range").setValue(4.0);
        // The peer is second in the selection, so its own edit is not passed on and edited keeps
        // 9.
        assertEquals(9, edited.getRange());
    }
}

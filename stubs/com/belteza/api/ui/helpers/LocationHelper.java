package com.belteza.api.ui.helpers;

import com.belteza.api.rendering.RenderSettings;

import gov.nasa.worldwind.geom.Vec4;

/**
 * Stand-in for the host application's positions. Its world is flat, so a location projects to
 * itself.
 */
public class LocationHelper {
    /**
     * The point under the cursor, set by the host's 3D view.
     */
    public static Vec4 cursorPosition = Vec4.ZERO;

    public static Vec4 project(Vec4 location) {
        return location;
    }

    public static Vec4 getCenterPositionAsVector() {
        return RenderSettings.camera.centre;
    }

    public static Vec4 getCursorPositionAsVector() {
        return cursorPosition;
    }
}

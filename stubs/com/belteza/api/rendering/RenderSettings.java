/*
 * Keeps view state in static fields: a shared camera whose vectors alignView replaces one by one,
 * copy-on-write lists of render layers and mouse listeners, and getLineWidth, which returns its
 * argument unchanged.
 */
package com.belteza.api.rendering;

import java.awt.event.MouseListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import gov.nasa.worldwind.geom.Vec4;

/**
 * Stand-in for the host application's view and render settings. +Z is up.
 */
public class RenderSettings {
    public static final Camera camera = new Camera();
    private static final List<BeltezaRenderLayer> renderLayers = new CopyOnWriteArrayList<BeltezaRenderLayer>();
    private static final List<MouseListener> mouseListeners = new CopyOnWriteArrayList<MouseListener>();
    private static boolean lockPosition = false;

    public static class Camera {
        public volatile Vec4 eye = new Vec4(0, -20, 5);
        public volatile Vec4 up = Vec4.UNIT_Z;
        public volatile Vec4 centre = Vec4.ZERO;
    }

    public static void addRenderLayer(BeltezaRenderLayer layer) {
        renderLayers.add(layer);
    }

    /**
     * The layers that the host's render loop draws.
     */
    public static List<BeltezaRenderLayer> getRenderLayers() {
        return renderLayers;
    }

    public static void addMouseListener(MouseListener listener) {
        mouseListeners.add(listener);
    }

    /**
     * The listeners that the host's 3D view calls.
     */
    public static List<MouseListener> getMouseListeners() {
        return mouseListeners;
    }

    public static void setLockPosition(boolean lock) {
        lockPosition = lock;
    }

    public static void alignView(Vec4 eye, Vec4 centre, Vec4 up) {
        camera.eye = eye;
        camera.centre = centre;
        camera.up = up;
    }

    public static float getLineWidth(float width) {
        return width;
    }
}

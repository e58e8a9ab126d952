/*
 * Gives all tests in one JVM a shared Felix framework and GL context, each created on first use.
 * Helpers draw every registered layer into a fixed orthographic view, read back one pixel as RGB,
 * turn a pick-pass colour into its object and post clicks straight to the registered mouse
 * listeners.
 */
package com.belteza.fov;

import com.belteza.api.rendering.BeltezaPickUtil;
import com.belteza.api.rendering.BeltezaRenderLayer;
import com.belteza.api.rendering.RenderSettings;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLDrawableFactory;
import com.jogamp.opengl.GLProfile;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Map;

import javax.swing.JPanel;

import org.apache.felix.framework.Felix;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

/**
 * Test helper doing the host's part: a real Felix framework, the render loop into a 100x100
 * offscreen drawable looking down -Z over x and y in -10..10, picking and clicks on the 3D view.
 * Each test class runs in its own JVM, as the host's statics hold its tool's layer and listeners.
 */
final class Host {
    private static BundleContext context;
    private static GL2 gl;

    static BundleContext context() throws Exception {
        if (context == null) {
            // Storage goes in a fresh temporary directory, and the framework is never stopped.
            Felix felix = new Felix(Map.of(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString()));
            felix.start();
            context = felix.getBundleContext();
        }
        return context;
    }

    static GL2 gl() {
        if (gl == null) {
            GLProfile profile = GLProfile.get(GLProfile.GL2);
            // 100x100 pixels over the 20-unit-wide view gives 5 pixels per world unit.
            GLAutoDrawable drawable = GLDrawableFactory.getFactory(profile).createOffscreenAutoDrawable(null, new GLCapabilities(profile), null, 100, 100);
            drawable.display();
            drawable.getContext().makeCurrent();
            // The context stays current on this thread, so every later GL call, glReadPixels
            // included, must come from the thread that first called gl().
            gl = drawable.getGL().getGL2();
        }
        return gl;
    }

    /**
     * One frame of the host's render loop through the given GL, eye-relative as the host draws.
     */
    static void render(GL2 gl, boolean picking) {
        gl.glMatrixMode(GL2.GL_PROJECTION);
        gl.glLoadIdentity();
        // Orthographic, so x and y map straight to pixels and depth 0..100 in front of the eye is
        // kept. With the eye at (0,0,50), a scene at z=0 drawn eye-relative lies 50 deep.
        gl.glOrtho(-10, 10, -10, 10, 0, 100);
        gl.glMatrixMode(GL2.GL_MODELVIEW);
        gl.glLoadIdentity();
        gl.glClearColor(0, 0, 0, 0);
        gl.glClear(GL2.GL_COLOR_BUFFER_BIT | GL2.GL_DEPTH_BUFFER_BIT);
        for (BeltezaRenderLayer layer : RenderSettings.getRenderLayers()) {
            layer.render(gl, RenderSettings.camera.eye, picking);
        }
    }

    /**
     * Renders a frame and reads the RGB drawn at world (x, y).
     */
    static int pixel(boolean picking, double x, double y) {
        render(gl(), picking);
        ByteBuffer rgba = ByteBuffer.allocate(4);
        // World (x, y) maps to pixel (x+10)*5, truncated; for example, (0, 2.5) reads pixel (50,
        // 62).
        gl.glReadPixels((int) ((x + 10) * 5), (int) ((y + 10) * 5), 1, 1, GL2.GL_RGBA, GL2.GL_UNSIGNED_BYTE, rgba);
        // Alpha is dropped, giving 0xRRGGBB; the cleared background reads 0.
        return (rgba.get(0) & 0xFF) << 16 | (rgba.get(1) & 0xFF) << 8 | (rgba.get(2) & 0xFF);
    }

    /**
     * Picks at world (x, y) as the host does: the pick pass, then the colour read back.
     */
    static Object pick(double x, double y) {
        return BeltezaPickUtil.pick(pixel(true, x, y));
    }

    static void click(int count) {
        // The event's point is always 0,0 and count selects a single or double click, so the tests
        // pick before they click.
        MouseEvent e = new MouseEvent(new JPanel(), MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, count, false, MouseEvent.BUTTON1);
        for (MouseListener listener : RenderSettings.getMouseListeners()) {
            listener.mouseClicked(e);
        }
    }
}

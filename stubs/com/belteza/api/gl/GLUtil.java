package com.belteza.api.gl;

import com.belteza.api.rendering.RenderSettings;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.util.texture.Texture;

import gov.nasa.worldwind.geom.Vec4;

/**
 * Stand-in for the host application's GL helpers.
 */
public class GLUtil {
    /**
     * Draws the texture on a square of side size at point, facing the viewer, relative to the
     * eye. The offset and mode of the host are not used here.
     */
    public static void renderUserFacingTexture(GL2 gl, Vec4 point, Texture texture, float offset, int mode, float size, boolean clipSafe) {
        if (texture == null) {
            return;
        }
        Vec4 eye = RenderSettings.camera.eye;
        Vec4 centre = point.subtract3(eye);
        Vec4 right = centre.cross3(RenderSettings.camera.up).normalize3().multiply3(size / 2);
        Vec4 up = right.cross3(centre).normalize3().multiply3(size / 2);

        gl.glPushAttrib(GL2.GL_ENABLE_BIT | GL2.GL_CURRENT_BIT);
        if (clipSafe) {
            gl.glDisable(GL2.GL_DEPTH_TEST);
        }
        gl.glColor4f(1, 1, 1, 1);
        texture.enable(gl);
        texture.bind(gl);
        gl.glBegin(GL2.GL_QUADS);
        vertex(gl, 0, 0, centre.subtract3(right).subtract3(up));
        vertex(gl, 1, 0, centre.add3(right).subtract3(up));
        vertex(gl, 1, 1, centre.add3(right).add3(up));
        vertex(gl, 0, 1, centre.subtract3(right).add3(up));
        gl.glEnd();
        texture.disable(gl);
        gl.glPopAttrib();
    }

    private static void vertex(GL2 gl, float s, float t, Vec4 v) {
        gl.glTexCoord2f(s, t);
        gl.glVertex3d(v.x, v.y, v.z);
    }
}

package com.belteza.api.rendering;

import com.jogamp.opengl.GL2;

import gov.nasa.worldwind.geom.Vec4;

/**
 * Stand-in for the host application's render layer, drawn by its render loop.
 */
public abstract class BeltezaRenderLayer {
    public BeltezaRenderLayer(int order, boolean transparent, boolean pickable) {
    }

    public abstract void render(GL2 gl, Vec4 eyePoint, boolean picking);
}

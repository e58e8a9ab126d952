/*
 * Represents a camera placed in the scene: it keeps a view angle, a range, a colour and a stream
 * address, and draws a translucent four-sided frustum from its location. When the feed is on, it
 * also draws a billboard of the latest video frame. Each setter takes an undo snapshot first, then
 * passes the same value to the other selected FOVObjects when peer notification is on. toggleFeed
 * connects a FOVStreamHelper on a background thread; the helper's "image" events set
 * updateTexture, and the next render call rebuilds the texture with the GL context it was given.
 */
package com.belteza.fov;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.util.texture.Texture;
import com.jogamp.opengl.util.texture.TextureIO;
import com.jogamp.opengl.util.texture.awt.AWTTextureIO;
import com.l2fprod.common.beans.BaseBeanInfo;
import com.l2fprod.common.beans.ExtendedPropertyDescriptor;
import com.l2fprod.common.demo.BeanBinder;
import com.belteza.api.Language;
import com.belteza.api.data.DataObject;
import com.belteza.api.data.management.DBNode;
import com.belteza.api.gl.GLUtil;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.rendering.BeltezaPickUtil;
import com.belteza.api.ui.BeltezaColourPropertyEditor;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.api.ui.helpers.LocationHelper;
import com.belteza.api.ui.view.ViewTracker;
import com.belteza.api.video.VideoSettings;

import gov.nasa.worldwind.geom.Angle;
import gov.nasa.worldwind.geom.Quaternion;
import gov.nasa.worldwind.geom.Vec4;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

import org.osgi.framework.BundleContext;

/**
 * A FOV or Camera object.
 *
 */
public class FOVObject extends DataObject implements PropertyChangeListener {
    /**
     * Flipped by toggleFeed; while true, render draws the video billboard above the frustum.
     */
    private boolean drawFeed = false;
    private FOVStreamHelper stream = new FOVStreamHelper();
    /**
     * Address used for the next connection attempt; setCameraURI and fromDBNode replace it.
     */
    private String cameraURI = "http://203.0.113.10/axis-cgi/mjpg/video.cgi?resolution=320x240";
    /**
     * Full view angle in degrees; setFov keeps it between 1 and 170.
     */
    private double fov = 45;
    /**
     * Also returned by getDiameter, so it sets both the billboard size and the base length of the
     * frustum.
     */
    private double range = 5;
    private Color colour = Color.GREEN;
    private Texture texture;
    /**
     * Scratch list of the four corner directions, cleared and refilled on every render call.
     */
    private List<Vec4> points = new ArrayList<Vec4>();
    /**
     * Set by toggleFeed and by stream events, which can run off the render thread; render clears
     * it after replacing the texture.
     */
    private boolean updateTexture = false;
    /**
     * Result of the last connection attempt; while false, render uses the camera icon as the
     * texture instead of a video frame.
     */
    private boolean streamValid = false;

    /**
     * Registers for the helper's frame events before anything can start the feed, then binds the
     * property sheet to the properties listed in CameraBeanInfo.
     */
    public FOVObject(BundleContext context, String name, Vec4 position) {
        super(context, new ImageIcon(FOVObject.class.getClassLoader().getResource("icons/camera.png")), true, true, true, true);

        this.name = name;
        setLocationAsVec4(position);

        stream.addPropertyChangeListener(this);

        new BeanBinder(this, sheet, new CameraBeanInfo());
    }

    /**
     * Tag written by toDBNode; FOVTool.createObjectDBNode recognises saved cameras by a contains
     * check on it.
     */
    public static String getXMLTag() {
        return "Field Of View";
    }

    public double getDiameter() {
        return range;
    }

    public Color getColour() {
        return colour;
    }

    /**
     * A null colour leaves the value unchanged and only refreshes the property sheet, so the
     * editor shows the previous colour again.
     */
    public void setColour(Color colour) {
        if (colour != null) {
            historySnapshot();

            this.colour = colour;
            // The old value "" never equals a Color, so listeners are always notified.
            pcs.firePropertyChange("colour", "", colour);
            if (getNotifySelectedPeers()) {
                for (DataObject object : selectedObjects) {
                    if (!object.equals(this) && object instanceof FOVObject) {
                        ((FOVObject) object).setColour(colour);
                    }
                }
            }
        } else {
            updatePropertySheet();
        }
    }

    public double getRange() {
        return range;
    }

    /**
     * Values below 0.1 are raised to 0.1, and the sheet is refreshed to show the clamped value;
     * for example, 0.02 is stored as 0.1.
     */
    public void setRange(double range) {
        historySnapshot();
        if (range < 0.1) {
            range = 0.1;
            this.range = range;
            updatePropertySheet();
        }
        this.range = range;

        if (getNotifySelectedPeers()) {
            for (DataObject object : selectedObjects) {
                if (!object.equals(this) && object instanceof FOVObject) {
                    ((FOVObject) object).setRange(range);
                }
            }
        }
    }

    public double getFov() {
        return fov;
    }

    /**
     * Clamps the angle to 1..170 and refreshes the sheet when a clamp applies; for example, 200 is
     * stored as 170 and 0.5 as 1.
     */
    public void setFov(double fov) {
        historySnapshot();

        if (fov < 1) {
            fov = 1;
            this.fov = fov;
            updatePropertySheet();
        } else if (fov > 170) {
            fov = 170;
            this.fov = fov;
            updatePropertySheet();
        }
        this.fov = fov;

        // An eye within 0.1 of this camera means the view is looking through it (set up by
        // FOVTool's double click), so the view angle follows the new value.
        if (RenderSettings.camera.eye.distanceTo3(getLocationAsVec4()) < 0.1) {
            ViewTracker.setFOV(fov);
        }

        if (getNotifySelectedPeers()) {
            for (DataObject object : selectedObjects) {
                if (!object.equals(this) && object instanceof FOVObject) {
                    ((FOVObject) object).setFov(fov);
                }
            }
        }
    }

    public String getCameraURI() {
        return cameraURI;
    }

    /**
     * The new address is not applied to a running stream; it is used the next time toggleFeed
     * connects.
     */
    public void setCameraURI(String uri) {
        historySnapshot();

        cameraURI = uri;
        if (getNotifySelectedPeers()) {
            for (DataObject object : selectedObjects) {
                if (!object.equals(this) && object instanceof FOVObject) {
                    ((FOVObject) object).setCameraURI(uri);
                }
            }
        }
    }

    /**
     * Scales y by -1 after shifting by the height, which maps y to height - y; in a 240-row image,
     * row 0 ends up as row 239.
     */
    public static BufferedImage flipImage(BufferedImage bimage) {
        AffineTransform tx = AffineTransform.getScaleInstance(1, -1);
        tx.translate(0, -bimage.getHeight(null));
        AffineTransformOp op = new AffineTransformOp(tx, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);

        return op.filter(bimage, null);
    }

    /**
     * preRender and postRender are always paired; in the pick pass, while the position tool is
     * active, the object draws nothing and cannot be picked.
     */
    public void render(final GL2 gl, final Vec4 eyePoint, boolean picking) {
        preRender(gl);
        if(picking && positionToolActive){
            postRender(gl);
            return;
        }
        try {
            if (drawFeed) {
                // The texture is rebuilt here, where a GL context is at hand, rather than in the
                // stream callback.
                if (updateTexture) {
                    try {
                        final Texture old = texture;
                        if (!streamValid) {
                            texture = TextureIO.newTexture(FOVObject.class.getClassLoader().getResourceAsStream("icons/camera.png"), true, "");
                        } else {
                            texture = AWTTextureIO.newTexture(gl.getGLProfile(), flipImage((BufferedImage) stream.getImage()), enabled);
                        }
                        // Release the replaced texture once the new one is made.
                        if (old != null) {
                            // The replaced texture is freed only after the new one is created, so
                            // render never points at a destroyed texture.
                            old.destroy(gl);
                        }
                    } catch (Exception e) {
                        //do nothing
                    }

                    // Cleared even when creation threw, so a failed frame is simply skipped until
                    // the next image event sets the flag again.
                    updateTexture = false;
                }

                //Draw feed
                GLUtil.renderUserFacingTexture(gl, LocationHelper.project(getLocationAsVec4()), texture, 0.3f, 0, (float) getDiameter(), getClipSafe());
            }

            //Move to objects local space
            gl.glMatrixMode(GL2.GL_MODELVIEW);
            gl.glPushMatrix();
            // Translates by the offset from eyePoint rather than by the absolute position.
            Vec4 offset = getLocationAsVec4().subtract3(eyePoint);
            gl.glTranslated(offset.x, offset.y, offset.z);

            //Transform to world coordinates
            Quaternion q = getRotationQuaternion();
            // The object's orientation is applied as an angle-axis rotation, so the frustum opens
            // along its local +Y.
            gl.glRotated(q.getAngle().degrees, q.getAxis().x, q.getAxis().y, q.getAxis().z);

            Color c = getColour();

            // In the pick pass, the object draws in a unique colour registered against it, so the
            // colour read back identifies it; otherwise, the picked object is drawn orange.
            if (picking) {
                c = BeltezaPickUtil.getPickColour();
                BeltezaPickUtil.addToPickList(c.getRGB(), this);
            } else {
                if (BeltezaPickUtil.getPickedObject() == this) {
                    c = Color.ORANGE;
                }
            }
            //TODO:Use a lighting model/Shader
            if (picking) {
                // Pick colours are drawn opaque so they read back exactly; normal drawing uses
                // alpha 128 for a translucent frustum.
                gl.glColor3ub((byte) c.getRed(), (byte) c.getGreen(), (byte) c.getBlue());
            } else {
                gl.glColor4ub((byte) c.getRed(), (byte) c.getGreen(), (byte) c.getBlue(), (byte) 128);
            }
            
            points.clear();
            // Each corner is +Y rotated by plus or minus half the angle about X and Z; the sign
            // pairs (-,-), (+,-), (+,+), (-,+) go around the rim in order.
            Vec4 p1 = Vec4.UNIT_Y.transformBy3(Quaternion.fromRotationXYZ(Angle.fromDegrees(-fov / 2), Angle.ZERO, Angle.fromDegrees(-fov / 2)));
            Vec4 p2 = Vec4.UNIT_Y.transformBy3(Quaternion.fromRotationXYZ(Angle.fromDegrees(fov / 2), Angle.ZERO, Angle.fromDegrees(-fov / 2)));
            Vec4 p3 = Vec4.UNIT_Y.transformBy3(Quaternion.fromRotationXYZ(Angle.fromDegrees(fov / 2), Angle.ZERO, Angle.fromDegrees(fov / 2)));
            Vec4 p4 = Vec4.UNIT_Y.transformBy3(Quaternion.fromRotationXYZ(Angle.fromDegrees(-fov / 2), Angle.ZERO, Angle.fromDegrees(fov / 2)));
            points.add(p1);
            points.add(p2);
            points.add(p3);
            points.add(p4);

            //Simple trig calculation to get to inside edge to fill frustrae making
            //the on screen radius equal to the circle diameter
            double cosTheta = Math.cos(Angle.fromDegrees(fov).radians / 2);
            // Dividing by cos(fov/2) twice gives range / cos²(fov/2); with fov 90 and range 5, cos
            // 45° is about 0.707, so the edges are 10 long.
            double distance = range / cosTheta;
            distance = distance / cosTheta;

            //Draw frustrae sides
            gl.glBegin(GL2.GL_TRIANGLES);
            // Consecutive corners form three sides, and the call after the loop closes the rim
            // with the last-to-first side, for four triangles in total.
            for (int i = 0; i < points.size() - 1; i++) {
                drawSide(gl, points.get(i), points.get(i + 1), distance);
            }
            drawSide(gl, points.get(points.size() - 1), points.get(0), distance);

            gl.glEnd();

            //Draw frustrae edges
            gl.glLineWidth(2f);
            // When video settings are enabled, the width comes from RenderSettings in place of the
            // fixed 2.
            if(VideoSettings.enabled){
                 gl.glLineWidth(RenderSettings.getLineWidth(2f));
            }
            gl.glBegin(GL2.GL_LINES);

            // Edges use a darker, opaque shade of the fill colour; in the pick pass they keep the
            // pick colour.
            if (!picking) {
                gl.glColor4f(c.darker().getRed() / 255f, c.darker().getGreen() / 255f, c.darker().getBlue() / 255f, 1);
            }

            for (Vec4 v : points) {
                drawEdge(gl, v, distance);
            }

            gl.glEnd();
        } finally {
            // Restores the matrix, line width and colour even if drawing throws, so later layers
            // start from the same state.
            gl.glPopMatrix();
            gl.glLineWidth(1f);
            gl.glColor3f(1, 1, 1);
        }
        postRender(gl);
    }

    /**
     * Emits the apex and the direction scaled to distance as one pair; it must be called between
     * glBegin(GL_LINES) and glEnd.
     */
    private void drawEdge(GL2 gl, Vec4 v1, double distance) {
        gl.glVertex3d(0, 0, 0);
        v1 = v1.normalize3().multiply3(distance);
        gl.glVertex3d(v1.x, v1.y, v1.z);
    }

    /**
     * Emits the apex and two rim points as one triangle, both scaled to the same distance so every
     * side meets at the same rim length.
     */
    private void drawSide(GL2 gl, Vec4 v1, Vec4 v2, double distance) {
        gl.glVertex3d(0, 0, 0);

        v1 = v1.normalize3().multiply3(distance);
        v2 = v2.normalize3().multiply3(distance);

        gl.glVertex3d(v1.x, v1.y, v1.z);
        gl.glVertex3d(v2.x, v2.y, v2.z);
    }

    /**
     * Forces the feed off so the stream is disconnected before the parent's close runs.
     */
    @Override
    public void close() {
        //Disconnect feed
        toggleFeed(true);

        super.close();
    }

    /**
     * Without forceOff, the feed flips; with it, the feed always ends off. Connecting runs on a
     * new thread so a slow camera does not block the caller, and updateTexture makes the next
     * render rebuild the texture from the new state.
     */
    public void toggleFeed(boolean forceOff) {
        drawFeed = !drawFeed;

        if (forceOff) {
            drawFeed = false;
        }

        if (drawFeed) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    streamValid = stream.getStream(cameraURI);
                }
            }).start();
        } else {
            streamValid = false;
            stream.disconnect();
        }

        updateTexture = true;
    }

    /**
     * Only "image" events with a frame mark the texture stale; the forced redraw shows the frame
     * without waiting for other input.
     */
    @Override
    public void propertyChange(PropertyChangeEvent pce) {
        if (pce.getPropertyName().equals("image") && stream.getImage() != null) {
            updateTexture = true;

            LayoutHelper.forceRedraw();
        }
    }

    /**
     * Lists the four editable camera properties under the translated "advanced" category, with
     * colour edited through the application's colour editor.
     */
    public class CameraBeanInfo extends BaseBeanInfo {

        public CameraBeanInfo() {
            super(FOVObject.class);
            populateBeanInfo(this);

            addProperty("cameraURI").setCategory(Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME, "advanced"));
            addProperty("fov").setCategory(Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME, "advanced"));
            addProperty("range").setCategory(Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME, "advanced"));
            ExtendedPropertyDescriptor colourProperty = addProperty("colour");
            colourProperty.setCategory(Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME, "advanced"));
            colourProperty.setPropertyEditorClass(BeltezaColourPropertyEditor.class);
        }
    }

    /**
     * Numbers are stored as decimal strings and the colour as the packed ARGB integer from getRGB.
     */
    @Override
    public DBNode toDBNode() {
        DBNode node = super.toDBNode();
        node.setTagID(getXMLTag());

        node.setProperty("FOV", "" + fov);
        node.setProperty("Range", "" + range);
        node.setProperty("URI", cameraURI);
        node.setProperty("Colour", "" + colour.getRGB());

        return node;
    }

    /**
     * The address is set directly, while range and fov go through their setters so the clamps and
     * the view-angle sync apply. new Color(int) ignores the stored alpha, so the restored colour
     * is opaque.
     */
    @Override
    public void fromDBNode(DBNode node) {
        super.fromDBNode(node);
        cameraURI = node.getProperty("URI");
        setRange(Double.parseDouble(node.getProperty("Range")));
        setFov(Double.parseDouble(node.getProperty("FOV")));

        setColour(new Color(Integer.parseInt(node.getProperty("Colour"))));
    }
}

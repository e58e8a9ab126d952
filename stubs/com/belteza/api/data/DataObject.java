/*
 * Keeps name, location, heading, pitch and enabled in fields and round-trips them through a "Data
 * Object" node, with location stored as comma-separated x,y,z. The name, heading and pitch setters
 * record a node snapshot first, but only while history tracking is on; the location and enabled
 * setters record none. The constructor ignores its arguments apart from switching the sheet to
 * categories, and close only clears enabled.
 */
package com.belteza.api.data;

import com.belteza.api.data.management.DBNode;
import com.jogamp.opengl.GL2;
import com.l2fprod.common.beans.BaseBeanInfo;
import com.l2fprod.common.propertysheet.PropertySheetPanel;

import gov.nasa.worldwind.geom.Angle;
import gov.nasa.worldwind.geom.Quaternion;
import gov.nasa.worldwind.geom.Vec4;

import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.ImageIcon;

import org.osgi.framework.BundleContext;

/**
 * Stand-in for the host application's base of every object in the scene.
 */
public abstract class DataObject {
    /**
     * The host's shared selection; the first is the object that the user edits.
     */
    public static final List<DataObject> selectedObjects = new CopyOnWriteArrayList<DataObject>();
    /**
     * Set by the host while its position tool is active.
     */
    public static boolean positionToolActive = false;

    protected String name;
    protected final PropertySheetPanel sheet = new PropertySheetPanel();
    protected final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    protected boolean enabled = false;
    private Vec4 location = Vec4.ZERO;
    private double heading = 0;
    private double pitch = 0;
    private boolean historyTracking = false;
    private final List<DBNode> history = new ArrayList<DBNode>();

    /**
     * The icon and flags are for the host's tree and editing tools, which the stand-in lacks.
     */
    public DataObject(BundleContext context, ImageIcon icon, boolean movable, boolean rotatable, boolean scalable, boolean selectable) {
        sheet.setMode(PropertySheetPanel.VIEW_AS_CATEGORIES);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        historySnapshot();
        this.name = name;
    }

    public Vec4 getLocationAsVec4() {
        return location;
    }

    public void setLocationAsVec4(Vec4 location) {
        this.location = location;
    }

    public double getHeading() {
        return heading;
    }

    public void setHeading(double heading) {
        historySnapshot();
        this.heading = heading;
    }

    public double getPitch() {
        return pitch;
    }

    public void setPitch(double pitch) {
        historySnapshot();
        this.pitch = pitch;
    }

    /**
     * Pitch about X, then heading clockwise about the up axis Z.
     */
    public Quaternion getRotationQuaternion() {
        return Quaternion.fromRotationXYZ(Angle.fromDegrees(pitch), Angle.ZERO, Angle.fromDegrees(-heading));
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void enableHistoryTracking(boolean track) {
        historyTracking = track;
    }

    /**
     * Records the state before an edit, for undo.
     */
    public void historySnapshot() {
        if (historyTracking) {
            history.add(toDBNode());
        }
    }

    public List<DBNode> getHistory() {
        return history;
    }

    /**
     * True only for the object that the user edits, so that a peer that follows does not call
     * back.
     */
    public boolean getNotifySelectedPeers() {
        return !selectedObjects.isEmpty() && selectedObjects.get(0) == this;
    }

    public void updatePropertySheet() {
        sheet.readFromObject(this);
    }

    public PropertySheetPanel getPropertySheet() {
        return sheet;
    }

    public void preRender(GL2 gl) {
        gl.glPushAttrib(GL2.GL_CURRENT_BIT);
    }

    public void postRender(GL2 gl) {
        gl.glPopAttrib();
    }

    public boolean getClipSafe() {
        return false;
    }

    public void close() {
        enabled = false;
    }

    public void populateBeanInfo(BaseBeanInfo info) {
        info.addProperty("name");
        info.addProperty("heading");
        info.addProperty("pitch");
    }

    public DBNode toDBNode() {
        DBNode node = new DBNode("Data Object");
        node.setProperty("Name", name);
        node.setProperty("Location", location.x + "," + location.y + "," + location.z);
        node.setProperty("Heading", "" + heading);
        node.setProperty("Pitch", "" + pitch);
        node.setProperty("Enabled", "" + enabled);
        return node;
    }

    public void fromDBNode(DBNode node) {
        name = node.getProperty("Name");
        String[] xyz = node.getProperty("Location").split(",");
        location = new Vec4(Double.parseDouble(xyz[0]), Double.parseDouble(xyz[1]), Double.parseDouble(xyz[2]));
        heading = Double.parseDouble(node.getProperty("Heading"));
        pitch = Double.parseDouble(node.getProperty("Pitch"));
        enabled = Boolean.parseBoolean(node.getProperty("Enabled"));
    }
}

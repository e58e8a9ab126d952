/*
 * Handles camera objects: it creates FOVObjects from a name prompt or from saved nodes, registers
 * each one as a service, and draws the enabled ones through its own render layer. Once the
 * application has started, a single left click on a picked camera toggles its feed. A double click
 * stores the current view and moves the main camera to the object's position, direction and view
 * angle. Escape restores that stored view when the eye is still at the camera. The saved view
 * fields carry state from the click handler to the Escape handler.
 */
package com.belteza.fov;

import com.jogamp.opengl.GL2;
import com.belteza.api.Api;
import com.belteza.api.Language;
import com.belteza.api.data.DataObject;
import com.belteza.api.data.DataObjectHandler;
import com.belteza.api.data.DataObjectHandlerInterface;
import com.belteza.api.data.management.DBNode;
import com.belteza.api.rendering.RenderSettings;
import com.belteza.api.rendering.BeltezaPickUtil;
import com.belteza.api.rendering.BeltezaRenderLayer;
import com.belteza.api.ui.helpers.LayoutHelper;
import com.belteza.api.ui.helpers.LocationHelper;
import com.belteza.api.ui.view.ViewTracker;

import gov.nasa.worldwind.geom.Vec4;
import gov.nasa.worldwind.util.OGLStackHandler;

import java.awt.KeyEventPostProcessor;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.osgi.framework.BundleContext;

/**
 * Tool to handle render of FOV objects.
 *
 */
public class FOVTool extends DataObjectHandler {
    private final KeyEventPostProcessor escapeView;
    private boolean previousFPV = false;
    private Vec4 eye;
    private Vec4 up;
    private Vec4 centre;
    /**
     * View angle stored by a double click and put back by Escape.
     */
    private double fov = 60;
    /**
     * Camera from the last left click on a picked FOVObject; Escape clears it.
     */
    private FOVObject fovObj;

    public FOVTool(BundleContext context) {
        super(context);

        name = Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME, "fov");
        // name is shown in the user's language, while englishName always uses the English text.
        englishName = Language.getTranslatedText(Activator.LANGUAGE_FILE_NAME, "fov", Locale.ENGLISH);
        icon = new ImageIcon(FOVTool.class.getClassLoader().getResource("icons/camera.png"));

        RenderSettings.addRenderLayer(new FOVLayer());

        // The stored view is restored only while the eye is within 0.1 of the camera, that is, if
        // the user has not moved away. Every Escape clears fovObj, and returning false lets other
        // processors still see the key.
        escapeView = new KeyEventPostProcessor() {
            @Override
            public boolean postProcessKeyEvent(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE && fovObj != null) {
                        if (RenderSettings.camera.eye.distanceTo3(fovObj.getLocationAsVec4()) < 0.1) {
                            ViewTracker.setFPV(previousFPV);
                            ViewTracker.setFOV(fov);
                            RenderSettings.setLockPosition(false);
                            RenderSettings.alignView(eye, centre, up);
                            LayoutHelper.forceRedraw();
                        }
                        fovObj = null;
                    
                }
                return false;
            }
        };

        //Enable/disable listeners only after api fully started
        Api.addStartupListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // Removes itself on the first notification, so the key processor and mouse
                // listener are added only once.
                Api.removeStartupListener(this);

                KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventPostProcessor(escapeView);

                //Add listener to handle double click event
                RenderSettings.addMouseListener(new MouseAdapter() {
                    private boolean wasDoubleClick = false;

                    @Override
                    public void mouseClicked(MouseEvent e) {
                        if (SwingUtilities.isLeftMouseButton(e)) {
                            // A double click arrives first as a click with count 1, which toggles
                            // the feed on, and then with count 2, which forces it off.
                            if (BeltezaPickUtil.getPickedObject() != null && BeltezaPickUtil.getPickedObject() instanceof FOVObject) {
                                fovObj = (FOVObject) BeltezaPickUtil.getPickedObject();

                                if (e.getClickCount() == 2) {
                                    fovObj.toggleFeed(true);
                                        previousFPV = ViewTracker.isFPV();
                                        // The current view is saved before alignView changes it,
                                        // so Escape can put it back.
                                        eye = RenderSettings.camera.eye;
                                        up = RenderSettings.camera.up;
                                        centre = LocationHelper.getCenterPositionAsVector();

                                        fov = ViewTracker.getFOV();
                                        ViewTracker.setFOV(fovObj.getFov());

                                        //Point view in direction of look with same up as camera
                                        ViewTracker.setFPV(true);
                                        // The eye goes to the camera, looks along its rotated +Y,
                                        // and uses its rotated +Z as up, matching the axes of the
                                        // frustum.
                                        RenderSettings.alignView(fovObj.getLocationAsVec4(), fovObj.getLocationAsVec4().add3(Vec4.UNIT_Y.transformBy3(fovObj.getRotationQuaternion())), Vec4.UNIT_Z.transformBy3(fovObj.getRotationQuaternion()));
                                        LayoutHelper.forceRedraw();
                                } else {
                                    fovObj.toggleFeed(false);
                                }
                            }
                        }
                    }
                });
            }
        });

        context.registerService(DataObjectHandlerInterface.class.getName(), this, null);
    }

    public boolean isWorldWindOnly() {
        return false;
    }

    /**
     * A cancelled prompt (null) creates nothing, while an empty name falls back to the handler's
     * own name.
     */
    protected void loadData(File[] files, Vec4 selectedPosition) {
        String name = (String) JOptionPane.showInputDialog(LayoutHelper.getMainFrame(),
                Language.getTranslatedText("Api", "name") + ":\n",
                Language.getTranslatedText("Api", "create") + " " + this.name,
                JOptionPane.PLAIN_MESSAGE,
                Api.resizeIcon(icon, 32),
                null,
                this.name);
        if (name == null || name.isEmpty()) {
            if(name==null){
                return;
            }

            name = this.name;
        }

        FOVObject fo = new FOVObject(context, name, selectedPosition);
        fo.setEnabled(true);
        // Keeps the service registration with the object in objects, which the render layer
        // iterates.
        objects.put(fo, context.registerService(DataObject.class.getName(), fo, null));
        fo.enableHistoryTracking(true);
    }

    public DataObject createObjectDBNode (DBNode node) {
        // Any tag containing the camera tag is accepted; the object starts at the cursor with the
        // handler's name, then fromDBNode applies the stored values. Other tags return null.
        if(node.getTagID().contains(FOVObject.getXMLTag())){
            DataObject object = new FOVObject(context, name, LocationHelper.getCursorPositionAsVector());
            object.fromDBNode(node);
            objects.put(object, context.registerService(DataObject.class.getName(), object, null));
            object.enableHistoryTracking(true);

            return object;
        }

        return null;
    }

    public boolean supports(DataObject object) {
        return object instanceof FOVObject;
    }

    private class FOVLayer extends BeltezaRenderLayer {
        public FOVLayer() {
            super(3, false, true);
        }

        /**
         * Saves the touched attribute groups and restores them in finally, so the layer's GL state
         * does not leak into others.
         */
        public void render(final GL2 gl, final Vec4 eyePoint, boolean picking) {
            OGLStackHandler ogsh = new OGLStackHandler();
            ogsh.pushAttrib(gl, GL2.GL_DEPTH_BUFFER_BIT
                    | GL2.GL_CURRENT_BIT
                    | GL2.GL_COLOR_BUFFER_BIT
                    | GL2.GL_ENABLE_BIT
                    | GL2.GL_LINE_BIT);
            try {
                //Enable depth test, else wouldn't render with any depth data
                gl.glEnable(GL2.GL_DEPTH_TEST);

                //Default blend mode used by objects
                if (!picking) {
                    // Normal drawing blends by source alpha and turns off depth writes, so
                    // overlapping translucent frustums do not hide one another. The pick pass
                    // keeps blending off so pick colours stay exact.
                    gl.glDepthFunc(GL2.GL_LEQUAL);
                    gl.glBlendEquationSeparate(GL2.GL_FUNC_ADD, GL2.GL_FUNC_ADD);
                    gl.glBlendFuncSeparate(GL2.GL_SRC_ALPHA, GL2.GL_ONE_MINUS_SRC_ALPHA, GL2.GL_ONE, GL2.GL_ZERO);
                    gl.glEnable(GL2.GL_BLEND);
                    gl.glDepthMask(false);
                }

                // Disabled objects are skipped in both the normal and the pick pass.
                for (DataObject object : objects.keySet()) {
                    if (object.isEnabled()) {
                        ((FOVObject) object).render(gl, eyePoint, picking);
                    }
                }
            } finally {
                ogsh.pop(gl);
                gl.glColor3f(1, 1, 1);
                gl.glDepthMask(true);

                gl.glDisable(GL2.GL_BLEND);
            }
        }
    }
}

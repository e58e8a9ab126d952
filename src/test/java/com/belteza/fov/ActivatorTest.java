/*
 * Checks that the Activator registers its FOVTool as a DataObjectHandlerInterface service only
 * when SystemSettings reports a professional edition. It also checks that stopping the Activator
 * disables the cameras the tool restored and unregisters them as DataObject services.
 */
package com.belteza.fov;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.belteza.api.SystemSettings;
import com.belteza.api.data.DataObject;
import com.belteza.api.data.DataObjectHandlerInterface;

import gov.nasa.worldwind.geom.Vec4;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

class ActivatorTest {
    /**
     * The edition flag is static and lasts as long as the JVM, so it is set back after each test.
     */
    @AfterEach
    void standardEdition() {
        SystemSettings.setProfessional(false);
    }

    @Test
    void startsTheToolOnProfessionalEditionsOnlyAndStopClosesIt() throws Exception {
        BundleContext context = Host.context();
        Activator standard = new Activator();
        standard.start(context);
        // OSGi returns null, not an empty array, when no service matches.
        assertNull(context.getServiceReferences(DataObjectHandlerInterface.class.getName(), null));
        standard.stop(context);

        SystemSettings.setProfessional(true);
        Activator activator = new Activator();
        activator.start(context);
        ServiceReference<?>[] handlers = context.getServiceReferences(DataObjectHandlerInterface.class.getName(), null);
        assertEquals(1, handlers.length);
        FOVTool tool = (FOVTool) context.getService(handlers[0]);
        FOVObject saved = new FOVObject(context, "saved", Vec4.ZERO);
        saved.setEnabled(true);
        // The camera is restored from a saved node so that the tool, not the test, owns and
        // registers it.
        DataObject camera = tool.createObjectDBNode(saved.toDBNode());

        activator.stop(context);
        assertFalse(camera.isEnabled());
        assertNull(context.getServiceReferences(DataObject.class.getName(), null));
    }
}

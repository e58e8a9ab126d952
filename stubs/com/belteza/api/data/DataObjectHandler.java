package com.belteza.api.data;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.ImageIcon;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

import gov.nasa.worldwind.geom.Vec4;

/**
 * Stand-in for the host application's base of object handlers.
 */
public abstract class DataObjectHandler implements DataObjectHandlerInterface {
    protected final BundleContext context;
    protected String name;
    protected String englishName;
    protected ImageIcon icon;
    /**
     * Each object with its service registration; the render thread reads it while the UI adds to
     * it.
     */
    protected final Map<DataObject, ServiceRegistration<?>> objects = new ConcurrentHashMap<DataObject, ServiceRegistration<?>>();

    public DataObjectHandler(BundleContext context) {
        this.context = context;
    }

    /**
     * Creates objects from the files, or at the position the user picked.
     */
    protected abstract void loadData(File[] files, Vec4 selectedPosition);

    public void open() {
        // The host has nothing to prepare for a handler
    }

    public void close() {
        for (Map.Entry<DataObject, ServiceRegistration<?>> entry : objects.entrySet()) {
            entry.getKey().close();
            entry.getValue().unregister();
            objects.remove(entry.getKey());
        }
    }
}

/*
 * Each fireStartup call gives every startup listener a new "startup" event; sleep restores the
 * interrupt flag instead of throwing.
 */
package com.belteza.api;

import java.awt.Image;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.ImageIcon;

/**
 * Stand-in for the host application's API entry point.
 */
public class Api {
    // Copy on write, so a listener may remove itself while it is being called
    private static final List<PropertyChangeListener> startupListeners = new CopyOnWriteArrayList<PropertyChangeListener>();

    public static void addStartupListener(PropertyChangeListener listener) {
        startupListeners.add(listener);
    }

    public static void removeStartupListener(PropertyChangeListener listener) {
        startupListeners.remove(listener);
    }

    /**
     * Called by the host once it has started.
     */
    public static void fireStartup() {
        for (PropertyChangeListener listener : startupListeners) {
            listener.propertyChange(new PropertyChangeEvent(Api.class, "startup", false, true));
        }
    }

    public static ImageIcon resizeIcon(ImageIcon icon, int size) {
        return new ImageIcon(icon.getImage().getScaledInstance(size, size, Image.SCALE_SMOOTH));
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

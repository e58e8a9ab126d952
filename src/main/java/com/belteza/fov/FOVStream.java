package com.belteza.fov;

import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.net.URI;

/**
 * Interface to allow access to video stream data.
 *
 */
public interface FOVStream {
    void disconnect();
    /**
     * Returns true when this decoder accepts the URI; the helper then uses it.
     */
    boolean connect(URI uri);
    BufferedImage getImage();
    void addPropertyListener(PropertyChangeListener listener);
    void removePropertyListener(PropertyChangeListener listener);
}

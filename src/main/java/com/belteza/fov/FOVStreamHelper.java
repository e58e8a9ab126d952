/*
 * Hides the choice of decoder: getStream tries each decoder on the address and keeps the first one
 * that connects. Each event from the chosen decoder is relayed by reading its latest frame into
 * image and firing it to this helper's own listeners as an "image" change. disconnect stops the
 * current decoder and unsubscribes from it.
 */
package com.belteza.fov;

import com.belteza.api.ui.helpers.LogHelper;
import com.belteza.fov.codecs.MJPEGStream;

import java.awt.Image;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

/**
 * Wrapper class to abstract the specific type of codec used to decode a video
 * stream.
 *
 */
public class FOVStreamHelper implements PropertyChangeListener {
    private FOVStream stream;
    /**
     * The decoders are tried in list order; only MJPEGStream is added.
     */
    private ArrayList<FOVStream> availableDecoders = new ArrayList<FOVStream>(); //Lists available decoders
    private PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    private Image image;

    public FOVStreamHelper() {
        availableDecoders.add(new MJPEGStream());
    }

    /**
     * Returns false when the address is malformed (the error is logged) or when no decoder accepts
     * it.
     */
    public boolean getStream(String uri) {
        for (FOVStream stream : availableDecoders) {
            try {
                if (stream.connect(new URI(uri))) {
                    this.stream = stream;
                    // The field is assigned before subscribing, so propertyChange always has a
                    // decoder to read from.
                    stream.addPropertyListener(this);
                    return true;
                }
            } catch (URISyntaxException ex) {
                LogHelper.logError(getClass(), ex.getStackTrace());
            }
        }

        return false;
    }

    public void addPropertyChangeListener(PropertyChangeListener pcl) {
        pcs.addPropertyChangeListener(pcl);
    }

    public void removePropertyChangeListener(PropertyChangeListener pcl) {
        pcs.removePropertyChangeListener(pcl);
    }

    public void disconnect() {
        if (stream != null) {
            stream.disconnect();
            stream.removePropertyListener(this);
        }
    }

    public Image getImage() {
        return image;
    }

    @Override
    public void propertyChange(PropertyChangeEvent pce) {
        image = stream.getImage();
        // A null old value means no frame is filtered out as unchanged.
        pcs.firePropertyChange("image", null, image);
    }
}

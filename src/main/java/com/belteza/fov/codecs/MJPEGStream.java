/*
 * Reads a multipart MJPEG stream from a URL and keeps the most recently decoded JPEG frame for
 * callers. connect opens the connection, wraps it in an ImageInputStream bound to an ImageIO JPEG
 * reader, then starts a background thread whose run loop calls readMJPGStream once per frame. Each
 * decoded frame replaces the shared image field and is announced to property listeners as an
 * "image" change. The volatile connected flag, cleared by disconnect, is what ends the reader
 * loop.
 */
package com.belteza.fov.codecs;

import com.belteza.api.Api;
import com.belteza.api.ui.helpers.LogHelper;
import com.belteza.fov.FOVStream;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLConnection;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public final class MJPEGStream implements Runnable, FOVStream {

    private ImageInputStream in;
    private URLConnection huc;
    /**
     * Volatile because the reader thread writes it while connect and getImage read it on the
     * caller's thread.
     */
    private volatile Image image = null;
    private volatile boolean connected = false;
    private ImageReader imageDecoder;
    private final PropertyChangeSupport listeners;

    public MJPEGStream() {
        this.listeners = new PropertyChangeSupport(this);
    }

    @Override
    public boolean connect(final URI uri) {
        boolean success = true;
        huc = null;

        image = null;
        try {
            huc = uri.toURL().openConnection();

            // Keeps ImageIO stream buffering in memory instead of temporary files.
            ImageIO.setUseCache(false);
            in = ImageIO.createImageInputStream(new BufferedInputStream(huc.getInputStream()));
            imageDecoder = ImageIO.getImageReadersByFormatName("jpeg").next();

            // Seek-forward-only input lets the reader discard bytes it has already passed.
            imageDecoder.setInput(in, true);

            connected = true;
            new Thread(this, "Live Video Stream").start();
            // Give the reader thread time to decode a first frame.
            Api.sleep(5000L);
            // If no frame was decoded within the wait, connect tears the stream down and reports
            // failure.
            if (image == null) {
                disconnect();
                return false;
            }

        } catch (IOException ex) {
            LogHelper.logError(getClass(), ex.getStackTrace());
            if (huc instanceof HttpURLConnection) {
                ((HttpURLConnection) huc).disconnect();
            }

            if (uri != null) {
                ex.printStackTrace();
            }
            success = false;
        } catch (IllegalArgumentException ex) {
            LogHelper.logError(getClass(), ex.getStackTrace());
            if (uri != null) {
                ex.printStackTrace();
            }
            success = false;
        }
        return success;
    }

    @Override
    public void disconnect() {
        System.out.println("Disconnecting MJPEG Stream");
        try {
            if (isConnected()) {
                connected = false;
                in.close();
                // Closing the image stream leaves the connection open; close it too.
                if (huc instanceof HttpURLConnection) {
                    ((HttpURLConnection) huc).disconnect();
                }
            }
        } catch (final IOException e) {
            LogHelper.logError(getClass(), e.getStackTrace());
        }
        System.out.println("Finished Disconnecting");
    }

    public boolean isConnected() {
        return connected;
    }

    private void readMJPGStream() throws IOException {
        if (!isConnected()) {
            return;
        }
        try {
            boolean jpegFound = false;
            boolean contentTypeFound = false;

            // Rebinding the input before each frame makes read(0) treat the bytes at the current
            // position as image 0.
            imageDecoder.setInput(in, true);
            String line = null;
            // Skip the part headers; the blank line after them precedes the JPEG data.
            do {
                line = in.readLine();
                // End of stream clears the frame, fires no event and disconnects.
                if (null == line) {
                    image = null;
                    disconnect();
                    return;
                } else if (line.indexOf("Content-") > -1) {
                    contentTypeFound = true;
                } else if (contentTypeFound && line.length() == 0) {
                    jpegFound = true;

                    // Decoding consumes the JPEG bytes and leaves the stream at the next part's
                    // headers.
                    image = imageDecoder.read(0);
                    // With null as the old value, every non-null frame is delivered to listeners.
                    listeners.firePropertyChange("image", null, image);

                }
            } while (!jpegFound);
        } catch (final IOException e) {
            disconnect();
        }
    }

    @Override
    public void run() {
        // Captured once so the decoder disposed after the loop is the one this thread read with.
        final ImageReader decoder = imageDecoder;

        while (isConnected()) {
            try {
                readMJPGStream();
            } catch (IOException ex) {
                connected = false;
            } catch (Exception ex) {
                image = null;
                if (isConnected()) {
                    disconnect();
                }
            }
        }
        // The decoder is used on this thread only; release it once the stream ends.
        decoder.dispose();
    }

    @Override
    public BufferedImage getImage() {
        // The field only ever holds null or a frame returned by ImageReader.read, so the cast
        // holds.
        return (BufferedImage) image;
    }

    @Override
    public void addPropertyListener(final PropertyChangeListener pcl) {
        this.listeners.addPropertyChangeListener(pcl);
    }

    @Override
    public void removePropertyListener(final PropertyChangeListener pcl) {
        this.listeners.removePropertyChangeListener(pcl);
    }
}

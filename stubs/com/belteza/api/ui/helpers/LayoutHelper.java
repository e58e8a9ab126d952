package com.belteza.api.ui.helpers;

import javax.swing.JFrame;

/**
 * Stand-in for the host application's window layout. It has no main window and no 3D view to
 * repaint.
 */
public class LayoutHelper {
    public static void forceRedraw() {
        // The host repaints its 3D view here
    }

    public static JFrame getMainFrame() {
        return null;
    }
}

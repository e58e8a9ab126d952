package com.belteza.api.ui.view;

/**
 * Stand-in for the host application's view state: the view angle and the first-person flag.
 */
public class ViewTracker {
    private static double fov = 60;
    private static boolean fpv = false;

    public static double getFOV() {
        return fov;
    }

    public static void setFOV(double fov) {
        ViewTracker.fov = fov;
    }

    public static boolean isFPV() {
        return fpv;
    }

    public static void setFPV(boolean fpv) {
        ViewTracker.fpv = fpv;
    }
}

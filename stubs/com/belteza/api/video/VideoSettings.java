package com.belteza.api.video;

/**
 * Stand-in for the host application's video recording settings.
 */
public class VideoSettings {
    public static boolean enabled = false;
}

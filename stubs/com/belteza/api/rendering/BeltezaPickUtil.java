package com.belteza.api.rendering;

import java.awt.Color;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host application's colour picking: each object of the pick pass draws in a
 * unique colour, and the colour read back under the cursor names the picked object.
 */
public class BeltezaPickUtil {
    private static final Map<Integer, Object> pickList = new ConcurrentHashMap<Integer, Object>();
    private static int nextColour = 1;
    private static Object pickedObject;

    public static synchronized Color getPickColour() {
        return new Color(nextColour++ & 0xFFFFFF);
    }

    public static void addToPickList(int rgb, Object object) {
        pickList.put(rgb | 0xFF000000, object);
    }

    /**
     * Called by the host with the colour read back under the cursor after the pick pass.
     */
    public static Object pick(int rgb) {
        pickedObject = pickList.get(rgb | 0xFF000000);
        pickList.clear();
        return pickedObject;
    }

    public static Object getPickedObject() {
        return pickedObject;
    }
}

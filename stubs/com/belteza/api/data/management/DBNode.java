package com.belteza.api.data.management;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the host application's saved node: a tag id and string properties.
 */
public class DBNode {
    private String tagID;
    private final Map<String, String> properties = new LinkedHashMap<String, String>();

    public DBNode(String tagID) {
        this.tagID = tagID;
    }

    public String getTagID() {
        return tagID;
    }

    public void setTagID(String tagID) {
        this.tagID = tagID;
    }

    public String getProperty(String key) {
        return properties.get(key);
    }

    public void setProperty(String key, String value) {
        properties.put(key, value);
    }
}

/*
 * Maps the Settings root of preferences.xml to a list of Setting entries, each with a key
 * attribute and an optional value. The list starts empty instead of null, so a file with no
 * Setting elements still gives a list that can be looped over. setValue changes an entry in place
 * before the whole object is written back.
 */
package com.jalvarel.rdservice.settings.entities;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.ArrayList;
import java.util.List;

/**
 * The public preferences.xml: key/value settings that AppSettings applies at start and writes
 * back on save.
 */
@Root(name = "Settings")
public class Settings {
    @ElementList(entry = "Setting", inline = true, required = false)
    private List<Setting> settings = new ArrayList<>();

    public List<Setting> getSettings() {
        return settings;
    }

    @Root(name = "Setting")
    public static class Setting {
        @Attribute(name = "key")
        private String key;
        @Attribute(name = "value", required = false)
        private String value;

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}

// Stand-in for the host's settings page: an on/off setting.
package com.valbevan.fusionreactor.plugin.cfg;

public class BooleanConfigurationElement {
    private String label, key, description, onLabel, offLabel;
    private boolean value;

    public BooleanConfigurationElement(String label, String key, String description, boolean value, String onLabel, String offLabel) {
        this.label = label;
        this.key = key;
        this.description = description;
        this.value = value;
        this.onLabel = onLabel;
        this.offLabel = offLabel;
    }

    public String getKey() { return key; }
    public boolean getValue() { return value; }

    @Override
    public String toString() { return "Boolean " + key + "=" + value; }
}

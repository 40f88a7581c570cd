// Stand-in for the host's form model: an on/off field.
package com.valbevan.fusionreactor.plugin.template.sections.form.fields;

public class BooleanSelector {
    private String key, label, onLabel, offLabel, value, description;
    private boolean disabled;

    public BooleanSelector(String key, String label, String onLabel, String offLabel, String value, String description) {
        this.key = key;
        this.label = label;
        this.onLabel = onLabel;
        this.offLabel = offLabel;
        this.value = value;
        this.description = description;
    }

    public void setDisabled(boolean v) { disabled = v; }
    public boolean isDisabled() { return disabled; }
    public String getValue() { return value; }

    @Override
    public String toString() { return key + "=" + value + (disabled ? " (disabled)" : ""); }
}

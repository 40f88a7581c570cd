// Stand-in for the host's settings page: a section header.
package com.valbevan.fusionreactor.plugin.cfg;

public class ConfigurationSectionHeaderElement {
    private String title, description;

    public ConfigurationSectionHeaderElement(String title, String description) {
        this.title = title;
        this.description = description;
    }

    @Override
    public String toString() { return "Header " + title; }
}

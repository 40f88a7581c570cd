// Stand-in for the host's settings page: a block of HTML.
package com.valbevan.fusionreactor.plugin.cfg;

public class HTMLConfigurationElement {
    private String html, classNames;

    public HTMLConfigurationElement(String html, String classNames) {
        this.html = html;
        this.classNames = classNames;
    }

    @Override
    public String toString() { return "HTML " + html; }
}

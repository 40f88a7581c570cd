// Stand-in for the host's page model: a link button.
package com.valbevan.fusionreactor.plugin.template.page.controls;

public class ButtonControl implements IControl {
    private String id, label, link;
    private Icon icon;

    public ButtonControl(String id, String label, String link) {
        this.id = id;
        this.label = label;
        this.link = link;
    }

    public void setIcon(Icon v) { icon = v; }
    public String getId() { return id; }
}

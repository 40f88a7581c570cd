// Stand-in for the host's page model: a button group.
package com.valbevan.fusionreactor.plugin.template.page.controls;

import java.util.List;

public class ToggleControl implements IControl {
    private String id, label, selectedId;
    private List<ButtonControl> controls;
    private String classNames;

    public ToggleControl(String id, String label, List<ButtonControl> controls, String selectedId) {
        this.id = id;
        this.label = label;
        this.controls = controls;
        this.selectedId = selectedId;
    }

    public void setClassNames(String v) { classNames = v; }
}

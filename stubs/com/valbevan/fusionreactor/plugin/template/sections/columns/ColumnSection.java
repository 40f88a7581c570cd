// Stand-in for the host's page model: a two-column section.
package com.valbevan.fusionreactor.plugin.template.sections.columns;

import java.util.ArrayList;
import java.util.List;

public class ColumnSection {
    private String id, title;
    private List<Object> left = new ArrayList<Object>(), right = new ArrayList<Object>();

    public ColumnSection(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public void addLeftSection(Object section) { left.add(section); }
    public void addRightSection(Object section) { right.add(section); }
}

// Stand-in for the host's page model: a table section.
package com.valbevan.fusionreactor.plugin.template.sections.table;

import java.util.ArrayList;
import java.util.List;

public class TableSection {
    private String id, title;
    public boolean showHeader = true;
    public String[] headers;
    public double[] widths;
    public List<String[]> rows = new ArrayList<String[]>();

    public TableSection(String id, String title) {
        this.id = id;
        this.title = title;
    }
}

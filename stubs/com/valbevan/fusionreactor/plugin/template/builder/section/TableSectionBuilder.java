// Stand-in for the host's builder of a table section.
package com.valbevan.fusionreactor.plugin.template.builder.section;

import com.valbevan.fusionreactor.plugin.template.sections.table.TableSection;

public class TableSectionBuilder {
    private TableSection section;

    public TableSectionBuilder(TableSection v) { section = v; }
    public void setShowHeader(boolean showHeader) { section.showHeader = showHeader; }

    public void setHeaders(String[] headers, double[] widths) {
        section.headers = headers;
        section.widths = widths;
    }

    public void addRow(String[] row) { section.rows.add(row); }
    public TableSection getSection() { return section; }
}

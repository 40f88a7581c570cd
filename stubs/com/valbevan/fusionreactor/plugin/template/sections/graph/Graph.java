// Stand-in for the host's page model: a graph.
package com.valbevan.fusionreactor.plugin.template.sections.graph;

import java.util.ArrayList;
import java.util.List;

public class Graph {
    public enum Type { normal }

    private String id;
    private Type type;
    private String width, height, xAxisLabel;
    private List<Panel> panels = new ArrayList<Panel>();

    public Graph(String id, Type type) {
        this.id = id;
        this.type = type;
    }

    public void setWidth(String v) { width = v; }
    public void setHeight(String v) { height = v; }
    public void addPanel(Panel panel) { panels.add(panel); }
    public void setxAxisLabel(String v) { xAxisLabel = v; }
}

// Stand-in for the host's page model: a graph panel.
package com.valbevan.fusionreactor.plugin.template.sections.graph;

import java.util.ArrayList;
import java.util.List;

public class Panel {
    public enum PanelType { date }

    private String id;
    private PanelType type;
    private boolean opposite;
    private List<GraphSeries> series = new ArrayList<GraphSeries>();

    public Panel(String id) { this(id, null); }

    public Panel(String id, PanelType type) {
        this.id = id;
        this.type = type;
    }

    public void addSeries(GraphSeries s) { series.add(s); }
    public void setOpposite(boolean v) { opposite = v; }
}

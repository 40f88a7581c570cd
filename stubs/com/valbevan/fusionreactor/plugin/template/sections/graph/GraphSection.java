// Stand-in for the host's page model: a graph section.
package com.valbevan.fusionreactor.plugin.template.sections.graph;

import java.util.ArrayList;
import java.util.List;

import com.valbevan.fusionreactor.plugin.template.page.controls.IControl;

public class GraphSection {
    public enum Type { Multi, Full }

    private String id, title;
    private boolean autoScale, displayAverageGraph, showHeader = true, replace;
    private Type type;
    private int size;
    private List<Graph> graphs = new ArrayList<Graph>();
    private List<Object> bottomControls = new ArrayList<Object>();

    public GraphSection(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public Graph addGraph(String id, Graph.Type type) {
        Graph g = new Graph(id, type);
        graphs.add(g);
        return g;
    }

    public void setAutoScale(boolean v) { autoScale = v; }
    public void setDisplayAverageGraph(boolean v) { displayAverageGraph = v; }
    public void setShowHeader(boolean v) { showHeader = v; }
    public void setType(Type v) { type = v; }
    public void setSize(int v) { size = v; }
    public void setReplace(boolean v) { replace = v; }
    public void addBottomControl(IControl control) { bottomControls.add(control); }
}

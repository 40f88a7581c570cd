// Stand-in for the host's page model: a series (colours as "#rrggbb").
package com.valbevan.fusionreactor.plugin.template.sections.graph;

import java.awt.Color;

public class GraphSeries {
    public enum Type { line }
    public enum StackedType { none, regular }

    private String id, name, description, fill, line, aggregation;
    private Type type;
    private long min, max;
    private StackedType stacked;
    private int precision;

    public GraphSeries(String id, String name, String description, Type type, long min, long max, Color fill, Color line, String aggregation) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.type = type;
        this.min = min;
        this.max = max;
        this.fill = hex(fill);
        this.line = hex(line);
        this.aggregation = aggregation;
    }

    private static String hex(Color c) {
        return c == null ? null : String.format("#%06x", c.getRGB() & 0xffffff);
    }

    public void setStacked(StackedType v) { stacked = v; }
    public void setPrecision(int v) { precision = v; }
}

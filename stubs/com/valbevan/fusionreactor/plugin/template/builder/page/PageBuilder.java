// Stand-in for the host's page builder (plain data, Gson JSON).
package com.valbevan.fusionreactor.plugin.template.builder.page;

import com.google.gson.GsonBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.CustomSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.sections.graph.GraphSection;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PageBuilder {
    public enum RefreshValue { None, Five, Ten, Thirty, Sixty }

    private String id, title;
    private Boolean scaleGraphMax, displayGraphAverage, setHomePage, refreshButton;
    private RefreshValue refresh, hiddenRefreshTimer;
    private RefreshValue[] refreshChoices;
    private List<Object> sections = new ArrayList<Object>();

    public PageBuilder(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public void addScaleGraphMaxButton(boolean on) { scaleGraphMax = on; }
    public void addDisplayGraphAverageButton(boolean on) { displayGraphAverage = on; }

    public void addRefreshControl(RefreshValue selected, RefreshValue... choices) {
        refresh = selected;
        refreshChoices = choices;
    }

    public void addSetHomePageButton() { setHomePage = true; }
    public void addRefreshButton() { refreshButton = true; }
    public void addHiddenRefreshTimer(RefreshValue value) { hiddenRefreshTimer = value; }

    public CustomSectionBuilder addTextSection(String title, String html, String classNames) {
        Map<String, Object> s = new LinkedHashMap<String, Object>();
        s.put("title", title);
        s.put("html", html);
        s.put("classNames", classNames);
        s.put("showHeader", true);
        sections.add(s);
        return new CustomSectionBuilder(s);
    }

    public GraphSection addGraphSection(String id, String title) {
        GraphSection s = new GraphSection(id, title);
        sections.add(s);
        return s;
    }

    public void addSection(Object section) { sections.add(section); }
    public String toJSONString() { return new GsonBuilder().disableHtmlEscaping().create().toJson(this); }
}

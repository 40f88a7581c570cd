// Stand-in for the host's builder of a text section.
package com.valbevan.fusionreactor.plugin.template.builder.section;

import java.util.Map;

public class CustomSectionBuilder {
    private Map<String, Object> section;

    public CustomSectionBuilder(Map<String, Object> section) { this.section = section; }
    public void setShowHeader(boolean showHeader) { section.put("showHeader", showHeader); }
}

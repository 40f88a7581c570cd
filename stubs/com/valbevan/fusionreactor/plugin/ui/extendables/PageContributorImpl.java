// Stand-in for the host's page base class.
package com.valbevan.fusionreactor.plugin.ui.extendables;

import java.util.HashMap;
import java.util.Map;

public abstract class PageContributorImpl {
    protected Map<String, String> parameters = new HashMap<String, String>();
    private String pageString;

    protected abstract void doCommand() throws Exception;
    protected abstract String getPageUrlId();

    protected void setPageString(String v) { pageString = v; }

    protected String parametersAsString(Map<?, ?> map) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<?, ?> e : map.entrySet()) {
            sb.append('&').append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }

    public synchronized String handleRequest(Map<String, String> requestParameters) throws Exception {
        parameters = new HashMap<String, String>(requestParameters);
        pageString = null;
        doCommand();
        return pageString;
    }
}

// Stand-in for the host's table of contents link entry.
package com.valbevan.fusionreactor.capi.ux.toc;

public class TOCItem extends TOCElement {
    private String label, id, link;
    private boolean flag1, flag2;
    private int positionOrdinal;
    private String positionName;

    public TOCItem(String label, String id, boolean flag1, String link, boolean flag2) {
        this.label = label;
        this.id = id;
        this.flag1 = flag1;
        this.link = link;
        this.flag2 = flag2;
    }

    public void setPositionOrdinal(int v) { positionOrdinal = v; }
    public void setPositionName(String v) { positionName = v; }
    public String getId() { return id; }
    public String getLink() { return link; }

    @Override
    public String toString() {
        return "TOCItem " + id + " '" + label + "' " + link + " [" + positionName + " " + positionOrdinal + "]";
    }
}

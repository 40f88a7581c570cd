// Stand-in for the host's graph helper.
package com.valbevan.fusionreactor.plugin.ui.helpers;

import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;

public class GraphHelper {
    public static ButtonControl buildAggButton(String aggregation, String label) {
        return new ButtonControl("agg_" + aggregation, label, Link.reactorCommand("", "&type=" + aggregation));
    }
}

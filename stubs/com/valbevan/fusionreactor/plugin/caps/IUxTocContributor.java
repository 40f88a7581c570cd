// Stand-in for the monitoring host's capability of adding entries to its table of contents.
package com.valbevan.fusionreactor.plugin.caps;

import com.valbevan.fusionreactor.capi.ux.toc.TOCElement;

import java.util.List;

public interface IUxTocContributor {
    List<TOCElement> getTocContributions();
}

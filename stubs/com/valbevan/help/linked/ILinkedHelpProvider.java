// Stand-in for the monitoring host's linked help: a documentation link for a key.
package com.valbevan.help.linked;

public interface ILinkedHelpProvider {
    String getURL(String key);

    String getDisplayText(String key);
}

// Stand-in for the host's table of contents entry (base class).
package com.valbevan.fusionreactor.capi.ux.toc;

public class TOCElement {
}

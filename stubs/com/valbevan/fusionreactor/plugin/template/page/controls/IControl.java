// Stand-in for the host's page model: a control.
package com.valbevan.fusionreactor.plugin.template.page.controls;

public interface IControl {
    enum Icon { clock }
}

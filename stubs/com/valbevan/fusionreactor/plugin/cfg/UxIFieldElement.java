// Stand-in for the host's settings page: a form field as an element.
package com.valbevan.fusionreactor.plugin.cfg;

import com.valbevan.fusionreactor.plugin.template.sections.form.fields.BooleanSelector;

public class UxIFieldElement {
    private BooleanSelector field;

    public UxIFieldElement(BooleanSelector v) { field = v; }
    public BooleanSelector getField() { return field; }

    @Override
    public String toString() { return "Field " + field; }
}

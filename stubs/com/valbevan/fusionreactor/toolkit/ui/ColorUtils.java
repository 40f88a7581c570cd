// Stand-in for the host's colour helper.
package com.valbevan.fusionreactor.toolkit.ui;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

public class ColorUtils {
    public static List<Color> getColors(int n) {
        List<Color> colors = new ArrayList<Color>();
        for (int i = 0; i < n; i++) {
            colors.add(Color.getHSBColor(i / (float) n, 0.7f, 0.9f));
        }
        return colors;
    }
}

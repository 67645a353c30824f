// Replacement for the TextDrawable library's ColorGenerator (not served): the same key always gets
// the same colour of the palette.
package com.amulyakhare.textdrawable.util;

import java.util.List;

public class ColorGenerator {

    private final List<Integer> colors;

    private ColorGenerator(List<Integer> colors) {
        this.colors = colors;
    }

    public static ColorGenerator create(List<Integer> colors) {
        return new ColorGenerator(colors);
    }

    public int getColor(Object key) {
        int hash = key == null ? 0 : key.hashCode();
        return colors.get(Math.abs(hash % colors.size()));
    }
}

// Part of the stand-in for the Minecraft server.
package org.bukkit;

/**
 * Has only the ARGB factories and asARGB, where Bukkit's Color also has component getters, asRGB
 * and colour constants.
 */
public final class Color {

    private final int alpha, red, green, blue;

    private Color(int alpha, int red, int green, int blue) {
        for (int c : new int[] {alpha, red, green, blue}) {
            if (c < 0 || c > 255) throw new IllegalArgumentException("Colour part out of 0..255: " + c);
        }
        this.alpha = alpha;
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public static Color fromRGB(int rgb) {
        if ((rgb >> 24) != 0) throw new IllegalArgumentException("Extraneous data in: " + Integer.toHexString(rgb));
        return new Color(255, rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF);
    }

    public static Color fromARGB(int alpha, int red, int green, int blue) {
        return new Color(alpha, red, green, blue);
    }

    public int asARGB() {
        return alpha << 24 | red << 16 | green << 8 | blue;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Color c && c.asARGB() == asARGB();
    }

    @Override
    public int hashCode() {
        return asARGB();
    }

    @Override
    public String toString() {
        return String.format("Color[#%08X]", asARGB());
    }
}

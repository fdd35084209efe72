// Stand-in for the Bukkit API (no registry here serves it): the sixteen dye colours with their legacy data values.
package org.bukkit;

public enum DyeColor {

    WHITE(0, 15, 0xF9FFFE), ORANGE(1, 14, 0xF9801D), MAGENTA(2, 13, 0xC74EBD), LIGHT_BLUE(3, 12, 0x3AB3DA),
    YELLOW(4, 11, 0xFED83D), LIME(5, 10, 0x80C71F), PINK(6, 9, 0xF38BAA), GRAY(7, 8, 0x474F52),
    LIGHT_GRAY(8, 7, 0x9D9D97), CYAN(9, 6, 0x169C9C), PURPLE(10, 5, 0x8932B8), BLUE(11, 4, 0x3C44AA),
    BROWN(12, 3, 0x835432), GREEN(13, 2, 0x5E7C16), RED(14, 1, 0xB02E26), BLACK(15, 0, 0x1D1D21);

    private final byte woolData;
    private final byte dyeData;
    private final Color color;

    DyeColor(int woolData, int dyeData, int rgb) {
        this.woolData = (byte) woolData;
        this.dyeData = (byte) dyeData;
        this.color = Color.fromRGB(rgb);
    }

    @Deprecated
    public byte getWoolData() {
        return woolData;
    }

    @Deprecated
    public byte getDyeData() {
        return dyeData;
    }

    public Color getColor() {
        return color;
    }

    public Color getFireworkColor() {
        // Gives the same colour as getColor in this stub, unlike Bukkit, where each dye has a
        // firework colour of its own.
        return color;
    }

    @Deprecated
    public static DyeColor getByWoolData(byte data) {
        for (DyeColor c : values())
            if (c.woolData == data)
                return c;
        return null;
    }

    @Deprecated
    public static DyeColor getByDyeData(byte data) {
        for (DyeColor c : values())
            if (c.dyeData == data)
                return c;
        return null;
    }

    public static DyeColor getByColor(Color color) {
        for (DyeColor c : values())
            if (c.color.equals(color))
                return c;
        return null;
    }
}

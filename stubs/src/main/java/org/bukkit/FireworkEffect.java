// Stand-in for the Bukkit API (no registry here serves it): a firework effect, as data, made by its builder.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FireworkEffect {

    public enum Type {
        BALL, BALL_LARGE, STAR, BURST, CREEPER
    }

    private final boolean flicker;
    private final boolean trail;
    private final List<Color> colors;
    private final List<Color> fadeColors;
    private final Type type;

    FireworkEffect(boolean flicker, boolean trail, List<Color> colors, List<Color> fadeColors, Type type) {
        if (colors.isEmpty())
            throw new IllegalStateException("Cannot make FireworkEffect without any color");
        this.flicker = flicker;
        this.trail = trail;
        this.colors = Collections.unmodifiableList(colors);
        this.fadeColors = Collections.unmodifiableList(fadeColors);
        this.type = type;
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean hasFlicker() {
        return flicker;
    }

    public boolean hasTrail() {
        return trail;
    }

    public List<Color> getColors() {
        return colors;
    }

    public List<Color> getFadeColors() {
        return fadeColors;
    }

    public Type getType() {
        return type;
    }

    public static final class Builder {

        private boolean flicker;
        private boolean trail;
        private final List<Color> colors = new ArrayList<>();
        private final List<Color> fadeColors = new ArrayList<>();
        private Type type = Type.BALL;

        Builder() {
        }

        public Builder with(Type type) {
            // A null type is kept in this stub, unlike Bukkit, which throws
            // IllegalArgumentException.
            this.type = type;
            return this;
        }

        public Builder withFlicker() {
            return flicker(true);
        }

        public Builder flicker(boolean flicker) {
            this.flicker = flicker;
            return this;
        }

        public Builder withTrail() {
            return trail(true);
        }

        public Builder trail(boolean trail) {
            this.trail = trail;
            return this;
        }

        public Builder withColor(Color color) {
            colors.add(color);
            return this;
        }

        public Builder withColor(Color... colors) {
            Collections.addAll(this.colors, colors);
            return this;
        }

        public Builder withColor(Iterable<?> colors) {
            for (Object color : colors)
                this.colors.add((Color) color);
            return this;
        }

        public Builder withFade(Color color) {
            fadeColors.add(color);
            return this;
        }

        public Builder withFade(Color... colors) {
            Collections.addAll(fadeColors, colors);
            return this;
        }

        public Builder withFade(Iterable<?> colors) {
            for (Object color : colors)
                fadeColors.add((Color) color);
            return this;
        }

        public FireworkEffect build() {
            return new FireworkEffect(flicker, trail, new ArrayList<>(colors), new ArrayList<>(fadeColors), type);
        }
    }
}

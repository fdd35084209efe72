// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): a cause of damage.
package net.minecraft.world.damagesource;

public class DamageSource {

    private final String type;
    private final Object attacker;

    public DamageSource(String type, Object attacker) {
        this.type = type;
        this.attacker = attacker;
    }

    @Override
    public String toString() {
        return "DamageSource[" + type + (attacker != null ? ", " + attacker : "") + "]";
    }

    public static <T> T u(Object... args) {
        return null;
    }
    public static Object n;
    public static <T> T w(Object... args) {
        return null;
    }
    public static <T> T v(Object... args) {
        return null;
    }
}

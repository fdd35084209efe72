// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): a player entity (profile, abilities).
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.syncher.DataWatcherObject;
import net.minecraft.world.damagesource.CombatTracker;
import net.minecraft.world.level.World;

public class EntityHuman extends net.minecraft.world.entity.EntityLiving {

    /** Metadata 17: the shown skin layers. */
    private static final DataWatcherObject<Byte> cg = new DataWatcherObject<>(17);

    private final GameProfile profile;
    private final PlayerAbilities abilities = new PlayerAbilities();
    private final CombatTracker combatTracker = new CombatTracker(this);
    private float attackStrength = 1F;

    public EntityHuman(World level, GameProfile profile) {
        super(net.minecraft.world.entity.EntityTypes.PLAYER, level);
        this.profile = profile;
        setUUID(profile.getId());
        au().define(new DataWatcherObject<>(15), 0F); // absorption
        au().define(new DataWatcherObject<>(16), 0); // score
        au().define(cg, (byte) 0);
        au().define(new DataWatcherObject<>(18), (byte) 1); // main hand (right)
        au().define(new DataWatcherObject<>(19), new net.minecraft.nbt.NBTTagCompound()); // left shoulder
        au().define(new DataWatcherObject<>(20), new net.minecraft.nbt.NBTTagCompound()); // right shoulder
    }

    public GameProfile getProfile() {
        return profile;
    }

    /** The abilities (flying, building, speeds). */
    public PlayerAbilities gt() {
        return abilities;
    }

    /** Sends the abilities to the client; the stand-in has none to tell (older versions used this name otherwise). */
    public <T> T x() {
        return null;
    }

    /** The combat tracker. */
    public CombatTracker eY() {
        return combatTracker;
    }

    /** The attack strength (older name). */
    public float D(float partialTick) {
        return G(partialTick);
    }

    /** The attack strength, from 0 (just attacked) to 1 (charged). */
    public float G(float partialTick) {
        // Always 1 here; the server's value drops after a swing and recovers over the attack
        // cooldown.
        return attackStrength;
    }

    public static net.minecraft.network.syncher.DataWatcher getDataWatcher(Object... args) {
        return null;
    }
    public static <T> T ar(Object... args) {
        return null;
    }
    public static net.minecraft.network.syncher.DataWatcher ai(Object... args) {
        return null;
    }
    public static net.minecraft.network.syncher.DataWatcher aj(Object... args) {
        return null;
    }
    public static net.minecraft.network.syncher.DataWatcher al(Object... args) {
        return null;
    }
    public static net.minecraft.network.syncher.DataWatcher ap(Object... args) {
        return null;
    }
    public static <T> T an(Object... args) {
        return null;
    }
}

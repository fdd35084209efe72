// Stand-in for the Minecraft server internals of 1.21 R1 (net.minecraft, Spigot names), compile-only: a player on the server; F(f) is the attack strength (the shared stand-in keeps the newest meanings).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.PlayerConnection;
import net.minecraft.world.entity.player.EntityHuman;
import net.minecraft.world.level.EnumGamemode;

import org.bukkit.craftbukkit.v1_21_R5.entity.CraftPlayer;

/**
 * A server-side player that adds its server, client settings, a game mode and a packet list to
 * EntityHuman, and lazily wraps itself in a CraftPlayer. The many static varargs members ignore
 * their arguments and return null or false, while the instance members keep real state.
 */
public class EntityPlayer extends EntityHuman {

    /**
     * Fixed at construction and returned as is by getServer; every constructor funnels through the
     * four-argument one that sets it.
     */
    private final MinecraftServer server;
    /**
     * Each constructor sets this: the shorter ones pass ClientInformation.a(), and the full one
     * passes whatever it is given, null included.
     */
    private final ClientInformation clientInformation;
    /**
     * Created once and never replaced; getSentPackets hands out this same list, so a change made
     * by one caller is seen by every later caller.
     */
    private final List<Packet<?>> sentPackets = new ArrayList<>();
    /**
     * Holds EnumGamemode.a until setGameMode replaces it.
     */
    private EnumGamemode gameMode = EnumGamemode.a;
    /** The connection (older field). */
    public PlayerConnection f;
    /** The connection. */
    public PlayerConnection g;

    /**
     * Java requires super(level, profile) to run first; y() and setLevel then read and write the
     * inherited level field.
     */
    public EntityPlayer(MinecraftServer server, WorldServer level, GameProfile profile, ClientInformation clientInformation) {
        super(level, profile);
        this.server = server;
        this.clientInformation = clientInformation;
    }

    /**
     * Behaves like the full constructor, with ClientInformation.a() as the client settings.
     */
    public EntityPlayer(MinecraftServer server, WorldServer level, GameProfile profile) {
        this(server, level, profile, ClientInformation.a());
    }

    /**
     * Follows the three-argument path; the public key is not stored anywhere, so it has no later
     * effect.
     */
    public EntityPlayer(MinecraftServer server, WorldServer level, GameProfile profile, net.minecraft.world.entity.player.ProfilePublicKey publicKey) {
        this(server, level, profile, ClientInformation.a());
    }

    /** The profile (as the 1.21.5 packet code calls it; typed by the caller: older versions used this name otherwise). */
    @SuppressWarnings("unchecked")
    public <T> T gi() {
        // Because of erasure this cast checks nothing; if the caller's T does not match what
        // getProfile() returns, the ClassCastException comes at the caller's assignment, not
        // inside this method.
        return (T) getProfile();
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** The world the player is in. */
    public WorldServer y() {
        // setLevel accepts only WorldServer, so a value stored through it always passes this cast;
        // any other type in level would throw here.
        return (WorldServer) level;
    }

    public void setLevel(WorldServer level) {
        // Only swaps the field; no other player state is updated alongside it.
        this.level = level;
    }

    public EnumGamemode gameMode() {
        return gameMode;
    }

    public void setGameMode(EnumGamemode gameMode) {
        // Accepts null without a check, after which gameMode() returns null.
        this.gameMode = gameMode;
    }

    /** The packets sent to this player, oldest first. */
    public List<Packet<?>> getSentPackets() {
        // Returns the live list, not a copy.
        return sentPackets;
    }

    @Override
    public CraftPlayer getBukkitEntity() {
        // instanceof is false both for null and for a wrapper of another type, so either case gets
        // a fresh CraftPlayer; later calls find it and reuse the same wrapper.
        if (!(rawBukkitEntity() instanceof CraftPlayer))
            setBukkitEntity(new CraftPlayer(this));

        // Reading back after the set makes the result exactly what setBukkitEntity stored.
        return (CraftPlayer) rawBukkitEntity();
    }

    /**
     * Static varargs members like this one accept any arguments, ignore them and return null, with
     * T fixed by the caller's assignment target.
     */
    public static <T> T nextContainerCounter(Object... args) {
        return null;
    }
    public static <T> T getInventory(Object... args) {
        return null;
    }
    /**
     * Static Object fields such as this one start as null.
     */
    public static Object bV;
    public static <T> T initMenu(Object... args) {
        return null;
    }
    /**
     * Returns null, so calling anything on the result throws NullPointerException.
     */
    public static net.minecraft.world.entity.player.PlayerAbilities getAbilities(Object... args) {
        return null;
    }
    public static <T> T updateAbilities(Object... args) {
        return null;
    }
    public static net.minecraft.world.damagesource.CombatTracker getCombatTracker(Object... args) {
        return null;
    }
    /**
     * b, c, f and g are separate PlayerConnection fields; setting one leaves the others as they
     * were, null by default.
     */
    public PlayerConnection b;
    /**
     * If T is inferred as a wrapper for a primitive target, as in float s = getAttackCooldown(p),
     * unboxing the null result throws NullPointerException.
     */
    public static <T> T getAttackCooldown(Object... args) {
        return null;
    }
    public static <T> T getItemInMainHand(Object... args) {
        return null;
    }
    /**
     * Float fields like this one start at 0.0F, and nothing in this class changes them.
     */
    public float K;
    public static boolean isClimbing(Object... args) {
        return false;
    }
    public static boolean isInWater(Object... args) {
        return false;
    }
    public static boolean isPassenger(Object... args) {
        return false;
    }
    public static boolean isSprinting(Object... args) {
        return false;
    }
    public static <T> T fY(Object... args) {
        return null;
    }
    public static Object cd;
    public static net.minecraft.world.entity.player.PlayerAbilities fZ(Object... args) {
        return null;
    }
    public static <T> T z(Object... args) {
        return null;
    }
    public static net.minecraft.world.damagesource.CombatTracker eL(Object... args) {
        return null;
    }
    public PlayerConnection c;
    /** The attack strength, 0 to 1, with the tick fraction. */
    public float F(float partialTick) {
        return 1.0F;
    }
    /**
     * The static method g and the public field g coexist: g(...) calls this method, while g
     * without parentheses reads the connection field.
     */
    public static <T> T g(Object... args) {
        return null;
    }
    public static <T> T A(Object... args) {
        return null;
    }
    /**
     * The null returned here is not the empty stack ItemStack.l, so callers that compare against l
     * or call f() on it behave differently.
     */
    public static net.minecraft.world.item.ItemStack dS(Object... args) {
        return null;
    }
    public static net.minecraft.world.damagesource.DamageSources dP(Object... args) {
        return null;
    }
    public float ab;
    public static boolean aF(Object... args) {
        return false;
    }
    public static boolean p_(Object... args) {
        return false;
    }
    public static boolean bf(Object... args) {
        return false;
    }
    /**
     * A static field named bS is also declared; Java keeps fields and methods in separate
     * namespaces, so both names compile.
     */
    public static boolean bS(Object... args) {
        return false;
    }
    public static net.minecraft.world.entity.player.PlayerAbilities gk(Object... args) {
        return null;
    }
    public static <T> T w(Object... args) {
        return null;
    }
    public static net.minecraft.world.damagesource.CombatTracker eS(Object... args) {
        return null;
    }
    public static <T> T H(Object... args) {
        return null;
    }
    /**
     * Java names are case-sensitive, so H and h are two distinct static methods.
     */
    public static <T> T h(Object... args) {
        return null;
    }
    public static net.minecraft.world.item.ItemStack dZ(Object... args) {
        return null;
    }
    public static net.minecraft.world.damagesource.DamageSources dW(Object... args) {
        return null;
    }
    public float Y;
    public static boolean aH(Object... args) {
        return false;
    }
    public static boolean k_(Object... args) {
        return false;
    }
    public static boolean bi(Object... args) {
        return false;
    }
    public static boolean bY(Object... args) {
        return false;
    }
    public static boolean ci(Object... args) {
        return false;
    }
    /**
     * The field bU and the static method bU share a name without conflict, as do bV, cb and bR.
     */
    public static Object bU;
    public static <T> T v(Object... args) {
        return null;
    }
    public static boolean aw(Object... args) {
        return false;
    }
    public static boolean b_(Object... args) {
        return false;
    }
    public static boolean bO(Object... args) {
        return false;
    }
    public static <T> T ar(Object... args) {
        return null;
    }
    public static <T> T cG(Object... args) {
        return null;
    }
    public static <T> T dA(Object... args) {
        return null;
    }
    public static <T> T dC(Object... args) {
        return null;
    }
    public static <T> T dG(Object... args) {
        return null;
    }
    public static <T> T dN(Object... args) {
        return null;
    }
    public static <T> T dL(Object... args) {
        return null;
    }
    public static <T> T aq(Object... args) {
        return null;
    }
    public static <T> T dy(Object... args) {
        return null;
    }
    public static <T> T cA(Object... args) {
        return null;
    }
    public static <T> T gh(Object... args) {
        return null;
    }
    public static <T> T dB(Object... args) {
        return null;
    }
    public static <T> T dD(Object... args) {
        return null;
    }
    public static <T> T dH(Object... args) {
        return null;
    }
    public static <T> T dO(Object... args) {
        return null;
    }
    public static <T> T dM(Object... args) {
        return null;
    }
    public static <T> T dz(Object... args) {
        return null;
    }
    public static <T> T fJ(Object... args) {
        return null;
    }
    public static Object bP;
    public static net.minecraft.world.entity.player.PlayerAbilities fK(Object... args) {
        return null;
    }
    public static net.minecraft.world.damagesource.CombatTracker eC(Object... args) {
        return null;
    }
    public static net.minecraft.world.damagesource.CombatTracker eK(Object... args) {
        return null;
    }
    public float Z;
    public static boolean ax(Object... args) {
        return false;
    }
    public static boolean z_(Object... args) {
        return false;
    }
    public static boolean aT(Object... args) {
        return false;
    }
    public static boolean bL(Object... args) {
        return false;
    }
    public static boolean bU(Object... args) {
        return false;
    }
    public static net.minecraft.world.entity.player.PlayerAbilities fr(Object... args) {
        return null;
    }
    public static net.minecraft.world.entity.player.PlayerAbilities fs(Object... args) {
        return null;
    }
    public static net.minecraft.world.damagesource.CombatTracker ek(Object... args) {
        return null;
    }
    public static <T> T es(Object... args) {
        return null;
    }
    public static boolean aQ(Object... args) {
        return false;
    }
    public static boolean bF(Object... args) {
        return false;
    }
    public static <T> T ao(Object... args) {
        return null;
    }
    public static <T> T an(Object... args) {
        return null;
    }
    /**
     * A call to gi() with no arguments resolves to the instance method above, because Java tries
     * fixed-arity candidates before varargs ones; only calls with arguments reach this method.
     */
    public static <T> T gi(Object... args) {
        return null;
    }
    public static net.minecraft.world.entity.player.PlayerAbilities gj(Object... args) {
        return null;
    }
    public static net.minecraft.world.damagesource.CombatTracker eQ(Object... args) {
        return null;
    }
    public static boolean aJ(Object... args) {
        return false;
    }
    public static boolean q_(Object... args) {
        return false;
    }
    public static boolean bj(Object... args) {
        return false;
    }
    public static boolean bZ(Object... args) {
        return false;
    }
    public static boolean cj(Object... args) {
        return false;
    }
    public static <T> T fR(Object... args) {
        return null;
    }
    public static Object bS;
    public static net.minecraft.world.entity.player.PlayerAbilities fS(Object... args) {
        return null;
    }
    public static net.minecraft.world.damagesource.CombatTracker eJ(Object... args) {
        return null;
    }
    public static <T> T B(Object... args) {
        return null;
    }
    public float aa;
    public static boolean aA(Object... args) {
        return false;
    }
    public static boolean c_(Object... args) {
        return false;
    }
    public static boolean aX(Object... args) {
        return false;
    }
    public static boolean bN(Object... args) {
        return false;
    }
    public static boolean bX(Object... args) {
        return false;
    }
    public static <T> T gc(Object... args) {
        return null;
    }
    public static Object cb;
    public static net.minecraft.world.entity.player.PlayerAbilities gd(Object... args) {
        return null;
    }
    public static net.minecraft.world.damagesource.CombatTracker eP(Object... args) {
        return null;
    }
    /**
     * Returns null typed as NavigationAbstract, so any call made on the result throws
     * NullPointerException.
     */
    public static net.minecraft.world.entity.ai.navigation.NavigationAbstract D(Object... args) {
        return null;
    }
    public static <T> T eX(Object... args) {
        return null;
    }
    public static boolean aE(Object... args) {
        return false;
    }
    public static boolean be(Object... args) {
        return false;
    }
    public static boolean bR(Object... args) {
        return false;
    }
    public static boolean cb(Object... args) {
        return false;
    }
    public static <T> T fE(Object... args) {
        return null;
    }
    public static net.minecraft.world.entity.player.PlayerAbilities fF(Object... args) {
        return null;
    }
    public static net.minecraft.world.damagesource.CombatTracker ex(Object... args) {
        return null;
    }
    public static <T> T eF(Object... args) {
        return null;
    }
    public static boolean az(Object... args) {
        return false;
    }
    public static boolean y_(Object... args) {
        return false;
    }
    public static boolean aV(Object... args) {
        return false;
    }
    public static <T> T fQ(Object... args) {
        return null;
    }
    public static <T> T fq(Object... args) {
        return null;
    }
    public static Object bW;
    public static net.minecraft.world.damagesource.CombatTracker ej(Object... args) {
        return null;
    }
    public static <T> T er(Object... args) {
        return null;
    }
    public static net.minecraft.world.damagesource.DamageSources dX(Object... args) {
        return null;
    }
    public static net.minecraft.world.entity.player.PlayerAbilities fT(Object... args) {
        return null;
    }
    public static <T> T eT(Object... args) {
        return null;
    }
    public static boolean aC(Object... args) {
        return false;
    }
    public static <T> T e_(Object... args) {
        return null;
    }
    public static boolean aZ(Object... args) {
        return false;
    }
    public static <T> T fN(Object... args) {
        return null;
    }
    public static Object bR;
    public static net.minecraft.world.entity.player.PlayerAbilities fO(Object... args) {
        return null;
    }
    public static net.minecraft.world.damagesource.CombatTracker eG(Object... args) {
        return null;
    }
    public static <T> T eO(Object... args) {
        return null;
    }
    public static boolean ay(Object... args) {
        return false;
    }
    public static boolean i_(Object... args) {
        return false;
    }
    public static boolean bM(Object... args) {
        return false;
    }
    /**
     * bV is also a static Object field; the boolean method and the field do not clash.
     */
    public static boolean bV(Object... args) {
        return false;
    }
    public static <T> T gb(Object... args) {
        return null;
    }
    public static <T> T cz(Object... args) {
        return null;
    }
    public static <T> T dt(Object... args) {
        return null;
    }
    public static <T> T dv(Object... args) {
        return null;
    }
    public static <T> T dE(Object... args) {
        return null;
    }
    public static <T> T am(Object... args) {
        return null;
    }
    public static <T> T dr(Object... args) {
        return null;
    }
    public static <T> T ct(Object... args) {
        return null;
    }
    public static <T> T fX(Object... args) {
        return null;
    }

    /**
     * Answers false for any arguments, so callers that branch on it always take the no-effect
     * path.
     */
    public static boolean hasEffect(Object... args) {
        return false;
    }
}

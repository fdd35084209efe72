/*
 * Adapts the plugin's version-neutral server operations to the internals of one specific server
 * build, working directly on server entities, worlds, packets and tag objects. Handles that need
 * reflection are resolved while the fields initialize, and the constructor refuses to finish if
 * any private instance field is still null. Every packet send goes through connectionOf. The
 * NBT-related methods share one conversion pair: fromNbt turns server tags into the plugin's Tag
 * types and toNbt turns them back. Block, item, entity, ability and item-metadata data all travel
 * through that pair, so a shape produced by a getter can be handed to its matching setter, after
 * toNbt where the setter takes raw tags.
 */
package de.ralvoria.bedwars;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.datafixers.util.Pair;

import de.ralvoria.bedwars.api.world.hologram.HologramEquipment;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.gui.type.AnvilGUI;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.minecraft.EnumChatFormat;
import net.minecraft.core.BlockPosition;
import net.minecraft.core.Holder;
import net.minecraft.core.Position;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.MojangsonParser;
import net.minecraft.nbt.NBTBase;
import net.minecraft.nbt.NBTTagByte;
import net.minecraft.nbt.NBTTagByteArray;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagDouble;
import net.minecraft.nbt.NBTTagFloat;
import net.minecraft.nbt.NBTTagInt;
import net.minecraft.nbt.NBTTagIntArray;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagLong;
import net.minecraft.nbt.NBTTagLongArray;
import net.minecraft.nbt.NBTTagShort;
import net.minecraft.nbt.NBTTagString;
import net.minecraft.network.PacketDataSerializer;
import net.minecraft.network.chat.IChatBaseComponent;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.PacketPlayOutEntityEquipment;
import net.minecraft.network.protocol.game.PacketPlayOutGameStateChange;
import net.minecraft.network.protocol.game.PacketPlayOutNamedSoundEffect;
import net.minecraft.network.protocol.game.PacketPlayOutOpenWindow;
import net.minecraft.network.protocol.game.PacketPlayOutScoreboardTeam;
import net.minecraft.network.protocol.game.PacketPlayOutUpdateTime;
import net.minecraft.network.syncher.DataWatcherObject;
import net.minecraft.resources.MinecraftKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.dedicated.PropertyManager;
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.server.level.PlayerChunkMap;
import net.minecraft.server.level.WorldServer;
import net.minecraft.server.network.PlayerConnection;
import net.minecraft.server.players.PlayerList;
import net.minecraft.sounds.SoundCategory;
import net.minecraft.sounds.SoundEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityInsentient;
import net.minecraft.world.entity.EntityLiving;
import net.minecraft.world.entity.EntityTameableAnimal;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.entity.EnumMonsterType;
import net.minecraft.world.entity.ai.attributes.AttributeModifiable;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.GenericAttributes;
import net.minecraft.world.entity.ai.goal.PathfinderGoalSit;
import net.minecraft.world.entity.ai.goal.PathfinderGoalWrapped;
import net.minecraft.world.entity.ai.navigation.Navigation;
import net.minecraft.world.entity.player.EntityHuman;
import net.minecraft.world.entity.player.PlayerInventory;
import net.minecraft.world.entity.projectile.EntityFireball;
import net.minecraft.world.inventory.ContainerAccess;
import net.minecraft.world.inventory.ContainerAnvil;
import net.minecraft.world.inventory.ContainerAnvilAbstract;
import net.minecraft.world.inventory.Containers;
import net.minecraft.world.item.enchantment.EnchantmentManager;
import net.minecraft.world.level.ChunkCoordIntPair;
import net.minecraft.world.level.EnumGamemode;
import net.minecraft.world.level.World;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.TileEntity;
import net.minecraft.world.level.block.state.BlockStateList;
import net.minecraft.world.level.block.state.IBlockData;
import net.minecraft.world.level.block.state.properties.IBlockState;
import net.minecraft.world.level.chunk.ChunkSection;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.scores.ScoreboardTeam;
import net.minecraft.world.scores.ScoreboardTeamBase;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.Command;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.craftbukkit.v1_20_R1.CraftServer;
import org.bukkit.craftbukkit.v1_20_R1.CraftSound;
import org.bukkit.craftbukkit.v1_20_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_20_R1.attribute.CraftAttributeInstance;
import org.bukkit.craftbukkit.v1_20_R1.block.data.CraftBlockData;
import org.bukkit.craftbukkit.v1_20_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_20_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_20_R1.help.SimpleHelpMap;
import org.bukkit.craftbukkit.v1_20_R1.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_20_R1.persistence.CraftPersistentDataContainer;
import org.bukkit.craftbukkit.v1_20_R1.util.CraftChatMessage;
import org.bukkit.craftbukkit.v1_20_R1.util.CraftMagicNumbers;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.help.HelpMap;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.material.MaterialData;
import org.bukkit.util.Vector;

/**
 * Extends ItemVersionAdapter and overrides its version-dependent hooks; the packet version given
 * to the constructor is only passed up to it.
 */
public class NmsServerAdapter extends ItemVersionAdapter {
   /**
    * Static lookup table read once from the game-state class. Ids missing from it are dropped by
    * sendGameStateChange.
    */
   @SuppressWarnings("unchecked")
   private final Map<Integer, PacketPlayOutGameStateChange.a> gameStateTypes
      = (Map<Integer, PacketPlayOutGameStateChange.a>) ReflectionUtil.getFieldValue(
      PacketPlayOutGameStateChange.a.class, "a", null
   );
   /**
    * Read from a static field of EntityHuman, since a null instance is passed; enableSkinLayers
    * writes its byte value.
    */
   @SuppressWarnings("unchecked")
   private final DataWatcherObject<Byte> humanFlagsWatcher = (DataWatcherObject<Byte>) ReflectionUtil.getFieldValue(EntityHuman.class, "bL", null);
   /**
    * Declared method taking two Strings; getServerProperty calls it with the property name and
    * null as the second argument.
    */
   private final Method serverPropertyGetter = ReflectionUtil.findDeclaredMethod(PropertyManager.class, "a", String.class, String.class);
   /**
    * Packet field holding the player-info entry list, read and then replaced by
    * setGameModeForPlayers.
    */
   private final Field playerInfoEntries = ReflectionUtil.findField(ClientboundPlayerInfoUpdatePacket.class, "b");
   /**
    * Anvil-container field that openAnvilGui fills with its own ContainerAccess stub.
    */
   private final Field anvilAccessField = ReflectionUtil.findField(ContainerAnvilAbstract.class, "o");
   /**
    * Attribute field whose set of modifiers getModifierTargets reads.
    */
   private final Field attributeModifiersField = ReflectionUtil.findField(AttributeModifiable.class, "d");

   /**
    * Fails fast: once the field initializers above have run, any private instance field left null
    * stops construction, so a reflective lookup that did not resolve surfaces here rather than
    * inside a later call.
    */
   public NmsServerAdapter(int packetVersion) {
      super(packetVersion);

      // every reflective lookup above must have resolved
      for (Field field : this.getClass().getDeclaredFields()) {
         // Only private non-static fields are checked, and the fields scanned are those declared
         // on the runtime class returned by getClass().
         if (Modifier.isPrivate(field.getModifiers()) && !Modifier.isStatic(field.getModifiers())) {
            Object value;
            try {
               value = field.get(this);
            } catch (Throwable error) {
               // Checked reflection errors are rethrown as they are through sneakyThrow, without
               // wrapping.
               throw sneakyThrow(error);
            }

            if (value == null) {
               // The message names the field and its type, e.g. "Failed to initialize field
               // playerInfoEntries (java.lang.reflect.Field)".
               throw new SecurityException("Failed to initialize field " + field.getName() + " (" + field.getType().getName() + ")");
            }
         }
      }

   }

   /**
    * Requires a mob whose handle is an EntityInsentient and whose J() result is a Navigation;
    * other entities fail with a ClassCastException. A null location takes the n() branch, and any
    * other location passes its coordinates to a() with 1.0 as the last argument.
    */
   @Override
   public void navigateTo(Entity entity, Location loc) {
      EntityInsentient nmsMob = (EntityInsentient)((CraftEntity)entity).getHandle();
      Navigation pathfinder = (Navigation) nmsMob.J();
      if (loc == null) {
         pathfinder.n();
      } else {
         nmsMob.J().a(loc.getX(), loc.getY(), loc.getZ(), 1.0D);
      }

   }

   @Override
   public void sendWorldTimePacket(Player player, long time) {
      // The packet carries the player's own time from getPlayerTime() as the first value and the
      // requested time as the second, and only this player receives it.
      PacketPlayOutUpdateTime packet = new PacketPlayOutUpdateTime(player.getPlayerTime(), time, false);
      connectionOf(((CraftPlayer)player).getHandle()).a( packet);
   }

   /**
    * Only the given player receives the packet, and data is passed through unchanged as its float
    * value.
    */
   @Override
   public void sendGameStateChange(Player player, int id, float data) {
      PacketPlayOutGameStateChange.a type = this.gameStateTypes.get(id);
      if (type != null) {
         connectionOf(((CraftPlayer)player).getHandle()).a(new PacketPlayOutGameStateChange(type, data));
      }

   }

   /**
    * Rebuilds the team from scratch on every call. A removal for the same name is sent first, then
    * a full definition built on a throwaway Scoreboard, so receivers end up with exactly the
    * prefix, suffix, color, visibility, collision rule and entries held in data.
    */
   @Override
   public void sendTeam(Collection<Player> targets, ScoreboardTeam2 data) {
      this.sendTeamRemoval(targets, data.getName());
      // The Scoreboard exists only to own this team object; nothing else in this class refers to
      // it.
      ScoreboardTeam team = new ScoreboardTeam(new Scoreboard(), data.getName());
      // An empty prefix or suffix string leaves that team value untouched instead of setting an
      // empty component.
      if (!data.getPrefix().isEmpty()) {
         team.b(CraftChatMessage.fromStringOrNull(data.getPrefix()));
      }

      if (!data.getSuffix().isEmpty()) {
         team.c(CraftChatMessage.fromStringOrNull(data.getSuffix()));
      }

      // A null color leaves the team color unset; otherwise the format is looked up from the
      // color's chat character.
      if (data.getColor() != null) {
         team.a(EnumChatFormat.a(data.getColor().getChar()));
      }

      // Enum values are mapped by ordinal, so the plugin's visibility and collision enums must
      // list their constants in the same order as the server's. An ordinal past the end of the
      // server array throws ArrayIndexOutOfBoundsException; for example, the plugin constant with
      // ordinal 2 becomes values()[2].
      team.a(ScoreboardTeamBase.EnumNameTagVisibility.values()[data.getNameTagVisibility().ordinal()]);
      team.a(ScoreboardTeamBase.EnumTeamPush.values()[data.getCollisionRule().ordinal()]);
      // Entries from data are copied into the team's g() collection in a single addAll.
      team.g().addAll(data.getEntries());
      // One packet is built, and the same instance is sent to every target.
      PacketPlayOutScoreboardTeam packet = PacketPlayOutScoreboardTeam.a(team, true);

      for (Player target : targets) {
         connectionOf(((CraftPlayer)target).getHandle()).a(packet);
      }

   }

   /**
    * Builds the removal packet by writing its fields into a buffer and letting the packet's buffer
    * constructor read them back, so no team object is needed.
    */
   @Override
   @SuppressWarnings("deprecation")
   public void sendTeamRemoval(Collection<Player> targets, String name) {
      ByteBuf buffer = Unpooled.directBuffer();

      try {
         // team packet read from a hand-written buffer: team name followed by method 1
         PacketDataSerializer serializer = new PacketDataSerializer(buffer);
         serializer.a(name);
         serializer.writeByte(1);
         PacketPlayOutScoreboardTeam packet = new PacketPlayOutScoreboardTeam(serializer);

         for (Player target : targets) {
            connectionOf(((CraftPlayer)target).getHandle()).a(packet);
         }

      } finally {
         // Runs in finally, so the direct buffer is released even when building or sending the
         // packet throws.
         buffer.release();
      }

   }

   /**
    * Uses game-state id 3 and carries value as its float data, e.g. value 1 is sent as 1.0F. If id
    * 3 is not in gameStateTypes, nothing is sent.
    */
   @Override
   public void setGameModeValue(Player player, int value) {
      this.sendGameStateChange(player, 3, value);
   }

   /**
    * Tells each receiver that player is in gameMode without changing the player's real mode. A
    * player-info update packet is built for the player, its entries are rebuilt with the new mode,
    * and the result goes to targets only.
    */
   @Override
   public void setGameModeForPlayers(Player player, List<Player> targets, int gameMode) {
      EntityPlayer target = ((CraftPlayer)player).getHandle();
      // The packet is built from the single EntityPlayer target, so the entry list read below
      // describes only that player.
      ClientboundPlayerInfoUpdatePacket packet = new ClientboundPlayerInfoUpdatePacket(ClientboundPlayerInfoUpdatePacket.a.c, target);

      try {

         // re-create every info entry with the requested game mode
         @SuppressWarnings("unchecked")
         List<ClientboundPlayerInfoUpdatePacket.b> entries = (List<ClientboundPlayerInfoUpdatePacket.b>) this.playerInfoEntries.get(packet);
         // Each entry is recreated with its other six values copied and EnumGamemode.a(gameMode)
         // in the fifth position.
         if (!entries.isEmpty()) {
            List<ClientboundPlayerInfoUpdatePacket.b> newEntries = new ArrayList<>(entries.size());

            for (ClientboundPlayerInfoUpdatePacket.b entry : entries) {
               newEntries.add(new ClientboundPlayerInfoUpdatePacket.b(
                  entry.a(),
                  entry.b(),
                  entry.c(),
                  entry.d(),
                  EnumGamemode.a(gameMode),
                  entry.f(),
                  entry.g()
               ));
               // The field is set on every pass to the same growing list, so after the loop it
               // holds one rebuilt entry per original entry.
               this.playerInfoEntries.set(packet, newEntries);
            }
         }

      } catch (Exception e) {
         // On a reflection failure the trace is printed, and the packet is still sent with its
         // unmodified entries.
         e.printStackTrace();
      }

      // The player passed in receives the packet only if it is also listed in targets.
      for (Player receiver : targets) {
         connectionOf(((CraftPlayer)receiver).getHandle()).a( packet);
      }

   }

   /**
    * Opens an anvil window that no real block backs. The container's access is replaced with a
    * stub tied to the player's current position, the input slot is filled from the AnvilGUI, the
    * open-window packet is sent, and the container then becomes the player's active one. The
    * returned top inventory is the view of that container.
    */
   @Override
   public Inventory openAnvilGui(AnvilGUI anvilGUI, Player p) {
      EntityPlayer entityPlayer = ((CraftPlayer)p).getHandle();
      // Cloned so the stub keeps the position from the moment of opening, even if the player
      // moves.
      Location loc = p.getLocation().clone();
      // The counter value is taken once and reused for both the container and the open packet.
      int containerId = entityPlayer.nextContainerCounter();
      PlayerInventory inventory = entityPlayer.fN();
      // a(EntityHuman) is overridden to return true for any player, and b(EntityHuman) to do
      // nothing.
      ContainerAnvil container = new ContainerAnvil(containerId, inventory) {
         public boolean a(EntityHuman human) {
            return true;
         }

         public void b(EntityHuman human) {}
      };

      try {
         // The stub's a() returns an empty Optional for every function, and its world and position
         // both come from the cloned location.
         this.anvilAccessField.set(container, new ContainerAccess() {
            public <T> Optional<T> a(BiFunction<World, BlockPosition, T> function) {
               return Optional.empty();
            }

            public World getWorld() {
               return ((CraftWorld)loc.getWorld()).getHandle();
            }

            public BlockPosition getPosition() {
               return new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
            }
         });
      } catch (IllegalArgumentException | IllegalAccessException | SecurityException e) {
         // A failed set is only printed; the window still opens with the container's original
         // access object.
         e.printStackTrace();
      }

      // The window id is shared by the open packet and the container; both must use the same
      // counter value.
      container.setTitle(IChatBaseComponent.h());
      Inventory bukkitInventory = container.getBukkitView().getTopInventory();
      // Slot 0 receives the item built by createAnvilInputItem before the window is shown.
      bukkitInventory.setItem(0, this.createAnvilInputItem(anvilGUI));
      // The window title comes from anvilGUI.getTitle() and is set apart from the container's own
      // title above.
      PacketPlayOutOpenWindow packet = new PacketPlayOutOpenWindow(containerId, Containers.h, CraftChatMessage.fromStringOrNull(anvilGUI.getTitle()));
      connectionOf(entityPlayer).a(packet);
      // The container is stored in the player's bR field and then passed to a(), both only after
      // the open packet has gone out.
      entityPlayer.bR = container;
      entityPlayer.a(container);
      return bukkitInventory;
   }

   /**
    * Reads a raw value through the reflected getter on the dedicated server's a() object. Any
    * failure, including a server that is not a DedicatedServer, prints the trace and returns null.
    */
   @Override
   public String getServerProperty(String name) {
      try {
         return (String)this.serverPropertyGetter.invoke(((DedicatedServer)MinecraftServer.getServer()).a(), name, null);
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   /**
    * Moves an entity by calling server internals directly. Non-player entities going to another
    * world use teleportTo and return at once; in the same world, position and rotation are set and
    * then the yaw again through n(). Players in the same world go through the connection's
    * teleport; players changing world go through a respawn into the target world.
    */
   @Override
   public void teleportWithoutEvent(Entity en, Location loc) {
      WorldServer worldServer = ((CraftWorld)loc.getWorld()).getHandle();
      if (!(en instanceof CraftPlayer)) {
         net.minecraft.world.entity.Entity nmsEntity = ((CraftEntity)en).getHandle();
         if (!loc.getWorld().equals(en.getWorld())) {
            nmsEntity.teleportTo(worldServer, new Position(loc.getX(), loc.getY(), loc.getZ()));
            return;
         }

         nmsEntity.a(loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());
         nmsEntity.n(loc.getYaw());
      } else {
         EntityPlayer entityPlayer = ((CraftPlayer)en).getHandle();
         if (en.getWorld().equals(loc.getWorld())) {
            connectionOf(entityPlayer).teleport(loc);
         } else {
            CraftServer server = (CraftServer)Bukkit.getServer();

            try {
               // The five-argument respawn is looked up by reflection first. Any exception, from
               // the lookup or from inside the call itself, falls through to the six-argument
               // overload with RespawnReason.PLUGIN.
               PlayerList.class.getMethod("respawn", EntityPlayer.class, WorldServer.class, Boolean.TYPE, Location.class, Boolean.TYPE)
                  .invoke(server.getHandle(), entityPlayer, worldServer, true, loc, true);
            } catch (Exception e) {
               server.getHandle().respawn(entityPlayer, worldServer, true, loc, true, PlayerRespawnEvent.RespawnReason.PLUGIN);
            }
         }
      }

   }

   /**
    * packet must be a server Packet instance; anything else fails with ClassCastException.
    */
   @Override
   public void sendPacket(Player player, Object packet) {
      connectionOf(((CraftPlayer)player).getHandle()).a((Packet<?>) packet);
   }

   /**
    * f() fills and returns the given empty compound, and fromNbt turns that compound into a
    * CompoundTag2.
    */
   @Override
   public CompoundTag2 getEntityNbt(Entity entity) {
      net.minecraft.world.entity.Entity nms = ((CraftEntity)entity).getHandle();
      NBTTagCompound rawTag = nms.f(new NBTTagCompound());
      return (CompoundTag2)this.fromNbt(rawTag);
   }

   /**
    * Converts by the standard NBT type id returned by b(): ids 1 to 12 map to the plugin's byte,
    * short, int, long, float, double, byte-array, string, list, compound, int-array and long-array
    * tags. Any other id, including 0, gives null, and null children are skipped in lists and
    * compounds. Example: a compound with a byte under "a" and a list of two ints under "b" becomes
    * a CompoundTag2 with a ByteTag2 entry and a ListTag of two IntTag2 values.
    */
   private Tag<?> fromNbt(NBTBase tag) {
      switch(tag.b()) {
         case 1:
            return new ByteTag2(((NBTTagByte)tag).i());
         case 2:
            return new NBTShortValue(((NBTTagShort)tag).h());
         case 3:
            return new IntTag2(((NBTTagInt)tag).g());
         case 4:
            return new LongTagValue(((NBTTagLong)tag).f());
         case 5:
            return new FloatTag2(((NBTTagFloat)tag).k());
         case 6:
            return new DoubleTag2(((NBTTagDouble)tag).j());
         case 7:
            return new ByteArrayTag2(((NBTTagByteArray)tag).e());
         case 8:
            // String tags become ItemIdTag, read through m_(); toNbt maps STRING back from
            // ItemIdTag the same way.
            return new ItemIdTag(tag.m_());
         case 9:
            NBTTagList list = (NBTTagList)tag;
            // The list's size is the initial capacity, and each element is read by index through
            // k(i).
            ListTag packed = new ListTag(new ArrayList(list.size()));

            for(int i = 0; i < list.size(); ++i) {
               Tag<?> value = this.fromNbt(list.k(i));
               if (value != null) {
                  ((List)packed.getValue()).add(value);
               }
            }

            return packed;
         case 10:
            NBTTagCompound compound = (NBTTagCompound)tag;
            // compound.f() sizes the entry list, and entries follow the order in which the e() key
            // set iterates.
            CompoundTag2 packedCompound = new CompoundTag2(new ArrayList(compound.f()));
            Iterator keyIterator = compound.e().iterator();

            while(keyIterator.hasNext()) {
               String key = (String)keyIterator.next();
               Tag<?> value = this.fromNbt(compound.c(key));
               if (value != null) {
                  ((List)packedCompound.getValue()).add(new CompoundEntry(key, value));
               }
            }

            return packedCompound;
         case 11:
            return new IntArrayTag2(((NBTTagIntArray)tag).g());
         case 12:
            return new LongArrayTagValue(((NBTTagLongArray)tag).g());
         default:
            return null;
      }
   }

   /**
    * Inverse of fromNbt, chosen by the plugin tag's getType(). BOOLEAN has no NBT type of its own
    * and becomes a byte 1 or 0, so reading it back through fromNbt gives a ByteTag2, not a
    * BooleanTag: true becomes byte 1, then ByteTag2 with value 1. Unknown types return null, and
    * lists and compounds drop any child that converts to null.
    */
   public NBTBase toNbt(Tag<?> arg) {
      switch(arg.getType()) {
         case BYTE:
            return NBTTagByte.a(((ByteTag2)arg).getValue());
         case SHORT:
            return NBTTagShort.a(((NBTShortValue)arg).getValue());
         case INTEGER:
            return NBTTagInt.a(((IntTag2)arg).getValue());
         case LONG:
            return NBTTagLong.a(((LongTagValue)arg).getValue());
         case FLOAT:
            return NBTTagFloat.a(((FloatTag2)arg).getValue());
         case DOUBLE:
            return NBTTagDouble.a(((DoubleTag2)arg).getValue());
         case ARRAY_BYTE:
            return new NBTTagByteArray(((ByteArrayTag2)arg).getValue());
         case STRING:
            return NBTTagString.a(((ItemIdTag)arg).getValue());
         case BOOLEAN:
            return NBTTagByte.a((byte)(((BooleanTag)arg).getValue() ? 1 : 0));
         case COLLECTION:
            ListTag listTag = (ListTag)arg;
            NBTTagList list = new NBTTagList();
            Iterator listIterator = ((List)listTag.getValue()).iterator();

            while(listIterator.hasNext()) {
               Tag<?> packed = (Tag)listIterator.next();
               NBTBase nbt = this.toNbt(packed);
               if (nbt != null) {
                  list.add(nbt);
               }
            }

            return list;
         case COLLECTION_FLAGS:
            CompoundTag2 compound = (CompoundTag2)arg;
            NBTTagCompound packedTag = new NBTTagCompound();
            Iterator entryIterator = ((List)compound.getValue()).iterator();

            while(entryIterator.hasNext()) {
               CompoundEntry entry = (CompoundEntry)entryIterator.next();
               NBTBase tag = this.toNbt(entry.getValue());
               if (tag != null) {
                  packedTag.a(entry.getKey(), tag);
               }
            }

            return packedTag;
         case ARRAY_INTEGER:
            return new NBTTagIntArray(((IntArrayTag2)arg).getValue());
         case ARRAY_LONG:
            return new NBTTagLongArray(((LongArrayTagValue)arg).getValue());
         default:
            return null;
      }
   }

   /**
    * Captures a block as a compound with "type" (the block's registry key), an optional "hologram"
    * holding its block-entity data, and an optional "state" holding each property as a string.
    * setBlockNbt reads the same three keys, but as raw NBT, so this result must pass through toNbt
    * first.
    */
   @Override
   @Nullable
   public CompoundTag2 getBlockNbt(Location location) {
      CompoundTag2 island = new CompoundTag2();
      World nmsWorld = ((CraftWorld)location.getWorld()).getHandle();
      BlockPosition position = new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ());
      island.addEntry(new CompoundEntry("type", new ItemIdTag(blockKey(nmsWorld.a_(position).b()).a())));
      TileEntity blockEntity = nmsWorld.c_(position);
      if (blockEntity != null) {
         NBTTagCompound blockEntityTag = blockEntity.m();
         // Only block-entity tags whose f() is at least 5 are kept; f() is the same count that
         // fromNbt uses to size a compound's entry list.
         if (blockEntityTag.f() >= 5) {
            CompoundTag2 hologram = (CompoundTag2)this.fromNbt(blockEntityTag);
            // id and the coordinates are removed so the data can be applied at another position.
            // setBlockNbt writes the target's x, y and z back in.
            hologram.removeEntry("id");
            hologram.removeEntry("x");
            hologram.removeEntry("y");
            hologram.removeEntry("z");
            ((List)island.getValue()).add(new CompoundEntry("hologram", hologram));
         }
      }

      CompoundTag2 state = new CompoundTag2();
      // Each state property is written as its f() name mapped to a string value. For example, a
      // property named facing whose value prints as north becomes the string entry facing =
      // "north".
      Iterator propertyIterator = nmsWorld.a_(position).C().entrySet().iterator();

      while(propertyIterator.hasNext()) {
         Map.Entry<IBlockState<?>, ? extends Comparable<?>> entry = (Map.Entry)propertyIterator.next();
         IBlockState<?> property = entry.getKey();
         state.addEntry(new CompoundEntry(property.f(), new ItemIdTag(propertyValueName(property, entry.getValue()))));
      }

      // With no properties, no "state" key is added, and setBlockNbt then keeps the block's n()
      // state unchanged.
      if (!state.getValue().isEmpty()) {
         island.addEntry(new CompoundEntry("state", state));
      }

      return !island.getValue().isEmpty() ? island : null;
   }

   /**
    * Binds the wildcard property type to T so the value can be passed to a(T). The cast is
    * unchecked and holds because the value comes from that same property's map entry.
    */
   private static <T extends Comparable<T>> String propertyValueName(IBlockState<T> property, Comparable<?> comparable) {
      return property.a((T)comparable);
   }

   /**
    * Places a block from the raw form of the shape getBlockNbt produces. Returns false when "type"
    * is missing, or when no block is found for it or for any alternative name. Otherwise the block
    * is set and true is returned, whether or not hologram data could be applied.
    */
   @Override
   public boolean setBlockNbt(Location location, Object rawTag, Function<String, Collection<String>> alternativeMaterialsProvider) {
      NBTTagCompound tag = (NBTTagCompound)rawTag;
      NBTTagCompound hologramTag = (NBTTagCompound)tag.c("hologram");
      NBTTagCompound stateTag = (NBTTagCompound)tag.c("state");
      NBTTagString typeTag = (NBTTagString)tag.c("type");
      World nmsWorld = ((CraftWorld)location.getWorld()).getHandle();
      BlockPosition position = new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ());
      if (typeTag == null) {
         return false;
      } else {
         MinecraftKey blockName = new MinecraftKey(typeTag.m_());
         Optional block;
         // If the stored key is unknown, alternativeMaterialsProvider is asked with the key's a()
         // string. The first alternative that resolves wins, in the collection's iteration order.
         if (!(block = BuiltInRegistries.f.b(blockName)).isPresent()) {
            Iterator alternatives = ((Collection)alternativeMaterialsProvider.apply(blockName.a())).iterator();

            while(alternatives.hasNext()) {
               String alternative = (String)alternatives.next();
               MinecraftKey blockNameAlt = new MinecraftKey(alternative);
               if ((block = BuiltInRegistries.f.b(blockNameAlt)).isPresent()) {
                  break;
               }
            }
         }

         if (!block.isPresent()) {
            return false;
         } else {
            IBlockData state = ((Block)block.get()).n();
            // Stored properties are applied on top of the block's n() state. An entry is skipped
            // without error if it is not a string (type id 8), if no property of this block has
            // its name, or if the property cannot parse its value.
            if (stateTag != null) {
               BlockStateList<Block, IBlockData> states = ((Block)block.get()).l();

               // apply the stored string properties that the block knows
               for (String key : (Set<String>) (Set) stateTag.e()) {
                  NBTBase valueTag = stateTag.c(key);
                  if (valueTag.b() != 8) {
                     continue;
                  }

                  IBlockState<?> stateField = states.a(key);
                  if (stateField == null) {
                     continue;
                  }

                  Optional value = stateField.b(valueTag.m_());
                  if (value.isPresent()) {
                     state = withProperty(state, stateField, value.get());
                  }
               }
            }

            // Block coordinates become chunk coordinates by an arithmetic shift right of 4, which
            // floors: x = 37 gives chunk 2 and x = -17 gives chunk -2. The previous state is read
            // before the new one is set, so both can be passed to the second call.
            IBlockData oldState = nmsWorld.d(location.getBlockX() >> 4, location.getBlockZ() >> 4).a_(position);
            if (nmsWorld.a(position, state, 1042)) {
               nmsWorld.a(position, oldState, state, 3);
            }

            // The target's coordinates are written into the stored hologram tag, which changes the
            // caller's tag. The tag is then loaded into whatever block entity now exists at the
            // position; if there is none, the data is dropped.
            if (hologramTag != null) {
               TileEntity nmsBlockEntity = nmsWorld.c_(position);
               if (nmsBlockEntity != null) {
                  hologramTag.a("x", location.getBlockX());
                  hologramTag.a("y", location.getBlockY());
                  hologramTag.a("z", location.getBlockZ());
                  nmsBlockEntity.a(hologramTag);
               }
            }

            return true;
         }
      }
   }

   /**
    * Same wildcard-binding helper as propertyValueName, taking Objects so setBlockNbt can pass the
    * raw Optional value. The unchecked casts hold because that same property parsed the value.
    */
   private static <T extends Comparable<T>, V extends T> IBlockData withProperty(IBlockData iBlockData, Object iBlockState, Object value) {
      return (IBlockData) iBlockData.a((IBlockState<T>) iBlockState, (T) value);
   }

   /**
    * Creates the entity from its registry name, loads rawTag into it with g(), and only then adds
    * it to the world, so it enters already carrying the stored data. rawTag must be a raw server
    * compound, such as toNbtValue can produce.
    */
   @Override
   public Entity spawnEntity(org.bukkit.World bukkitWorld, EntityType type, Object rawTag) {
      WorldServer world = ((CraftWorld)bukkitWorld).getHandle();
      EntityTypes<?> nmsType = entityTypeByName(type.getName());
      net.minecraft.world.entity.Entity nms = nmsType.a(world);
      nms.g((NBTTagCompound)rawTag);
      world.e(nms);
      return nms.getBukkitEntity();
   }

   /**
    * Swaps every sit goal of a tameable animal for a goal whose a() always returns false. Each new
    * wrapper keeps the original's i() value, and all of them share one overridden goal instance.
    */
   @Override
   public void disableSitting(Entity entity) {
      final EntityTameableAnimal nms = (EntityTameableAnimal)((CraftEntity)entity).getHandle();
      // sit goal that never starts
      PathfinderGoalSit overridden = new PathfinderGoalSit(nms) {
         public boolean a() {
            return false;
         }
      };

      try {
         Set<PathfinderGoalWrapped> set = (Set<PathfinderGoalWrapped>) nms.bO.b();
         Iterator<PathfinderGoalWrapped> it = set.iterator();
         // Replacements are collected and added after the loop, because adding to the set while
         // its iterator is still in use could invalidate that iterator.
         List<PathfinderGoalWrapped> toAdd = new ArrayList<>(2);

         while(it.hasNext()) {
            PathfinderGoalWrapped wrapped = it.next();
            if (wrapped.k() instanceof PathfinderGoalSit) {
               it.remove();
               toAdd.add(new PathfinderGoalWrapped(wrapped.i(), overridden));
            }
         }

         set.addAll(toAdd);
      } catch (Exception e) {
         // Failures are only printed, which leaves the goals unchanged, or partly changed if the
         // failure came mid-loop.
         e.printStackTrace();
      }

   }

   /**
    * Takes the first "textures" property of the player's profile. Returns null when the profile
    * has no properties or no textures entry.
    */
   @Override
   public PlayerSkin getPlayerSkin(Player player) {
      GameProfile profile = ((CraftPlayer)player).getProfile();
      if (profile.getProperties().isEmpty()) {
         return null;
      } else {
         Collection<Property> props = profile.getProperties().get("textures");
         if (props.isEmpty()) {
            return null;
         } else {
            Property prop = props.iterator().next();
            return new PlayerSkin(prop.getValue(), prop.getSignature());
         }
      }
   }

   /**
    * Asks the world's chunk map which players see chunk (x, z), given in chunk coordinates.
    * Returns null when there is no chunk map or on any error, and an empty list when nobody sees
    * the chunk; null players are skipped.
    */
   @Override
   @Nullable
   public Collection<Player> getPlayersSeeingChunk(org.bukkit.World world, int x, int z) {
      try {
         PlayerChunkMap chunkMap = ((CraftWorld)world).getHandle().k().a;
         if (chunkMap == null) {
            return null;
         } else {
            ArrayList<Player> players = new ArrayList<>();
            chunkMap.a(new ChunkCoordIntPair(x, z), false).forEach((player) -> {
               if (player == null)
                  return;
               players.add(player.getBukkitEntity());
            });
            return players;
         }
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   /**
    * The item is converted to a server stack, and b() writes it into a fresh compound; a null
    * result from asNMSCopy gives null.
    */
   @Override
   public CompoundTag2 getItemNbt(ItemStack itemStack) {
      net.minecraft.world.item.ItemStack nmsStack = CraftItemStack.asNMSCopy(itemStack);
      NBTTagCompound nbt = new NBTTagCompound();
      return nmsStack != null ? (CompoundTag2)this.fromNbt(nmsStack.b(nbt)) : null;
   }

   /**
    * Inverse of getItemNbt: the compound goes through toNbt, a() builds the server stack, and that
    * stack is turned back into a Bukkit ItemStack.
    */
   @Override
   public ItemStack createItemFromNbt(CompoundTag2 nbt) {
      return CraftItemStack.asBukkitCopy(net.minecraft.world.item.ItemStack.a((NBTTagCompound)this.toNbt(nbt)));
   }

   @Override
   public CompoundTag2 getPlayerAbilities(Player player) {
      EntityPlayer entity = ((CraftPlayer)player).getHandle();
      NBTTagCompound nbt = new NBTTagCompound();
      entity.fO().a(nbt);
      // Reads the "abilities" compound from the player's full serialization. setPlayerAbilities accepts
      // exactly this shape back.
      return (CompoundTag2)((CompoundTag2)this.fromNbt(nbt)).getEntry("abilities").getValue();
   }

   /**
    * abilities is placed under an "abilities" key, so fO().b() finds it where getPlayerAbilities
    * took it from; w() is then called on the player.
    */
   @Override
   public void setPlayerAbilities(Player player, CompoundTag2 abilities) {
      EntityPlayer entity = ((CraftPlayer)player).getHandle();
      NBTTagCompound nbt = new NBTTagCompound();
      nbt.a("abilities", this.toNbt(abilities));
      entity.fO().b(nbt);
      entity.w();
   }

   /**
    * getString() flattens the component, so the result holds only its text, without formatting.
    */
   @Override
   public String getDeathMessage(Player player) {
      EntityPlayer entity = ((CraftPlayer)player).getHandle();
      return entity.eG().a().getString();
   }

   /**
    * Goes through legacy numbering: type becomes its legacy material, is paired with data as
    * legacy MaterialData, and is converted back, so the data byte can pick a different modern
    * material.
    */
   @Override
   public Material getMaterialByData(Material type, byte data) {
      CraftMagicNumbers cmn = (CraftMagicNumbers)CraftMagicNumbers.INSTANCE;
      return cmn.fromLegacy(new MaterialData(cmn.toLegacy(type), data));
   }

   /**
    * Returns only the block's registry key; the state properties of data are not included.
    */
   @Override
   public String getBlockDataName(BlockData data) {
      CraftBlockData cdata = (CraftBlockData)data;
      IBlockData nmsData = cdata.getState();
      return blockKey(nmsData.b()).toString();
   }

   /**
    * 127 sets the seven low bits of the byte. entityPlayer must be an EntityHuman, and the value
    * goes through the watcher resolved during construction.
    */
   @Override
   public void enableSkinLayers(Object entityPlayer) {
      ((EntityHuman)entityPlayer).aj().b(this.humanFlagsWatcher, (byte)127);
   }

   /**
    * All slots go into a single equipment packet, returned as a one-element array; an empty map
    * still yields a packet with an empty list. Slots are mapped through getInternalIdV17.
    */
   @Override
   public Object[] createEquipmentPackets(int entityId, Map<HologramEquipment.Slot, ItemStack> equipment) {
      List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> list = new ArrayList<>(equipment.size());
      Iterator iterator = equipment.entrySet().iterator();

      while(iterator.hasNext()) {
         Map.Entry<HologramEquipment.Slot, ItemStack> entry = (Map.Entry)iterator.next();
         list.add(new Pair<>(EnumItemSlot.a(entry.getKey().getInternalIdV17()), CraftItemStack.asNMSCopy(entry.getValue())));
      }

      return new Object[]{new PacketPlayOutEntityEquipment(entityId, list)};
   }

   /**
    * Stores values in a compound inside the item's raw persistent data, keyed by getPluginName().
    * A null value deletes the key and removes the whole compound once g() reports true for it; a
    * non-null value creates the compound on first use. Errors are printed and otherwise ignored.
    */
   @Override
   public void setMetaData(ItemMeta im, String key, @Nullable Tag<?> value) {
      try {
         CraftPersistentDataContainer data = (CraftPersistentDataContainer)im.getPersistentDataContainer();
         Map<String, NBTBase> map = data.getRaw();
         if (value == null) {
            NBTTagCompound itemNbt = (NBTTagCompound)map.get(this.getPluginName());
            if (itemNbt == null) {
               return;
            } else {
               itemNbt.r(key);
               if (itemNbt.g()) {
                  map.remove(this.getPluginName());
               }

            }
         } else {
            ((NBTTagCompound)map.computeIfAbsent(this.getPluginName(), (k) -> {
               return new NBTTagCompound();
            })).a(key, this.toNbt(value));
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Mirror of setMetaData: returns null when the plugin compound or the key is missing, or when
    * reading fails.
    */
   @Override
   public Tag<?> getMetaData(ItemMeta im, String key) {
      try {
         CraftPersistentDataContainer data = (CraftPersistentDataContainer)im.getPersistentDataContainer();
         Map<String, NBTBase> map = data.getRaw();
         NBTTagCompound itemNbt = (NBTTagCompound)map.get(this.getPluginName());
         if (itemNbt == null) {
            return null;
         } else {
            NBTBase tag = itemNbt.c(key);
            if (tag == null) {
               return null;
            } else {
               return this.fromNbt(tag);
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   /**
    * collector must be an EntityLiving; a() receives the collected entity's handle and amount.
    */
   @Override
   public void playPickupAnimation(Entity collector, Entity collected, int amount) {
      EntityLiving nmsEntity = (EntityLiving)((CraftEntity)collector).getHandle();
      nmsEntity.a(((CraftEntity)collected).getHandle(), amount);
   }

   /**
    * y is a section index, and y << 4 turns it into a block height that e() maps to the chunk's
    * section slot. For example, y = 3 gives 48 and y = -4 gives -64. A null section counts as
    * empty.
    */
   @Override
   public boolean isSectionEmpty(org.bukkit.World world, int cx, int cz, int y) {
      WorldServer level = ((CraftWorld) world).getHandle();
      ChunkSection section = level.d(cx, cz).b(level.e(y << 4));
      return section == null || section.c();
   }

   /**
    * The text must parse as a compound. A null result gives an empty CompoundTag2, and a syntax
    * error becomes an InvalidParameterException carrying the parser's message.
    */
   @Override
   public Tag<?> parseSnbt(String data) {
      try {
         NBTTagCompound nbt = MojangsonParser.a(data);
         return nbt != null ? this.fromNbt(nbt) : new CompoundTag2();
      } catch (CommandSyntaxException e) {
         throw new InvalidParameterException(e.getMessage());
      }
   }

   /**
    * Applies SNBT text to a server copy of stack. If the copy already has a tag from v(), the
    * parsed compound goes to that tag's a(); otherwise c() sets it on the copy. The original stack
    * is returned when parsing yields null or there is no server copy.
    */
   @Override
   public ItemStack withItemData(ItemStack stack, String data) {
      try {
         net.minecraft.world.item.ItemStack nmsStack = CraftItemStack.asNMSCopy(stack);
         NBTTagCompound nbt = MojangsonParser.a(data);
         if (nbt == null || nmsStack == null)
            return stack;
         if (nmsStack.v() != null)
            nmsStack.v().a(nbt);
         else
            nmsStack.c(nbt);
         return CraftItemStack.asCraftMirror(nmsStack);
      } catch (CommandSyntaxException e) {
         throw new InvalidParameterException(e.getMessage());
      }
   }

   /**
    * Returns the text form of the v() tag, the same kind of text withItemData parses, or null when
    * the stack has no such tag.
    */
   @Override
   public String getItemData(ItemStack stack) {
      net.minecraft.world.item.ItemStack nmsStack = CraftItemStack.asNMSCopy(stack);
      return nmsStack != null && nmsStack.v() != null
            ? nmsStack.v().toString()
            : null;
   }

   /**
    * Null when toNbt has no NBT form for the tag's type.
    */
   @Override
   public String toSnbt(CompoundTag2 tag) {
      NBTBase nbt = this.toNbt(tag);
      return nbt != null ? nbt.toString() : null;
   }

   /**
    * After setDirection, the fireball's b, c and d values are each multiplied by speed and passed
    * to o(); with speed 2, each is doubled. S is set to true afterwards.
    */
   @Override
   public void setFireballDirection(Entity entity, Vector direction, double speed) {
      EntityFireball fireball = (EntityFireball)((CraftEntity)entity).getHandle();
      fireball.setDirection(direction.getX(), direction.getY(), direction.getZ());
      fireball.o(fireball.b * speed, fireball.c * speed, fireball.d * speed);
      fireball.S = true;
   }

   /**
    * Single routing point for packets; every send in this class goes through it.
    */
   private static PlayerConnection connectionOf(EntityPlayer player) {
      return player.c;
   }

   /**
    * Looks up a block's key in the registry at BuiltInRegistries.f; setBlockNbt resolves keys back
    * through the same registry.
    */
   private static MinecraftKey blockKey(Block block) {
      return BuiltInRegistries.f.b(block);
   }

   /**
    * Resolves entity types by their Bukkit name through the registry at BuiltInRegistries.h;
    * spawnEntity and createNmsEntity both use it.
    */
   private static EntityTypes<?> entityTypeByName(String name) {
      return (EntityTypes<?>) BuiltInRegistries.h.a(new MinecraftKey(name));
   }

   /**
    * Computes damage from the player's attack-damage attribute and an enchantment bonus. f is the
    * scale from A(0.5F); the attribute value f1 is scaled by 0.2 + 0.8·f², and the bonus f2 by f.
    * With f = 1, attribute 7 and bonus 1.25, f1 = 7 and f2 = 1.25; if the 1.5 condition holds, f1
    * becomes 10.5 and the result is 11.75. With f = 0.5 the factor is 0.4. Returns 0 unless f1 or
    * f2 is positive.
    */
   @Override
   public float getAttackDamage(Player player) {
      EntityPlayer entity = ((CraftPlayer)player).getHandle();
      float f = entity.A(0.5F);
      float f1 = (float)entity.b(GenericAttributes.f);
      float f2 = EnchantmentManager.a(entity.eO(), EnumMonsterType.a);
      f1 *= 0.2F + f * f * 0.8F;
      f2 *= f;
      if (f1 > 0.0F || f2 > 0.0F) {
         // The 1.5 multiplier needs f above 0.9, a positive Z, every negated check in flag1 false,
         // and bV() false.
         boolean flag = f > 0.9F;
         boolean flag1 = flag && entity.Z > 0.0F && !entity.ay() && !entity.i_() && !entity.aV() && !entity.a(MobEffects.o) && !entity.bM();
         if (flag1 && !entity.bV()) {
            f1 *= 1.5F;
         }

         return f1 + f2;
      }
      return 0F;
   }

   /**
    * Returns null when the world has no entity with that id.
    */
   @Override
   @Nullable
   public Entity getEntityById(org.bukkit.World world, int id) {
      net.minecraft.world.entity.Entity entity = ((CraftWorld)world).getHandle().a(id);
      return entity != null ? entity.getBukkitEntity() : null;
   }

   /**
    * Stacks the damage modifiers of slot EnumItemSlot.a. Operation a adds to a base of 1.0,
    * operation b adds that sum times its amount, and operation c multiplies the running total by 1
    * + amount; the result is clamped by GenericAttributes.f.a(). Example: +5 (a), 0.5 (b) and 0.2
    * (c) give sum 6, then 6 + 3 = 9, then 9 × 1.2 = 10.8. The enchantment bonus is added last.
    */
   @Override
   public double getItemDamage(ItemStack stack) {
      net.minecraft.world.item.ItemStack nmsStack = CraftItemStack.asNMSCopy(stack);
      Collection<AttributeModifier> modifiers = nmsStack.a(EnumItemSlot.a).get(GenericAttributes.f);

      double baseDamage;
      if (modifiers.isEmpty()) {
         // With no modifiers the base is 1.0, and it is not passed through the clamp.
         baseDamage = 1.0D;
      } else {
         double sum = 1.0D;

         for (AttributeModifier modifier : modifiers) {
            if (modifier.c() == AttributeModifier.Operation.a) {
               sum += modifier.d();
            }
         }

         baseDamage = sum;

         for (AttributeModifier modifier : modifiers) {
            if (modifier.c() == AttributeModifier.Operation.b) {
               baseDamage += sum * modifier.d();
            }
         }

         for (AttributeModifier modifier : modifiers) {
            if (modifier.c() == AttributeModifier.Operation.c) {
               baseDamage *= 1.0D + modifier.d();
            }
         }

         baseDamage = GenericAttributes.f.a(baseDamage);
      }

      return baseDamage + EnchantmentManager.a(nmsStack, EnumMonsterType.a);
   }

   /**
    * Puts command straight into the command map's knownCommands map, so Map.put replaces any
    * existing entry with the same id.
    */
   @Override
   public void registerCommand(String id, Command command) {
      CraftServer craftServer = (CraftServer)Bukkit.getServer();
      ((Map)ReflectionUtil.getFieldValue(SimpleCommandMap.class, "knownCommands", craftServer.getCommandMap())).put(id, command);
   }

   /**
    * state becomes the float 1.0 or 0.0 on game-state type l, sent to this player only.
    */
   @Override
   public void setFlightAllowed(Player player, boolean state) {
      this.sendPacket(player, new PacketPlayOutGameStateChange(PacketPlayOutGameStateChange.l, state ? 1.0F : 0.0F));
   }

   /**
    * helpMap must be a SimpleHelpMap. The returned map is a new instance built for the current
    * server, not a wrapper around helpMap.
    */
   @Override
   public HelpMap wrapHelpMap(HelpMap helpMap, Runnable callback) {
      final SimpleHelpMap old = (SimpleHelpMap)helpMap;
      // The new map first runs its own general-topic setup, then the callback. Callback
      // errors are printed so help setup still completes.
      return new SimpleHelpMap((CraftServer)Bukkit.getServer()) {
         @Override
         public synchronized void initializeGeneralTopics() {
            super.initializeGeneralTopics();

            try {
               callback.run();
            } catch (Throwable e) {
               e.printStackTrace();
            }

         }
      };
   }

   /**
    * Replaces the server's helpMap field by reflection, for instance with a map from wrapHelpMap;
    * failures are printed and the old map stays in place.
    */
   @Override
   public void setHelpMap(HelpMap map) {
      try {
         ReflectionUtil.findField(CraftServer.class, "helpMap").set(Bukkit.getServer(), map);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Creates the entity object only; unlike spawnEntity, it loads no tag and does not add the
    * entity to the world.
    */
   @Override
   public Object createNmsEntity(EntityType type, org.bukkit.World world) {
      EntityTypes<?> entityType = entityTypeByName(type.getName());
      return entityType.a(((CraftWorld)world).getHandle());
   }

   /**
    * The broadcast radius is 16 for volumes up to 1 and 16 × volume above that; for example,
    * volume 2.5 gives 40.
    */
   @Override
   public void playCustomSound(Location location, String sound, float volume, float pitch, long seed) {
      WorldServer world = ((CraftWorld)location.getWorld()).getHandle();
      Packet<?> packet = namedSoundPacket(location, sound, volume, pitch, seed);
      world.n().ac().a(null, location.getX(), location.getY(), location.getZ(), (double)(volume > 1.0F ? 16.0F * volume : 16.0F), world.ac(), packet);
   }

   /**
    * Only this player receives the packet, whatever the location.
    */
   @Override
   public void playCustomSound(Player player, Location location, String sound, float volume, float pitch, long seed) {
      this.sendPacket(player, namedSoundPacket(location, sound, volume, pitch, seed));
   }

   /**
    * Same radius rule as the custom-sound overload, but the sound comes from a Bukkit Sound
    * through soundPacket.
    */
   @Override
   public void playSound(Location location, Sound sound, float volume, float pitch, long seed) {
      WorldServer world = ((CraftWorld)location.getWorld()).getHandle();
      Packet<?> packet = this.soundPacket(location, sound, volume, pitch, seed);
      world.n().ac().a(null, location.getX(), location.getY(), location.getZ(), (double)(volume > 1.0F ? 16.0F * volume : 16.0F), world.ac(), packet);
   }

   @Override
   public void playSound(Player player, Location location, Sound sound, float volume, float pitch, long seed) {
      this.sendPacket(player, this.soundPacket(location, sound, volume, pitch, seed));
   }

   /**
    * Resolves the Bukkit sound to its registered holder; both sound builders use SoundCategory.a.
    */
   private Packet<?> soundPacket(Location location, Sound sound, float volume, float pitch, long seed) {
      Holder holder = BuiltInRegistries.c.d(CraftSound.getSoundEffect(sound));
      return new PacketPlayOutNamedSoundEffect(holder, SoundCategory.a, location.getX(), location.getY(), location.getZ(), volume, pitch, seed);
   }

   /**
    * Wraps a key built from name directly in a holder with no registry lookup, so the name does
    * not have to be a registered sound.
    */
   private Packet<?> namedSoundPacket(Location location, String name, float volume, float pitch, long seed) {
      Holder sound = Holder.a(SoundEffect.a(new MinecraftKey(name)));
      return new PacketPlayOutNamedSoundEffect(sound, SoundCategory.a, location.getX(), location.getY(), location.getZ(), volume, pitch, seed);
   }

   /**
    * Reads the internal attribute behind the Bukkit instance and collects the a() of each modifier
    * in its set; equal results collapse into one element.
    */
   @Override
   public Set<Object> getModifierTargets(AttributeInstance bukkitAttribute) {
      Object nmsAttribute = ReflectionUtil.getFieldValue(CraftAttributeInstance.class, "handle", bukkitAttribute);
      return (Set<Object>) ((Set)ReflectionUtil.getField(this.attributeModifiersField, nmsAttribute)).stream().map((modifier) -> {
         return ((AttributeModifier)modifier).a();
      }).collect(Collectors.toSet());
   }

   /**
    * Public bridge to toNbt for callers that need a raw tag, such as setBlockNbt or spawnEntity.
    */
   @Override
   public Object toNbtValue(Tag<?> value) {
      return toNbt(value);
   }

   /**
    * T is inferred as an unchecked exception at each call site, so any Throwable is thrown without
    * being declared or wrapped. The method never returns; callers write throw sneakyThrow(...)
    * only to satisfy the compiler.
    */
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
      throw (T)t;
   }
}

/*
 * Describes an armor stand hologram skin: its five limb and body rotations, six equipment items
 * and display flags. fromJson and fromJsonObject build an instance from a JSON object, dispatching
 * each key to parseProperty. toJson writes the non-default values back under the same keys.
 * applyTo pushes the stored values onto a live ArmorStand and its skin's EquipmentHandler. Unset
 * values stay null, so they leave the stand as it is.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.world.hologram.HologramEquipment;
import de.ralvoria.bedwars.libraries.com.google.gson.JsonArray;
import de.ralvoria.bedwars.libraries.com.google.gson.JsonElement;
import de.ralvoria.bedwars.libraries.com.google.gson.JsonObject;

import java.util.Map;

import org.bukkit.entity.ArmorStand;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.EulerAngle;

public class ArmorStandData extends SkinData implements HologramSpec {

	public String name = "";
	/**
	 * Text of the JSON object this instance was parsed from, or null when it was built with the
	 * no-argument constructor.
	 */
	public final String json;

	/**
	 * Each rotation is null or an array of exactly three floats (x, y, z), which applyTo passes
	 * unchanged into an EulerAngle.
	 */
	public float[] bodyRot, leftLegRot, rightLegRot, leftArmRot, rightArmRot;
	public ItemStack helmetItem, chestplateItem, leggingsItem, bootsItem;
	public ItemStack leftHandItem, rightHandItem;
	/**
	 * Boxed so null means unset; toJson and applyTo only act when a flag is true, so false and
	 * null behave alike.
	 */
	public Boolean invisible, noBasePlate, small, showArms;
	/**
	 * Set to false by fromJsonObject and not read from or written to JSON by this class; applyTo
	 * only calls setMarker(true) when it is true.
	 */
	public Boolean marker;

	public ArmorStandData() {
		this(null);
	}

	public ArmorStandData(String json) {
		this.json = json;
	}

	@Override
	public ArmorStandData setName(String name) {
		this.name = name;
		return this;
	}

	public ArmorStandData setInvisible(boolean invisible) {
		this.invisible = invisible;
		return this;
	}

	public ArmorStandData setNoBasePlate(boolean noBasePlate) {
		this.noBasePlate = noBasePlate;
		return this;
	}

	public ArmorStandData setSmall(boolean small) {
		this.small = small;
		return this;
	}

	public ArmorStandData setShowArms(boolean showArms) {
        this.showArms = showArms;
        return this;
    }

	/**
	 * Null items are omitted and each flag is written only when true, so a default instance
	 * serializes to an empty object.
	 */
	public String toJson() {
		final JsonObject obj = new JsonObject();

		this.addRotation(obj, "body-rot", this.bodyRot);
		this.addRotation(obj, "left-leg-rot", this.leftLegRot);
		this.addRotation(obj, "right-leg-rot", this.rightLegRot);
		this.addRotation(obj, "left-arm-rot", this.leftArmRot);
		this.addRotation(obj, "right-arm-rot", this.rightArmRot);

		if (this.helmetItem != null)
			obj.addProperty("helmet-item", ItemUtils.toKey(this.helmetItem));
		if (this.chestplateItem != null)
			obj.addProperty("chestplate-item", ItemUtils.toKey(this.chestplateItem));
		if (this.leggingsItem != null)
			obj.addProperty("leggings-item", ItemUtils.toKey(this.leggingsItem));
		if (this.bootsItem != null)
			obj.addProperty("boots-item", ItemUtils.toKey(this.bootsItem));

		if (this.leftHandItem != null)
			obj.addProperty("left-hand-item", ItemUtils.toKey(this.leftHandItem));
		if (this.rightHandItem != null)
			obj.addProperty("right-hand-item", ItemUtils.toKey(this.rightHandItem));

		if (this.invisible != null && this.invisible)
			obj.addProperty("invisible", true);
		if (this.noBasePlate != null && this.noBasePlate)
			obj.addProperty("no-base-plate", true);
		if (this.small != null && this.small)
			obj.addProperty("small", true);
		if (this.showArms != null && this.showArms)
			obj.addProperty("show-arms", true);

		return BedwarsGlobals.gson.toJson(obj);
	}

	/**
	 * Writes the whole array only if at least one component is non-zero: {0, 0, 0} is left out,
	 * while {0, 0.5, 0} becomes [0.0, 0.5, 0.0].
	 */
	private void addRotation(JsonObject obj, String field, float[] rot) {
		if (rot == null)
			return;

		for (float p:rot) {
			if (p == 0)
				continue;

			final JsonArray array = new JsonArray();

			for (float k:rot)
				array.add(k);

			obj.add(field, array);
			break;
		}
	}

	/**
	 * Parses the text as a JSON object; malformed text fails here, before any per-key handling.
	 */
	public static ArmorStandData fromJson(String json) {
		return fromJsonObject(BedwarsGlobals.gson.fromJson(json, JsonObject.class));
	}

	public static ArmorStandData fromJsonObject(JsonObject obj) {
		final ArmorStandData data = new ArmorStandData(obj.toString());
		data.marker = false;

		// Each key is lower-cased, so "Body-Rot" matches "body-rot". A failing key is logged and
		// skipped, so the other keys still apply.
		for (Map.Entry<String, JsonElement> entry:obj.entrySet()) {
			final String k = entry.getKey().toLowerCase();

			try {
				parseProperty(data, k, entry.getValue());
			} catch (ClassCastException e) {
				Logger.warn("ENTITY TYPE ARMORSTAND: The parameter '" + k + "' has a wrong type. Please read the wiki for proper installation", "Main");
			} catch (Exception e) {
				Logger.warn("ENTITY TYPE ARMORSTAND: An error occurred while parsing parameter '" + k + "':", "Main");
				e.printStackTrace();
			}
		}

		return data;
	}

	private static void parseProperty(ArmorStandData data, String k, JsonElement value) throws Exception {
		switch (k) {
			case "body-rot":
				data.bodyRot = parseFloats(3, value);
				break;
			case "left-leg-rot":
				data.leftLegRot = parseFloats(3, value);
				break;
			case "right-leg-rot":
				data.rightLegRot = parseFloats(3, value);
				break;
			case "left-arm-rot":
				data.leftArmRot = parseFloats(3, value);
				break;
			case "right-arm-rot":
				data.rightArmRot = parseFloats(3, value);
				break;
			case "helmet-item":
				data.helmetItem = ItemUtils.parseItem(value.getAsString());
				break;
			case "chestplate-item":
				data.chestplateItem = ItemUtils.parseItem(value.getAsString());
				break;
			case "leggings-item":
				data.leggingsItem = ItemUtils.parseItem(value.getAsString());
				break;
			case "boots-item":
				data.bootsItem = ItemUtils.parseItem(value.getAsString());
				break;
			case "left-hand-item":
				data.leftHandItem = ItemUtils.parseItem(value.getAsString());
				break;
			case "right-hand-item":
				data.rightHandItem = ItemUtils.parseItem(value.getAsString());
				break;
			case "invisible":
				data.invisible = value.getAsBoolean();
				break;
			case "no-base-plate":
				data.noBasePlate = value.getAsBoolean();
				break;
			case "small":
				data.small = value.getAsBoolean();
				break;
			case "show-arms":
				data.showArms = value.getAsBoolean();
				break;
			// Unknown keys only produce a warning and leave the data unchanged.
			default:
				Logger.warn("ENTITY TYPE ARMORSTAND: Unknown parameter '" + k + "':", "Main");
				break;
		}
	}

	/**
	 * Throws ClassCastException when the array length differs from size, e.g. [1, 2] for a
	 * rotation, so fromJsonObject reports it as a wrong type.
	 */
	private static float[] parseFloats(int size, JsonElement value) {
		final JsonArray array = value.getAsJsonArray();

		if (array.size() != size)
			throw new ClassCastException();

		final float[] floats = new float[size];

		for (int i = 0; i < size; i++)
			floats[i] = array.get(i).getAsFloat();

		return floats;
	}

	/**
	 * Equipment goes through the skin's EquipmentHandler rather than the ArmorStand itself, which
	 * records it and sends equipment packets to current viewers.
	 */
	public void applyTo(ArmorStand armorStand, ArmorStandEntitySkin skin) {
		final EquipmentHandler eh = skin.getEquipmentImpl();

		// poses
		if (this.bodyRot != null)      armorStand.setBodyPose(new EulerAngle(this.bodyRot[0], this.bodyRot[1], this.bodyRot[2]));
		if (this.leftLegRot != null)   armorStand.setLeftLegPose(new EulerAngle(this.leftLegRot[0], this.leftLegRot[1], this.leftLegRot[2]));
		if (this.rightLegRot != null)  armorStand.setRightLegPose(new EulerAngle(this.rightLegRot[0], this.rightLegRot[1], this.rightLegRot[2]));
		if (this.leftArmRot != null)   armorStand.setLeftArmPose(new EulerAngle(this.leftArmRot[0], this.leftArmRot[1], this.leftArmRot[2]));
		if (this.rightArmRot != null)  armorStand.setRightArmPose(new EulerAngle(this.rightArmRot[0], this.rightArmRot[1], this.rightArmRot[2]));

		if (this.helmetItem != null)     eh.setItem(HologramEquipment.Slot.HELMET, this.helmetItem);
		if (this.chestplateItem != null) eh.setItem(HologramEquipment.Slot.CHESTPLATE, this.chestplateItem);
		if (this.leggingsItem != null)   eh.setItem(HologramEquipment.Slot.LEGGINGS, this.leggingsItem);
		if (this.bootsItem != null)      eh.setItem(HologramEquipment.Slot.BOOTS, this.bootsItem);

		// The left-hand item maps to the off-hand slot and is only set when the server's minor
		// version is at least 9; otherwise it is dropped.
		if (ServerVersion.getCurrentHandler().getMinorVersion() >= 9 && this.leftHandItem != null)
			eh.setItem(HologramEquipment.Slot.OFF_HAND, this.leftHandItem);
		if (this.rightHandItem != null)
			eh.setItem(HologramEquipment.Slot.MAIN_HAND, this.rightHandItem);

		// armor stand properties
		if (this.invisible != null && this.invisible)
			armorStand.setVisible(false);
		if (this.noBasePlate != null && this.noBasePlate)
			armorStand.setBasePlate(false);
		if (this.small != null && this.small)
			armorStand.setSmall(true);
		if (this.showArms != null && this.showArms)
            armorStand.setArms(true);
		if (this.marker != null && this.marker)
			armorStand.setMarker(true);
	}
}

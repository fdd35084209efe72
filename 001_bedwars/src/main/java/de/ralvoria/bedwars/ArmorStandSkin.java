/*
 * Holds the pose, item and flag settings for an armor stand skin, read from and written to a JSON
 * object keyed by body part or flag. fromJson applies the entries one by one, so a bad entry is
 * reported and skipped while the others still apply. toJson writes only non-zero rotations,
 * present items and flags that are true. applyTo puts the poses and flags onto a Bukkit ArmorStand
 * and the items into the skin's Equipment, which sends them to viewers.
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

public class ArmorStandSkin extends SkinProperties implements SkinBuilder {
    
    /**
     * Set through setName or withName; toJson and applyTo don't read it.
     */
    public String name = "";
    /**
     * Text of the JSON object this skin was parsed from, or null when the skin is built in code.
     */
    public final String sourceJson;
    
    /**
     * Each rotation is null when unset, or a three-value array after parsing; applyTo reads
     * indexes 0 to 2 as the x, y and z of an EulerAngle.
     */
    public float[] bodyRot, leftLegRot, rightLegRot, leftArmRot, rightArmRot;
    
    public ItemStack helmet, chestplate, leggings, boots;
    public ItemStack leftHand, rightHand;
    
    /**
     * Boxed so that null means unset. toJson and applyTo act only on true, so null and false
     * behave alike.
     */
    public Boolean invisible;
    public Boolean noBasePlate;
    public Boolean small;
    public Boolean showArms;
    /**
     * toJson doesn't write it and applyProperty doesn't read it; fromJson sets it to false, and
     * applyTo marks the entity only when it is true.
     */
    public Boolean marker;
    
    public ArmorStandSkin(){
        this(null);
    }
    
    public ArmorStandSkin(String sourceJson){
        this.sourceJson = sourceJson;
    }
    
    
    public ArmorStandSkin setName(String name){
        this.name = name;
        return this;
    }
    
    public ArmorStandSkin setInvisible(boolean invisible){
        this.invisible = invisible;
        return this;
    }
    
    public ArmorStandSkin setNoBasePlate(boolean noBasePlate){
        this.noBasePlate = noBasePlate;
        return this;
    }
    
    public ArmorStandSkin setSmall(boolean small){
        this.small = small;
        return this;
    }
    
    public ArmorStandSkin setShowArms(boolean showArms){
        this.showArms = showArms;
        return this;
    }
    
    /**
     * Items are written as ItemUtils.toKey strings. False flags and missing items leave no key, so
     * after a fromJson round trip those fields come back null, not false.
     */
    public String toJson(){
        final JsonObject json = new JsonObject();
        
        addRotation(json, "body-rot", bodyRot);
        addRotation(json, "left-leg-rot", leftLegRot);
        addRotation(json, "right-leg-rot", rightLegRot);
        addRotation(json, "left-arm-rot", leftArmRot);
        addRotation(json, "right-arm-rot", rightArmRot);
        
        if(helmet != null)
            json.addProperty("helmet-item", ItemUtils.toKey(helmet));
        if(chestplate != null)
            json.addProperty("chestplate-item", ItemUtils.toKey(chestplate));
        if(leggings != null)
            json.addProperty("leggings-item", ItemUtils.toKey(leggings));
        if(boots != null)
            json.addProperty("boots-item", ItemUtils.toKey(boots));
        
        if(leftHand != null)
            json.addProperty("left-hand-item", ItemUtils.toKey(leftHand));
        if(rightHand != null)
            json.addProperty("right-hand-item", ItemUtils.toKey(rightHand));
        
        if(invisible != null && invisible)
            json.addProperty("invisible", true);
        if(noBasePlate != null && noBasePlate)
            json.addProperty("no-base-plate", true);
        if(small != null && small)
            json.addProperty("small", true);
        if(showArms != null && showArms)
            json.addProperty("show-arms", true);
        
        return ConfigUtil.GSON.toJson(json);
    }
    
    // only written if at least one value isn't zero
    private void addRotation(JsonObject json, String key, float[] value){
        if(value == null)
            return;
        
        for(float v:value){
            if(v != 0F){
                final JsonArray array = new JsonArray();
                
                for(float v2:value)
                    array.add(v2);
                
                json.add(key, array);
            }
        }
    }
    
    /**
     * Parses the text with the shared Gson instance, then works as fromJson.
     */
    public static ArmorStandSkin fromJsonString(String json){
        return fromJson(ConfigUtil.GSON.fromJson(json, JsonObject.class));
    }
    
    /**
     * Keys are lowercased first, so "Body-Rot" is read as "body-rot". A ClassCastException, which
     * parseFloatArray also throws for a wrong length, gets the wrong-type warning; any other
     * exception is logged with its trace. Either way the remaining entries are still applied.
     */
    public static ArmorStandSkin fromJson(JsonObject json){
        // sourceJson gets the parsed object written out again by Gson, not the caller's own text.
        final ArmorStandSkin skin = new ArmorStandSkin(json.toString());
        
        // Parsed skins start with marker false, while skins built in code keep null; applyTo
        // treats both as not a marker.
        skin.marker = false;
        
        for(Map.Entry<String, JsonElement> e:json.entrySet()){
            String param = e.getKey().toLowerCase();
            
            try{
                applyProperty(skin, param, e.getValue());
            }catch(ClassCastException ex){
                Logger.warn("ENTITY TYPE ARMORSTAND: The parameter '"+param+"' has a wrong type. Please read the wiki for proper installation", "Main");
            }catch(Exception ex){
                Logger.warn("ENTITY TYPE ARMORSTAND: An error occurred while parsing parameter '"+param+"':", "Main");
                ex.printStackTrace();
            }
        }
        
        return skin;
    }
    
    /**
     * Sets the one field the key names: item keys are strings passed to ItemUtils.parseItem, flags
     * use getAsBoolean. An unknown key only logs a warning and changes nothing.
     */
    private static void applyProperty(ArmorStandSkin skin, String key, JsonElement value){
        switch(key){
            case "body-rot":
                skin.bodyRot = parseFloatArray(3, value);
                break;
            case "left-leg-rot":
                skin.leftLegRot = parseFloatArray(3, value);
                break;
            case "right-leg-rot":
                skin.rightLegRot = parseFloatArray(3, value);
                break;
            case "left-arm-rot":
                skin.leftArmRot = parseFloatArray(3, value);
                break;
            case "right-arm-rot":
                skin.rightArmRot = parseFloatArray(3, value);
                break;
            case "helmet-item":
                skin.helmet = ItemUtils.parseItem(value.getAsString());
                break;
            case "chestplate-item":
                skin.chestplate = ItemUtils.parseItem(value.getAsString());
                break;
            case "leggings-item":
                skin.leggings = ItemUtils.parseItem(value.getAsString());
                break;
            case "boots-item":
                skin.boots = ItemUtils.parseItem(value.getAsString());
                break;
            case "left-hand-item":
                skin.leftHand = ItemUtils.parseItem(value.getAsString());
                break;
            case "right-hand-item":
                skin.rightHand = ItemUtils.parseItem(value.getAsString());
                break;
            case "invisible":
                skin.invisible = value.getAsBoolean();
                break;
            case "no-base-plate":
                skin.noBasePlate = value.getAsBoolean();
                break;
            case "small":
                skin.small = value.getAsBoolean();
                break;
            case "show-arms":
                skin.showArms = value.getAsBoolean();
                break;
            default:
                Logger.warn("ENTITY TYPE ARMORSTAND: Unknown parameter '"+key+"':", "Main");
                return;
        }
    }
    
    /**
     * Requires exactly length numbers. Example: [0, 1.5, 0] with length 3 gives {0.0, 1.5, 0.0},
     * while [1, 2] throws ClassCastException, which fromJson reports as a wrong type.
     */
    private static float[] parseFloatArray(int length, JsonElement e){
        final JsonArray array = e.getAsJsonArray();
        
        if(array.size() != length)
            throw new ClassCastException();
        
        final float[] floats = new float[length];
        
        for(int i = 0; i < length; i++)
            floats[i] = array.get(i).getAsFloat();
        
        return floats;
    }
    
    /**
     * Unset rotations, missing items and flags that aren't true are skipped, so the entity or
     * equipment keeps what it has. Items go into armorStand's Equipment rather than onto b.
     */
    public void applyTo(ArmorStand b, ArmorStandSkin2 armorStand){
        final Equipment equip = armorStand.getEquipmentSet();
        
        if(bodyRot != null)
            b.setBodyPose(new EulerAngle(bodyRot[0], bodyRot[1], bodyRot[2]));
        
        if(leftLegRot != null)
            b.setLeftLegPose(new EulerAngle(leftLegRot[0], leftLegRot[1], leftLegRot[2]));
        
        if(rightLegRot != null)
            b.setRightLegPose(new EulerAngle(rightLegRot[0], rightLegRot[1], rightLegRot[2]));
        
        if(leftArmRot != null)
            b.setLeftArmPose(new EulerAngle(leftArmRot[0], leftArmRot[1], leftArmRot[2]));
        
        if(rightArmRot != null)
            b.setRightArmPose(new EulerAngle(rightArmRot[0], rightArmRot[1], rightArmRot[2]));
        
        if(helmet != null)
            equip.setItem(HologramEquipment.Slot.HELMET, helmet);
        
        if(chestplate != null)
            equip.setItem(HologramEquipment.Slot.CHESTPLATE, chestplate);
        
        if(leggings != null)
            equip.setItem(HologramEquipment.Slot.LEGGINGS, leggings);
        
        if(boots != null)
            equip.setItem(HologramEquipment.Slot.BOOTS, boots);
        
        // The off-hand slot is set only on minor version 9 and above; on older servers leftHand is
        // ignored.
        if(ServerVersion.getCurrentHandler().getMinorVersion() >= 9){
            if(leftHand != null)
                equip.setItem(HologramEquipment.Slot.OFF_HAND, leftHand);
        }
        
        if(rightHand != null)
            equip.setItem(HologramEquipment.Slot.MAIN_HAND, rightHand);
        
        if(invisible != null && invisible)
            b.setVisible(false);
        
        if(noBasePlate != null && noBasePlate)
            b.setBasePlate(false);
        
        if(small != null && small)
            b.setSmall(true);
        
        if(showArms != null && showArms)
            b.setArms(true);
        
        if(marker != null && marker)
            b.setMarker(true);
    }

    @Override
    public SkinBuilder withName(String name){
        return this.setName(name);
    }
}

/*
 * Holds a skin texture property as raw value and signature bytes. It also converts between a
 * texture URL and the Base64 JSON form `{"textures":{"SKIN":{"url":...}}}`. `SkinFetcher` builds
 * instances from UTF-8 strings and stores them back through the string getters. An instance with
 * two empty arrays stands for a player who has no skin.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.com.google.gson.Gson;
import de.ralvoria.bedwars.libraries.com.google.gson.JsonObject;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

public class PlayerProfile {

	/**
	 * The constructor keeps the given arrays, and the getters return them directly, so changes
	 * made through either side show up in the profile.
	 */
	protected final byte[] value, signature;

	public String getValueString(){
		return new String(this.value, StandardCharsets.UTF_8);
	}

	public String getSignatureString(){
		return new String(this.signature, StandardCharsets.UTF_8);
	}

	public static String encodeTextures(URL textureUrl){
		final JsonObject root = new JsonObject();
		final JsonObject textures = new JsonObject();
		final JsonObject skin = new JsonObject();

		skin.addProperty("url", textureUrl.toString());
		textures.add("SKIN", skin);
		root.add("textures", textures);

		return Base64.getEncoder().encodeToString(root.toString().getBytes(StandardCharsets.UTF_8));
	}

	@Nullable
	public static URL parseTextureUrl(String encodedData){
		try{
			final JsonObject root = new Gson().fromJson(new String(Base64.getDecoder().decode(encodedData), StandardCharsets.UTF_8), JsonObject.class);
			final JsonObject textures = root.getAsJsonObject("textures");
			final JsonObject skin = textures.getAsJsonObject("SKIN");

			return new URL(skin.get("url").getAsString());
		}catch(Exception e){
			return null;
		}
	}

	/**
	 * `SkinFetcher` caches this as a "not found" result. Read back, it is still a non-null
	 * profile.
	 */
	public static PlayerProfile empty(){
		return new PlayerProfile(new byte[]{}, new byte[]{});
	}

	public PlayerProfile(byte[] value, byte[] signature){
		this.value = value;
		this.signature = signature;
	}

	public byte[] getValue() {
		return this.value;
	}

	public byte[] getSignature() {
		return this.signature;
	}

	@Override
	public java.lang.String toString() {
		return "SkinData(value=" + Arrays.toString(getValue()) + ", signature=" + Arrays.toString(getSignature()) + ")";
	}
}

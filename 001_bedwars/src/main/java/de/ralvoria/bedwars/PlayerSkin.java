/*
 * Holds a skin's texture value and signature, and converts a skin image URL to and from the
 * Base64-encoded JSON form {"textures":{"SKIN":{"url":...}}}.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.com.google.gson.Gson;
import de.ralvoria.bedwars.libraries.com.google.gson.JsonObject;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class PlayerSkin {
	
	private final String value;
	private final String signature;
	
	public static String encodeSkinTexture(URL url) {
		final JsonObject o = new JsonObject();
		final JsonObject texture = new JsonObject();
		final JsonObject skin = new JsonObject();
		
		skin.addProperty("url", url.toString());
		texture.add("SKIN", skin);
		o.add("textures", texture);
		
		// The UTF-8 bytes of the JSON are Base64 encoded with padding; decodeSkinUrl reverses
		// this.
		return Base64.getEncoder().encodeToString(o.toString().getBytes(StandardCharsets.UTF_8));
	}
	
	@Nullable
	public static URL decodeSkinUrl(String base64) {
		try {
			final JsonObject o = new Gson().fromJson(new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8), JsonObject.class);
			
			return new URL(o
					.getAsJsonObject("textures")
					.getAsJsonObject("SKIN")
					.get("url").getAsString());
		} catch (Exception e) {
			// Bad Base64, bad JSON, a missing key or a malformed URL all give null.
			return null;
		}
	}
	
	public static PlayerSkin empty() {
		// Empty strings rather than null, so the getters of this instance never return null.
		return new PlayerSkin("", "");
	}
	
	@Override
	public String toString() {
		return "SkinData(value=" + getValue() + ", signature=" + getSignature() + ")";
	}
}

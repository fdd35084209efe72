// Stand-in for Mojang's authlib: a signed profile property (e.g. the skin textures) (not served by any registry here).
package com.mojang.authlib.properties;

public class Property {

    private final String name;
    private final String value;
    private final String signature;

    public Property(String name, String value) {
        this(name, value, null);
    }

    public Property(String name, String value, String signature) {
        this.name = name;
        this.value = value;
        this.signature = signature;
    }

    public String name() {
        return name;
    }

    public String value() {
        return value;
    }

    public String signature() {
        return signature;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getSignature() {
        return signature;
    }

    public boolean hasSignature() {
        return signature != null;
    }

    @Override
    public String toString() {
        // Hides the signature text, which authlib's record Property prints in full.
        return "Property[" + name + "=" + value + (signature != null ? ", signed" : "") + "]";
    }
}

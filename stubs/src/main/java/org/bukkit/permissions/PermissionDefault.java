// Stand-in for the Bukkit API (no registry here serves it): who has a permission when nothing sets it.
package org.bukkit.permissions;

public enum PermissionDefault {
    TRUE("true"),
    FALSE("false"),
    OP("op", "isop", "operator", "isoperator", "admin", "isadmin"),
    NOT_OP("!op", "notop", "!operator", "notoperator", "!admin", "notadmin");

    private final String[] names;

    PermissionDefault(String... names) {
        this.names = names;
    }

    public boolean getValue(boolean op) {
        switch (this) {
            case TRUE:
                return true;
            case FALSE:
                return false;
            case OP:
                return op;
            default:
                return !op;
        }
    }

    public static PermissionDefault getByName(String name) {
        final String key = name.toLowerCase().replaceAll("[^a-z!]", "");
        for (PermissionDefault value : values())
            for (String n : value.names)
                if (n.equals(key))
                    return value;
        return null;
    }

    @Override
    public String toString() {
        return names[0];
    }
}

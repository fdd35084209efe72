// Stand-in for the Bukkit API (no registry here serves it): something that has permissions. The defaults
// keep each permissible's attachments in a PermissibleBase of its own.
package org.bukkit.permissions;

import java.util.Set;

import org.bukkit.plugin.Plugin;

/**
 * Unlike Bukkit, whose Permissible methods are all abstract, an implementer here need only supply
 * isOp and setOp.
 */
public interface Permissible extends ServerOperator {

    default boolean isPermissionSet(String name) {
        return PermissibleBase.of(this).isPermissionSet(name);
    }

    default boolean isPermissionSet(Permission perm) {
        return PermissibleBase.of(this).isPermissionSet(perm);
    }

    default boolean hasPermission(String name) {
        return PermissibleBase.of(this).hasPermission(name);
    }

    default boolean hasPermission(Permission perm) {
        return PermissibleBase.of(this).hasPermission(perm);
    }

    default PermissionAttachment addAttachment(Plugin plugin, String name, boolean value) {
        return PermissibleBase.of(this).addAttachment(plugin, name, value);
    }

    default PermissionAttachment addAttachment(Plugin plugin) {
        return PermissibleBase.of(this).addAttachment(plugin);
    }

    default void removeAttachment(PermissionAttachment attachment) {
        PermissibleBase.of(this).removeAttachment(attachment);
    }

    default void recalculatePermissions() {
        PermissibleBase.of(this).recalculatePermissions();
    }

    default Set<PermissionAttachmentInfo> getEffectivePermissions() {
        return PermissibleBase.of(this).getEffectivePermissions();
    }
}

// Stand-in for the Bukkit API (no registry here serves it): works out a permissible's permissions from its
// attachments (children included), then the permission's default for ops and non-ops.
package org.bukkit.permissions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class PermissibleBase implements Permissible {

    private static final Map<Object, PermissibleBase> BASES = Collections.synchronizedMap(new WeakHashMap<>());

    private final ServerOperator opable;
    private final Permissible parent;
    private final List<PermissionAttachment> attachments = new ArrayList<>();
    private final Map<String, PermissionAttachmentInfo> permissions = new LinkedHashMap<>();

    /**
     * Unlike Bukkit, the constructor does not call recalculatePermissions, so the server's default
     * permissions and their children are absent until an attachment is added or a recalculation is
     * asked for; hasPermission still falls back on each node's own default.
     */
    public PermissibleBase(ServerOperator opable) {
        this.opable = opable;
        this.parent = opable instanceof Permissible ? (Permissible) opable : this;
    }

    /** The base that keeps the attachments of that permissible (made on first use). */
    public static PermissibleBase of(Permissible permissible) {
        if (permissible instanceof PermissibleBase)
            return (PermissibleBase) permissible;
        synchronized (BASES) {
            return BASES.computeIfAbsent(permissible, p -> new PermissibleBase((Permissible) p));
        }
    }

    @Override
    public boolean isOp() {
        return opable != null && opable != this ? opable.isOp() : false;
    }

    @Override
    public void setOp(boolean value) {
        if (opable == null || opable == this)
            throw new UnsupportedOperationException("Cannot change op value as no ServerOperator is set");
        opable.setOp(value);
    }

    @Override
    public synchronized boolean isPermissionSet(String name) {
        return permissions.containsKey(name.toLowerCase());
    }

    @Override
    public boolean isPermissionSet(Permission perm) {
        return isPermissionSet(perm.getName());
    }

    @Override
    public synchronized boolean hasPermission(String inName) {
        final String name = inName.toLowerCase();
        final PermissionAttachmentInfo info = permissions.get(name);
        if (info != null)
            return info.getValue();
        final Permission perm = Bukkit.getServer() == null ? null : Bukkit.getServer().getPluginManager().getPermission(name);
        return (perm == null ? Permission.DEFAULT_PERMISSION : perm.getDefault()).getValue(isOp());
    }

    @Override
    public synchronized boolean hasPermission(Permission perm) {
        final PermissionAttachmentInfo info = permissions.get(perm.getName().toLowerCase());
        return info != null ? info.getValue() : perm.getDefault().getValue(isOp());
    }

    @Override
    public synchronized PermissionAttachment addAttachment(Plugin plugin, String name, boolean value) {
        final PermissionAttachment result = addAttachment(plugin);
        result.setPermission(name, value);
        return result;
    }

    @Override
    public synchronized PermissionAttachment addAttachment(Plugin plugin) {
        if (!plugin.isEnabled())
            throw new IllegalArgumentException("Plugin " + plugin.getDescription().getFullName() + " is disabled");
        final PermissionAttachment result = new PermissionAttachment(plugin, parent);
        attachments.add(result);
        recalculatePermissions();
        return result;
    }

    @Override
    public synchronized void removeAttachment(PermissionAttachment attachment) {
        // Bukkit also runs the attachment's removal callback at this point; attachments in this
        // stub have none.
        if (!attachments.remove(attachment))
            throw new IllegalArgumentException("Given attachment is not part of Permissible object " + parent);
        recalculatePermissions();
    }

    @Override
    public synchronized void recalculatePermissions() {
        permissions.clear();
        // Bukkit's version subscribes the permissible to each node it holds through the plugin
        // manager, which never happens here, and a missing server skips the defaults instead of
        // failing.
        if (Bukkit.getServer() != null) {
            for (Permission perm : Bukkit.getServer().getPluginManager().getDefaultPermissions(isOp())) {
                permissions.put(perm.getName().toLowerCase(), new PermissionAttachmentInfo(parent, perm.getName(), null, true));
                calculateChildren(perm.getChildren(), false, null);
            }
        }
        for (PermissionAttachment attachment : attachments)
            calculateChildren(attachment.getPermissions(), false, attachment);
    }

    private void calculateChildren(Map<String, Boolean> children, boolean invert, PermissionAttachment attachment) {
        for (Map.Entry<String, Boolean> e : children.entrySet()) {
            final String name = e.getKey().toLowerCase();
            final boolean value = e.getValue() ^ invert;
            permissions.put(name, new PermissionAttachmentInfo(parent, name, attachment, value));
            final Permission perm = Bukkit.getServer() == null ? null : Bukkit.getServer().getPluginManager().getPermission(name);
            if (perm != null)
                calculateChildren(perm.getChildren(), !value, attachment);
        }
    }

    @Override
    public synchronized Set<PermissionAttachmentInfo> getEffectivePermissions() {
        return new LinkedHashSet<>(permissions.values());
    }
}

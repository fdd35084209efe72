// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit.attribute;

public interface Attributable {

    AttributeInstance getAttribute(Attribute attribute);
}

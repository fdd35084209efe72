// Stand-in for the Bukkit API (no registry here serves it): an object that a configuration stores as a map.
// A class also needs a static deserialize(Map)/valueOf(Map) or a constructor taking the Map.
package org.bukkit.configuration.serialization;

import java.util.Map;

public interface ConfigurationSerializable {

    Map<String, Object> serialize();
}

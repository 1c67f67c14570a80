// Part of the stand-in for Spigot's API (see README): only what the plug-in and bStats call.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

// Paths are dot-separated.
public interface ConfigurationSection {

    Set<String> getKeys(boolean deep);

    boolean isSet(String path);

    boolean isList(String path);

    String getString(String path);

    String getString(String path, String def);

    boolean getBoolean(String path, boolean def);

    int getInt(String path, int def);

    long getLong(String path);

    long getLong(String path, long def);

    double getDouble(String path);

    double getDouble(String path, double def);

    List<String> getStringList(String path);

    ConfigurationSection getConfigurationSection(String path);

    void set(String path, Object value);

    void addDefault(String path, Object value);
}

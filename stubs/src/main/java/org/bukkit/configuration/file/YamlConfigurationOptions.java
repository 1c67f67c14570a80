// Part of the stand-in for Spigot's API (see README): only what the plug-in and bStats call.
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {

    String header;
    boolean copyDefaults;

    public YamlConfigurationOptions header(String value) {
        header = value;
        return this;
    }

    // With copyDefaults(true), save also writes each added default whose path holds no value.
    public YamlConfigurationOptions copyDefaults(boolean value) {
        copyDefaults = value;
        return this;
    }
}

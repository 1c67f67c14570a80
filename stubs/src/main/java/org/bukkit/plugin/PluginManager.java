// Part of the stand-in for Spigot's API (see README): only what the plug-in and bStats call.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {

    void registerEvents(Listener listener, Plugin plugin);
}

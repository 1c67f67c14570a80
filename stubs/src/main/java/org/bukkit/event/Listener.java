// Part of the stand-in for Spigot's API (see README): only what the plug-in and bStats call.
package org.bukkit.event;

public interface Listener {
}

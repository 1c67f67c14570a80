// Part of the stand-in for Spigot's API (see README): only what the plug-in and bStats call.
package org.bukkit;

public enum GameMode {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR
}

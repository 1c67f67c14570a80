// Part of the stand-in for Spigot's API (see README): only what the plug-in and bStats call.
package org.bukkit;

public enum Material {
    STONE, DIRT, OAK_LOG, DIAMOND_ORE,
    COAL_BLOCK, IRON_BLOCK, GOLD_BLOCK, DIAMOND_BLOCK, EMERALD_BLOCK, LAPIS_BLOCK, REDSTONE_BLOCK
}

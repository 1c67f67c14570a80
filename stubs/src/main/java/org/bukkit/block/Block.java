// Part of the stand-in for Spigot's API (see README): only what the plug-in and bStats call.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public interface Block {

    Location getLocation();

    Material getType();

    World getWorld();
}

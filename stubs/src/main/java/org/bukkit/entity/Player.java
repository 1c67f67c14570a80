// Part of the stand-in for Spigot's API (see README): only what the plug-in and bStats call.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {

    UUID getUniqueId();

    GameMode getGameMode();

    Location getLocation();

    Location getEyeLocation();

    World getWorld();

    InetSocketAddress getAddress();

    int getPing();

    void kickPlayer(String message);
}

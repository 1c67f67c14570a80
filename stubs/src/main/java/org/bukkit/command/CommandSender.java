// Part of the stand-in for Spigot's API (see README): only what the plug-in and bStats call.
package org.bukkit.command;

public interface CommandSender {

    String getName();

    void sendMessage(String message);

    boolean hasPermission(String name);
}

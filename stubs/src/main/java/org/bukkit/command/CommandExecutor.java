// Part of the stand-in for Spigot's API (see README): only what the plug-in and bStats call.
package org.bukkit.command;

public interface CommandExecutor {

    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}

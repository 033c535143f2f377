// Stand-in for Bukkit's Command: a command of plugin.yml as the stand-in server hands it to onCommand.
package org.bukkit.command;

/**
 * Empty here, unlike Bukkit's, which holds name and usage.
 */
public class Command {
}

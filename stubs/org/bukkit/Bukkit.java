// Stand-in for Bukkit's static entry point: only the broadcast that the plugin calls.
package org.bukkit;

public final class Bukkit {

	/**
	 * Prints only; Bukkit's sends to every player and returns a count.
	 */
	public static void broadcastMessage(String message) {
		System.out.println("[Broadcast] " + message);
	}
}

// Stand-in for Bukkit's Event, which here also holds the cancel flag of Bukkit's Cancellable.
package org.bukkit.event;

public class Event {

	private boolean cancelled;

	public boolean isCancelled() {
		return cancelled;
	}

	public void setCancelled(boolean cancel) {
		cancelled = cancel;
	}
}

// Stand-in for Bukkit's Entity: something in the world with its own UUID.
package org.bukkit.entity;

import java.util.UUID;

public class Entity {

	private final UUID uniqueId = UUID.randomUUID();

	public UUID getUniqueId() {
		return uniqueId;
	}
}

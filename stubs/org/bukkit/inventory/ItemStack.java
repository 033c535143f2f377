// Stand-in for Bukkit's ItemStack: an item and its meta.
package org.bukkit.inventory;

import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {

	private final ItemMeta itemMeta = new ItemMeta();

	/**
	 * The same meta on every call; Bukkit's returns a copy.
	 */
	public ItemMeta getItemMeta() {
		return itemMeta;
	}
}

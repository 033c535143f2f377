// Stand-in for Bukkit's ItemMeta: an item's lore lines.
package org.bukkit.inventory.meta;

import java.util.List;

public class ItemMeta {

	private List<String> lore;

	public List<String> getLore() {
		return lore;
	}

	public void setLore(List<String> lore) {
		this.lore = lore;
	}
}

// Stand-in for Bukkit's ChatColor: the colours the plugin uses, printed as Minecraft's section-sign codes.
package org.bukkit;

public enum ChatColor {
	AQUA('b'), BLUE('9'), DARK_AQUA('3'), DARK_GRAY('8'), DARK_RED('4'), GOLD('6'), LIGHT_PURPLE('d'), RED('c');

	private final char code;

	ChatColor(char code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return "\u00A7" + code;
	}
}

// Stand-in for Bukkit's Player: a named player with the item in their hand. What the server sends them is
// printed with their name and kept in received.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;

public class Player extends Entity implements CommandSender {

	public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	private final String name;
	private final ItemStack itemInHand = new ItemStack();

	public Player(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public ItemStack getItemInHand() {
		return itemInHand;
	}

	@Override
	public void sendMessage(String message) {
		System.out.println("[to " + name + "] " + message);
		received.add(message);
	}
}

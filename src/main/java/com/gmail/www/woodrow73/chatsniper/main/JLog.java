package com.gmail.www.woodrow73.chatsniper.main;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.plugin.java.JavaPlugin;

//JLog is the main class: it reads the settings, logs chat and commands and starts the download command.
public class JLog extends JavaPlugin implements Listener {

	/**
	 * Set in onEnable; null until the server enables the plugin.
	 */
	public static JLog plugin;
	public static boolean isMySQL;
	public static String ip;
	public static String db;
	public static String username;
	public static String password;
	public static String sqlitePath;
	public static boolean isDownloading = false;
	// A Vector, since chat events add to it from their own thread while the flush empties it.
	public static Vector<String[]> queue = new Vector<String[]>();

	@Override
	public void onEnable() {
		plugin = this;
		saveDefaultConfig(); //Writes config.yml with its defaults on first start.
		isMySQL = getConfig().getBoolean("MySQL");
		ip = getConfig().getString("ip");
		db = getConfig().getString("database");
		username = getConfig().getString("username");
		password = getConfig().getString("password");
		sqlitePath = new File(getDataFolder(), "SniperLog.db").getPath();
		new Logger(new ArrayList<String[]>()); //An empty batch, so that Logger creates the SniperLog table if it is missing.
		new QueryBow(this);
		getServer().getPluginManager().registerEvents(this, this);
		// Flushes 20 ticks after enabling and every 20 ticks after that, about once a second at 20
		// ticks a second.
		getServer().getScheduler().scheduleSyncRepeatingTask(this, new Runnable() {

			@Override
			public void run() {
				synchronized (queue) { //Nothing is added between the copy and the clear.
					if (!queue.isEmpty()) {
						// Logger gets a copy, because the queue is cleared on the next line.
						new Logger(new ArrayList<String[]>(queue));
						queue.clear();
					}
				}
			}
		}, 20, 20);
	}

	@EventHandler
	public void onChat(AsyncPlayerChatEvent e) {
		new SuperLog(e.getPlayer(), e.getMessage(), false, System.currentTimeMillis());
	}

	@EventHandler
	public void onPlayerCommand(PlayerCommandPreprocessEvent e) {
		new SuperLog(e.getPlayer(), e.getMessage(), true, System.currentTimeMillis());
	}

	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		// Only a player giving exactly one argument, download in any case, starts a download;
		// other senders and arguments get the usage.
		if (sender instanceof Player && args.length == 1 && args[0].equalsIgnoreCase("download")) {
			new Download((Player) sender);
			return true;
		}
		return false; //The server shows the command's usage.
	}
}

// Stand-in for the Minecraft server and Bukkit's Server, not the real host. It loads the plugin that
// plugin.yml names, enables it, ticks its scheduler 20 times a second, and reads console lines with which
// a person acts as players; `stop` disables the plugin and exits.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {

	static final String USAGE = "chat <player> <message> | cmd <player> /<command> | hold <player> <lore>|<lore>... | shoot <player> <target> | stop";

	private final Logger logger = Logger.getLogger("Minecraft");
	private final PluginManager pluginManager = new PluginManager();
	private final BukkitScheduler scheduler = new BukkitScheduler();
	private final Map<String, Player> players = new HashMap<String, Player>();
	private Map<String, Map<String, Object>> commands;
	private JavaPlugin plugin;

	/** Reads plugin.yml, creates the plugin's main class with its data folder in plugins/ and enables it. */
	@SuppressWarnings("unchecked")
	public JavaPlugin load() throws ReflectiveOperationException {
		Map<String, Object> description = new Yaml().load(Server.class.getResourceAsStream("/plugin.yml"));
		commands = (Map<String, Map<String, Object>>) description.get("commands");
		plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
		plugin.init(this, new File("plugins", (String) description.get("name")));
		plugin.onEnable();
		logger.info("Enabled " + description.get("name"));
		return plugin;
	}

	public Logger getLogger() {
		return logger;
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public BukkitScheduler getScheduler() {
		return scheduler;
	}

	/**
	 * Makes an unknown name into a new player, unlike Bukkit, whose getPlayer gives null when no
	 * online player matches.
	 */
	public synchronized Player getPlayer(String name) {
		return players.computeIfAbsent(name, Player::new);
	}

	public void chat(Player player, String message) {
		pluginManager.callEvent(new AsyncPlayerChatEvent(player, message));
	}

	/** The command event, then the plugin's onCommand when plugin.yml names the command. */
	public void command(Player player, String line) {
		PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, line);
		pluginManager.callEvent(event);
		String[] words = line.substring(1).split(" ");
		// A command that plugin.yml does not list gets "Unknown command." and never reaches
		// onCommand.
		Map<String, Object> command = commands == null ? null : commands.get(words[0]);
		if (event.isCancelled()) {
			return;
		} else if (command == null) {
			player.sendMessage("Unknown command.");
		} else if (!plugin.onCommand(player, new Command(), words[0], Arrays.copyOfRange(words, 1, words.length))) {
			player.sendMessage(String.valueOf(command.get("usage")).replace("<command>", words[0]));
		}
	}

	/** Returns the hit on the target, or null when the launch was cancelled. */
	public EntityDamageByEntityEvent shoot(Player shooter, Player target) {
		Arrow arrow = new Arrow(shooter);
		ProjectileLaunchEvent launch = new ProjectileLaunchEvent(arrow);
		pluginManager.callEvent(launch);
		if (launch.isCancelled()) {
			logger.info(shooter.getName() + "'s arrow was not fired");
			return null;
		}
		EntityDamageByEntityEvent hit = new EntityDamageByEntityEvent(arrow, target);
		pluginManager.callEvent(hit);
		logger.info(shooter.getName() + "'s arrow hit " + target.getName() + (hit.isCancelled() ? ": cancelled" : ": damage dealt"));
		return hit;
	}

	public static void main(String[] args) throws Exception {
		System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
		Server server = new Server();
		JavaPlugin plugin = server.load();
		new Timer(true).scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				synchronized (server) {
					server.scheduler.tick();
				}
			}
		}, 50, 50);
		System.out.println(USAGE);
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = console.readLine()) != null && !line.trim().equals("stop");) {
			String[] words = line.trim().split(" ", 3);
			if (words.length < 3) {
				System.out.println(USAGE);
				continue;
			}
			Player player = server.getPlayer(words[1]);
			if (words[0].equals("chat")) {
				server.chat(player, words[2]); // chat comes off the tick, as in Bukkit
				continue;
			}
			synchronized (server) {
				if (words[0].equals("cmd") && words[2].startsWith("/")) {
					server.command(player, words[2]);
				} else if (words[0].equals("hold")) {
					player.getItemInHand().getItemMeta().setLore(Arrays.asList(words[2].split("\\|")));
				} else if (words[0].equals("shoot")) {
					server.shoot(player, server.getPlayer(words[2]));
				} else {
					System.out.println(USAGE);
				}
			}
		}
		plugin.onDisable();
		server.logger.info("Stopped");
		System.exit(0);
	}
}

/*
 * Tags arrows shot from a held item whose lore has a Query-Power line, and when such an arrow hits
 * a player, starts a chat-log lookup on that player. markArrows stores each tag in the shared
 * marked list as "uuid;flag;flag;precision;count", and a delayed task drops it again after 400
 * ticks. queryShoot finds the hitting arrow's tag, removes it and hands the split fields to
 * ShotQuery. One cooldown timestamp is shared by all shooters.
 */
package com.gmail.www.woodrow73.chatsniper.main;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class QueryBow implements Listener
{
	private JLog plugin;
	/**
	 * Time in milliseconds of the last started query; 0 lets the first hit pass the 10-second
	 * cooldown.
	 */
	private long current = 0;
	/**
	 * Pending tags; queryShoot matches an arrow on the text before the first semicolon.
	 */
	private ArrayList<String> marked = new ArrayList<String>();

	public QueryBow(JLog plugin)
	{
		this.plugin = plugin;
		plugin.getServer().getPluginManager().registerEvents(this, plugin);
	}

	@SuppressWarnings("null")
	@EventHandler
	public void markArrows(ProjectileLaunchEvent e)
	{
		// While logs download, this blocks any projectile, not only arrows, if any lore line
		// mentions Query-Power or Precision.
		if (JLog.isDownloading && e.getEntity().getShooter() instanceof Player)
		{
			Player p = (Player) e.getEntity().getShooter();
			ItemStack hand = p.getItemInHand();
			ItemMeta im = hand.getItemMeta();
			List<String> lore = im.getLore();
			if (lore != null)
			{
				boolean containsQ = false;
				CharSequence csQuery = "Query-Power";
				CharSequence pre = "Precision";
				for (String test : lore)
				{
					if (test.contains(csQuery) || test.contains(pre))
						containsQ = true;
				}
				if (containsQ)
				{
					p.sendMessage(ChatColor.RED + "Error; can't use bow while "
							+ "ChatSniper is downloading logs.");
					e.setCancelled(true);
					return;
				}
			}
		}

		if (e.getEntity() instanceof Arrow && e.getEntity().getShooter() instanceof Player)
		{
			Player p = (Player) e.getEntity().getShooter();
			ItemStack hand = p.getItemInHand();
			ItemMeta im = hand.getItemMeta();
			List<String> lore = im.getLore();
			CharSequence csFull = "Query-Power  _";
			CharSequence csHalf = "Query-Power _";
			CharSequence csQuarter = "Query-Power  ";
			CharSequence csEmpty = "Query-Power ";
			CharSequence pre = "Precision ";
			// Stays -1 unless a Precision line comes before the Query-Power line, because the loop
			// returns once a Query-Power line is tagged.
			int precision = -1;
			if (lore != null)
			{
				for (String part : lore)
				{
					if (part.contains(pre))
					{
						int startPos = 0;
						// The number is read after the last underscore, else after the last space;
						// e.g. "Precision _7" gives 7. A non-numeric tail returns, so the arrow
						// flies untagged.
						if (part.lastIndexOf("_") != -1)
							startPos = part.lastIndexOf("_") + 1;
						else
							startPos = part.lastIndexOf(" ") + 1;
						if (Utility.isInt(part.substring(startPos)))
							precision = Integer.parseInt(part.substring(startPos));
						else
							return;
					}
					// Patterns go from most to least specific: "Query-Power " is inside every
					// other pattern and "Query-Power  " inside the full one, so another order
					// would misread a full line.
					if (part.contains(csFull))
					{
						Arrow a = (Arrow) e.getEntity();
						// Second field false makes queryShoot cancel the hit's damage; the count
						// is the text after the last underscore.
						String str = a.getUniqueId().toString() + ";false;true;"
								+ String.valueOf(precision) + ";"
								+ part.substring(part.lastIndexOf("_") + 1);
						marked.add(str);
						// 400 ticks is 20 seconds at the normal 20 ticks per second, so a tag
						// whose arrow never hits a player is dropped.
						plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new Runnable()
						{

							@Override
							public void run()
							{
								marked.remove(str);
							}

						}, 400);
						return;
					}
					else if (part.contains(csHalf))
					{
						Arrow a = (Arrow) e.getEntity();
						String str = a.getUniqueId().toString() + ";true;true;"
								+ String.valueOf(precision) + ";"
								+ part.substring(part.lastIndexOf("_") + 1);
						marked.add(str);
						plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new Runnable()
						{

							@Override
							public void run()
							{
								marked.remove(str);
							}

						}, 400);
						return;
					}
					else if (part.contains(csQuarter))
					{
						Arrow a = (Arrow) e.getEntity();
						// This tier's line has no underscore, so the count is read after the last
						// space.
						String str = a.getUniqueId().toString() + ";false;false;"
								+ String.valueOf(precision) + ";"
								+ part.substring(part.lastIndexOf(" ") + 1);
						marked.add(str);
						plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new Runnable()
						{

							@Override
							public void run()
							{
								marked.remove(str);
							}

						}, 400);
						return;
					}
					else if (part.contains(csEmpty))
					{
						Arrow a = (Arrow) e.getEntity();
						String str = a.getUniqueId().toString() + ";true;false;"
								+ String.valueOf(precision) + ";"
								+ part.substring(part.lastIndexOf(" ") + 1);
						marked.add(str);
						plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new Runnable()
						{

							@Override
							public void run()
							{
								marked.remove(str);
							}

						}, 400);
						return;
					}
				}
			}
		}
	}

	@EventHandler
	public void queryShoot(EntityDamageByEntityEvent e)
	{
		if (e.getEntity() instanceof Player && e.getDamager() instanceof Arrow)
		{
			Arrow a = (Arrow) e.getDamager();
			if (a.getShooter() instanceof Player)
			{
				Player shooter = (Player) a.getShooter();
				Player damaged = (Player) e.getEntity();
				boolean isFiredFromQuery = false;
				String queryStr = "";
				// If several entries share the UUID, the last one wins; only it is removed, so one
				// arrow gives one query.
				for (int i = 0; i < marked.size(); i++)
				{
					if (a.getUniqueId().toString().equals(marked.get(i)
							.substring(0, marked.get(i).indexOf(";"))))
					{
						isFiredFromQuery = true;
						queryStr = marked.get(i);
					}
				}
				if (isFiredFromQuery)
					marked.remove(queryStr);
				if (isFiredFromQuery)
				{
					String[] flags = queryStr.split(";");
					// E.g. 3500 ms after the last query the message says 10 - 3 = 7 seconds, since
					// the division rounds down.
					if (System.currentTimeMillis() - current > 10000)
					{
						new ShotQuery(shooter, damaged, flags, plugin);
						current = System.currentTimeMillis();
					}
					else
					{
						shooter.sendMessage(ChatColor.AQUA + "Query cooldown for "
								+ ChatColor.RED + String.valueOf(10 - (System.currentTimeMillis() - current) / 1000)
								+ ChatColor.AQUA + " more seconds.");
					}
					// Applies even during cooldown, so such an arrow deals no damage either way.
					if (flags[1].equalsIgnoreCase("false"))
						e.setCancelled(true);

				}

			}
		}
	}
}

/*
 * Looks up a hit player's logged chat in the SniperLog table on its own thread and replays the
 * rows to the shooter. The constructor starts that thread, so creating the object is the whole
 * call. run reads the player's earliest and latest Time, then, unless the precision field is 10,
 * picks a random start late in that range and selects up to the given count of messages after it;
 * with precision 10 it takes the newest rows. Each row reaches the shooter through the server
 * scheduler, which runs it on the main thread.
 */
package com.gmail.www.woodrow73.chatsniper.main;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public class ShotQuery implements Runnable
{
	/**
	 * Fields split from a QueryBow tag: index 3 is the precision, index 4 the row count.
	 */
	private String[] flags;
	private Player damager;
	private Player damagee;
	private JLog plugin;
	private Thread t1;

	public ShotQuery(Player damager, Player damagee, String[] flags, JLog plugin)
	{
		this.damager = damager;
		this.damagee = damagee;
		this.flags = flags;
		this.plugin = plugin;
		// Database work below runs on this thread, not the server thread.
		t1 = new Thread(this);
		t1.start();
	}

	@Override
	public void run()
	{
		try
		{
			Connection c;
			// The flag picks the driver and also the Time type: a timestamp under MySQL, a
			// millisecond count read with getLong under SQLite.
			if (JLog.isMySQL)
			{
				Class.forName("com.mysql.jdbc.Driver");
				c = DriverManager.getConnection("jdbc:mysql://" + JLog.ip + "/"
						+ JLog.db, JLog.username, JLog.password);
			}
			else
			{
				Class.forName("org.sqlite.JDBC");
				c = DriverManager.getConnection("jdbc:sqlite:"+ JLog.sqlitePath);
			}
			PreparedStatement ps;
			ResultSet rs;
			String time = "";
			String startTime = "";
			String toTime = "";
			if (JLog.isMySQL)
			{
				ps = c.prepareStatement("SELECT Time FROM "
						+ "SniperLog WHERE Name LIKE(?) ORDER BY Time ASC LIMIT 1;");
				ps.setString(1, damagee.getName());
				rs = ps.executeQuery();
				// LIMIT 1 means at most one row is read; with no rows for the player the time
				// stays empty.
				while (rs.next())
					startTime = rs.getString("Time");
				ps = c.prepareStatement("SELECT Time FROM SniperLog "
						+ "WHERE Name LIKE(?) ORDER BY Time DESC LIMIT 1;");
				ps.setString(1, damagee.getName());
				rs = ps.executeQuery();
				while (rs.next())
					toTime = rs.getString("Time");
			}
			else
			{
				ps = c.prepareStatement("SELECT Time FROM SniperLog"
						+ " WHERE Name LIKE(?) ORDER BY Time ASC LIMIT 1;");
				ps.setString(1, damagee.getName());
				rs = ps.executeQuery();
				while (rs.next())
					startTime = String.valueOf(rs.getLong("Time"));
				ps = c.prepareStatement("SELECT Time FROM SniperLog "
						+ "WHERE Name LIKE(?) ORDER BY Time DESC LIMIT 1;");
				ps.setString(1, damagee.getName());
				rs = ps.executeQuery();
				while (rs.next())
					toTime = String.valueOf(rs.getLong("Time"));
			}

			Random rand = new Random();
			if (JLog.isMySQL && !flags[3].equals("10"))
			{
				long timeStart = Utility.getTime(startTime);
				long timeTo = Utility.getTime(toTime);
				long dif = timeTo - timeStart;
				// The start sits precision tenths into the range. E.g. times 1000 to 2000 with
				// precision 7: percent = 0.3, offset = 1000 - 300 = 700, low = 1700, and the start
				// falls in [1700, 2000).
				double percent = 10 - Integer.parseInt(flags[3]);
				percent = percent / 10.0;
				double offset = dif - (percent * dif);
				long low = (long) (offset + timeStart);
				// The span is cast to int for nextInt, so it must be positive and fit in an int. The
				// start is compared with the TIMESTAMP column, so it is written as a date-time.
				time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(rand.nextInt((int) (timeTo - low)) + low));
			}
			else if (!flags[3].equals("10"))
			{
				long timeStart = Long.parseLong(startTime);
				long timeTo = Long.parseLong(toTime);
				long dif = timeTo - timeStart;
				Bukkit.broadcastMessage("DIF = " + String.valueOf(dif));
				double percent = 10 - Integer.parseInt(flags[3]);
				percent = percent / 10.0;
				double offset = dif - (percent * dif);
				long low = (long) (offset + timeStart);
				// Same span rule as the MySQL branch, but the start stays a millisecond count.
				time = String.valueOf(rand.nextInt((int) (timeTo - low)) + low);
			}

			// A non-numeric row count ends the lookup with no reply to the shooter.
			if (!Utility.isInt(flags[4]))
			{
				c.close();
				return;
			}
			String limit = "LIMIT ?;";

			String order = "";
			String timeStr = "";
			// Precision 10 skips the random start: rows come newest first under a fixed far-future
			// bound.
			if (flags[3].equals("10"))
			{
				order = "ORDER BY Time DESC ";
				if (JLog.isMySQL)
					timeStr = "Time < '2050-1-1 1:1:1' ";
				else
					timeStr = "Time < '50000000000000' ";
			}
			else
			{
				order = "ORDER BY Time ASC ";
				if (JLog.isMySQL)
					timeStr = "Time > '" + time + "' ";
				else
					timeStr = "Time > '" + time + "' ";
			}
			// Only the name and the row count are bound parameters; the time condition is written
			// into the SQL text.
			String stm = "SELECT Time, Name, Message"
					+ " FROM SniperLog" + " WHERE Name LIKE(?) AND " + timeStr + order + limit;
			ps = c.prepareStatement(stm);
			ps.setString(1, damagee.getName());
			// Fills the placeholder in LIMIT ?.
			ps.setInt(2, Integer.parseInt(flags[4]));
			rs = ps.executeQuery();
			ArrayList<String[]> output = new ArrayList<String[]>();
			int accumulator = 0;
			while (rs.next())
			{
				String inputString = "";
				if (!JLog.isMySQL)
					inputString = rs.getString("Time");
				else
					inputString = rs.getTimestamp("Time").toString();
				output.add(new String[3]);
				// MySQL timestamps print with a fractional part, which is cut at the dot; SQLite
				// millisecond counts are formatted as dates.
				if (JLog.isMySQL)
				{
					output.get(accumulator)[0] = inputString;
					int dotLocation = output.get(accumulator)[0].indexOf(".");
					if (dotLocation != -1)
						output.get(accumulator)[0] = output.get(accumulator)[0].substring(0, dotLocation);
				}
				else
				{
					long milliseconds = Long.parseLong(inputString);	
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
					Date resultdate = new Date(milliseconds);
					output.get(accumulator)[0] = sdf.format(resultdate);
				}
				//Time
				output.get(accumulator)[1] = rs.getString("Name");
				output.get(accumulator)[2] = rs.getString("Message");
				accumulator++;
			}
			// Row i is sent 20 + 10 * i ticks later, e.g. rows 0, 1, 2 after 20, 30 and 40 ticks,
			// so they arrive in order and spaced out.
			for (int i = 0; i < output.size(); i++)
			{
				final String timeq = output.get(i)[0];
				final String nameq = output.get(i)[1];
				final String messageq = output.get(i)[2];
				JLog.plugin.getServer().getScheduler().scheduleSyncDelayedTask(JLog.plugin, new Runnable() {

					@Override
					public void run()
					{
						damager.sendMessage(ChatColor.DARK_GRAY + "["
								+ ChatColor.LIGHT_PURPLE + timeq
								+ ChatColor.DARK_GRAY + "]"
								+ ChatColor.BLUE + nameq + ChatColor.DARK_GRAY
								+ ": " + ChatColor.GOLD + messageq);
						
					}}, i * 10 + 20);
			}
			// Closing here is fine for the tasks, which hold only the copied strings.
			rs.close();
			ps.close();
			c.close();
		}
		catch (SQLException e)
		{
			// Errors are only printed; the shooter gets no message.
			e.printStackTrace();
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		}
	}

}

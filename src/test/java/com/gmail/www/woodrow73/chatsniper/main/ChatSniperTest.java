/*
 * Each test runs twice, with mysql false and then true. start wipes the plugins and logs folders
 * and resets JLog's static queue and download flag, which outlive the last test's server. For
 * MySQL it also writes config.yml and drops the table before the plugin loads, then waits until
 * SniperLog exists and is empty. Tests act through server.chat, command and shoot, then call
 * await, which ticks the scheduler until the rows or player messages they expect appear. rows
 * reads results back as one string per row, with its columns joined by "|".
 */
package com.gmail.www.woodrow73.chatsniper.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeFalse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.zip.GZIPOutputStream;

import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;

//Runs the plugin in the stand-in server, in SQLite mode and in MySQL mode against the MariaDB that .ci/run starts.
@RunWith(Parameterized.class)
public class ChatSniperTest {

	/**
	 * The name makes each run's label, "MySQL false" or "MySQL true".
	 */
	@Parameters(name = "MySQL {0}")
	public static Object[] modes() {
		return new Object[] {false, true};
	}

	@Parameter
	public boolean mysql;

	private Server server;
	private Player steve;
	private Player alex;

	@Before
	public void start() throws Exception {
		// Removing plugins drops both config.yml and SniperLog.db, so each run starts from the
		// packed defaults and an empty SQLite file.
		delete(new File("plugins"));
		delete(new File("logs"));
		// These are static, so a row queued or a flag left set by the previous test would carry
		// into this one.
		JLog.queue.clear();
		JLog.isDownloading = false;
		if (mysql) {
			new File("plugins/ChatSniper").mkdirs();
			// Written before load, so saveDefaultConfig finds a file and leaves it as it is.
			Files.write(new File("plugins/ChatSniper/config.yml").toPath(), ("MySQL: true\nip: localhost:3306\n"
					+ "database: chatsniper\nusername: chatsniper\npassword: chatsniper\n").getBytes());
			try (Connection c = DriverManager.getConnection("jdbc:mysql://localhost:3306/chatsniper", "chatsniper", "chatsniper")) {
				c.createStatement().execute("DROP TABLE IF EXISTS SniperLog");
			}
		}
		server = new Server();
		server.load();
		steve = server.getPlayer("Steve");
		alex = server.getPlayer("Alex");
		// await counts an SQLException as not done yet, so this waits until the plugin's start has
		// created the table.
		await(() -> rows("SELECT COUNT(*) FROM SniperLog").equals(Arrays.asList("0")));
	}

	@Test
	public void startWritesConfigAndCreatesTable() throws Exception {
		assertEquals(mysql, JLog.isMySQL);
		assertEquals(mysql, Files.readAllLines(new File("plugins/ChatSniper/config.yml").toPath()).contains("MySQL: true"));
		// The SQLite run reads the packed config.yml, whose username the test expects to be root.
		assertEquals(mysql ? "chatsniper" : "root", JLog.username);
		assertEquals(new File("plugins/ChatSniper/SniperLog.db").getPath(), JLog.sqlitePath);
	}

	@Test
	public void chatAndCommandsBecomeRows() throws Exception {
		// Rounded down to a whole second, for example 1700000000789 becomes 1700000000000, so a
		// row time with its milliseconds dropped still counts as not earlier.
		long before = System.currentTimeMillis() / 1000 * 1000;
		server.chat(steve, "it's me");
		server.command(alex, "/home base");
		await(() -> rows("SELECT * FROM SniperLog").size() == 2);
		// The apostrophe comes back as a space. Ordering by isCommand puts the chat (0) before the
		// command (1).
		assertEquals(Arrays.asList("Steve|it s me|" + steve.getUniqueId() + "|0", "Alex|/home base|" + alex.getUniqueId() + "|1"),
				rows("SELECT Name, Message, UUID, isCommand FROM SniperLog ORDER BY isCommand"));
		for (String time : rows("SELECT Time FROM SniperLog")) {
			assertTrue(time, millis(time) >= before && millis(time) <= System.currentTimeMillis());
		}
	}

	@Test
	public void downloadImportsLogs() throws Exception {
		// The file's date plus each line's own time gives the row time. Only five rows are
		// expected, so the join line, the "<[PT]>" line and the line with no time must give none.
		gz("2014-05-20-1.log.gz", "[17:19:33] [Server thread/INFO]: <Steve> a new line\u001b[m\n"
				+ "[17:19:40] INFO: <Alex> an old line\u001b[m\n"
				+ "[17:20:01] [Server thread/INFO]: Steve issued server command: /tell Alex it's me\n"
				+ "[17:20:02] INFO: Alex issued server command: /spawn\n"
				+ "[17:20:03] [Server thread/INFO]: Steve joined the game\n"
				+ "[17:20:04] [Server thread/INFO]: <[PT]> not a player\u001b[m\n"
				+ "a line with no time\n");
		gz("2014-05-20-2.log.gz", "[17:30:00] INFO: <Alex> a second file\u001b[m\n");
		// Counted among the 3 files in the progress messages, but its line must not become a row.
		Files.write(new File("logs/notes.txt").toPath(), "[17:19:33] INFO: <Steve> not a .gz\u001b[m\n".getBytes());
		server.command(steve, "/chatsniper download");
		await(() -> steve.received.contains(ChatColor.DARK_RED + "Download Complete"));
		assertTrue(steve.received.containsAll(Arrays.asList(ChatColor.DARK_AQUA + "Downloading File 1 of 3",
				ChatColor.DARK_AQUA + "Downloading File 3 of 3")));
		assertFalse(JLog.isDownloading);
		// On Linux each entry here is a descriptor that is still open, so a path ending in .gz
		// means a log stream was left unclosed.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			assertFalse("left open", fd.getCanonicalPath().endsWith(".gz"));
		}
		List<String> found = new ArrayList<String>();
		for (String row : rows("SELECT Time, Name, Message, isCommand FROM SniperLog WHERE UUID = '9198' ORDER BY Time")) {
			String[] parts = row.split("\\|", 2);
			// Seconds after 17:00 on the file's date. For example, 17:19:33 gives 19*60+33 = 1173
			// and 17:30:00 gives 1800.
			found.add((millis(parts[0]) - Timestamp.valueOf("2014-05-20 17:00:00").getTime()) / 1000 + "|" + parts[1]);
		}
		assertEquals(Arrays.asList("1173|Steve|a new line|0", "1180|Alex|an old line|0",
				"1201|Steve|/tell Alex it s me|1", "1202|Alex|/spawn|1", "1800|Alex|a second file|0"), found);
	}

	@Test
	public void downloadCommandErrors() throws Exception {
		// SQLite only, since the last step breaks sqlitePath on purpose.
		assumeFalse(mysql);
		List<String> log = new ArrayList<String>();
		server.getLogger().addHandler(new Handler() {
			public void publish(LogRecord record) {
				log.add(record.getMessage());
			}
			public void flush() {
			}
			public void close() {
			}
		});
		server.command(steve, "/chatsniper");
		// With no arguments onCommand returns false, so the server sends plugin.yml's usage with
		// <command> replaced.
		assertEquals(Arrays.asList("/chatsniper download"), steve.received);
		server.command(steve, "/chatsniper download");
		// The logs folder does not exist yet.
		await(() -> log.contains("Error; file 'logs' not found in your server folder."));
		gz("2014-05-20-1.log.gz", "[17:19:33] INFO: <Steve> no database\u001b[m\n");
		// The folder does not exist, so the database cannot be opened; the test only needs
		// isDownloading to drop back to false.
		JLog.sqlitePath = "missing/SniperLog.db";
		server.command(steve, "/chatsniper download");
		await(() -> !JLog.isDownloading); //The bow fires again.
	}

	@Test
	public void precision10ReadsNewestRows() throws Exception {
		insertSpan();
		steve.getItemInHand().getItemMeta().setLore(Arrays.asList("Precision _10", "Query-Power  _3"));
		server.shoot(steve, alex);
		await(() -> steve.received.size() == 3);
		// Newest first, and three of them with this lore.
		assertEquals(Arrays.asList("m9", "m8", "m7"), messages());
	}

	@Test
	public void lowerPrecisionReadsLaterPartOfSpan() throws Exception {
		insertSpan();
		steve.getItemInHand().getItemMeta().setLore(Arrays.asList("Precision _5", "Query-Power  _10"));
		server.shoot(steve, alex);
		await(() -> messages().contains("m9"));
		List<String> got = messages();
		// The replies run in ascending order and end at m9. For example, four replies are m6 to
		// m9, so first is 6, which passes the check against 5.
		int first = 10 - got.size();
		assertTrue(got.toString(), first >= 5);
		for (int i = 0; i < got.size(); i++) {
			assertEquals("m" + (first + i), got.get(i));
		}
	}

	@Test
	public void tiersCancelHitsAndCooldownHoldsForAll() throws Exception {
		assumeFalse(mysql);
		// The tiers differ only by one or two spaces and by the underscore. Only the two-space
		// forms are expected to cancel the hit.
		String[] tiers = {"Query-Power  _3", "Query-Power _3", "Query-Power  3", "Query-Power 3"};
		boolean[] cancelled = {true, false, true, false};
		for (int i = 0; i < tiers.length; i++) {
			// Steve shoots first, and then Alex shoots three times. Alex is expected to get a
			// cooldown message for each of his three shots, whichever tier he holds.
			Player shooter = i == 0 ? steve : alex;
			shooter.getItemInHand().getItemMeta().setLore(Arrays.asList("Precision _10", tiers[i]));
			assertEquals(tiers[i], cancelled[i], server.shoot(shooter, i == 0 ? alex : steve).isCancelled());
		}
		assertTrue(steve.received.isEmpty());
		assertEquals(3, alex.received.size());
		for (String message : alex.received) {
			assertTrue(message, message.startsWith(ChatColor.AQUA + "Query cooldown for "));
		}
	}

	@Test
	public void bowRefusesWhileDownloadingAndWithoutLimit() throws Exception {
		assumeFalse(mysql);
		insertSpan();
		steve.getItemInHand().getItemMeta().setLore(Arrays.asList("Query-Power  _3"));
		JLog.isDownloading = true;
		// null means the launch itself was cancelled.
		assertNull(server.shoot(steve, alex));
		assertEquals(Arrays.asList(ChatColor.RED + "Error; can't use bow while ChatSniper is downloading logs."), steve.received);
		JLog.isDownloading = false;
		steve.received.clear();
		// "_x" is not a number, so no query reply is expected.
		steve.getItemInHand().getItemMeta().setLore(Arrays.asList("Precision _10", "Query-Power  _x"));
		server.shoot(steve, alex);
		// await cannot wait for an absence, so this ticks a fixed 60 times, about 1.2 s, and then
		// checks that nothing arrived.
		for (int i = 0; i < 60; i++) {
			server.getScheduler().tick();
			Thread.sleep(20);
		}
		assertTrue(steve.received.isEmpty());
	}

	//Alex's messages m0 to m9, an hour apart, ending an hour ago.
	private void insertSpan() throws SQLException {
		long start = System.currentTimeMillis() / 1000 * 1000 - 11 * 3600000L;
		// The values go in the column order Time, Name, Message, UUID, isCommand.
		try (Connection c = connect(); PreparedStatement ps = c.prepareStatement("INSERT INTO SniperLog VALUES (?, 'Alex', ?, 'u', 0)")) {
			for (int i = 0; i < 10; i++) {
				// MySQL gets the Timestamp text and SQLite the epoch milliseconds as text; millis
				// reads each form back the same way.
				ps.setString(1, mysql ? new Timestamp(start + i * 3600000L).toString() : String.valueOf(start + i * 3600000L));
				ps.setString(2, "m" + i);
				ps.executeUpdate();
			}
		}
	}

	private static void gz(String name, String lines) throws Exception {
		new File("logs").mkdirs();
		// Closing the writer finishes the gzip trailer, so the file can be read back whole.
		try (Writer w = new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream("logs/" + name)), "UTF-8")) {
			w.write(lines);
		}
	}

	private List<String> messages() {
		List<String> messages = new ArrayList<String>();
		// The list is copied first because another thread may add to received while it is read,
		// and a synchronized list is not guarded during a plain iteration.
		for (String message : new ArrayList<String>(steve.received)) {
			// A ChatColor prints as two characters, so +2 skips the last gold code and keeps the
			// text after it.
			messages.add(message.substring(message.lastIndexOf(ChatColor.GOLD.toString()) + 2));
		}
		return messages;
	}

	private long millis(String time) {
		return mysql ? Timestamp.valueOf(time).getTime() : Long.parseLong(time);
	}

	private Connection connect() throws SQLException {
		return mysql ? DriverManager.getConnection("jdbc:mysql://" + JLog.ip + "/" + JLog.db, JLog.username, JLog.password)
				: DriverManager.getConnection("jdbc:sqlite:" + JLog.sqlitePath);
	}

	private List<String> rows(String sql) throws SQLException {
		List<String> rows = new ArrayList<String>();
		try (Connection c = connect(); ResultSet rs = c.createStatement().executeQuery(sql)) {
			while (rs.next()) {
				String row = rs.getString(1);
				// Columns after the first are appended with "|", and an SQL NULL shows as "null".
				for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++) {
					row += "|" + rs.getString(i);
				}
				rows.add(row);
			}
		}
		return rows;
	}

	//Ticks the server until done holds; a table that isn't there yet counts as not done.
	private void await(Callable<Boolean> done) throws Exception {
		// 500 rounds of 20 ms each, about 10 s, before the test fails.
		for (int i = 0; i < 500; i++) {
			// Ticking comes first because JLog writes its queue only every 20 ticks; a chat can
			// take up to 20 rounds to become a row.
			server.getScheduler().tick();
			Thread.sleep(20);
			try {
				if (done.call()) {
					return;
				}
			} catch (SQLException e) {
			}
		}
		fail("timed out");
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		// listFiles gives null for a plain file or a missing path, which ends the recursion.
		// Children go first, because File.delete fails on a folder that is not empty.
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		file.delete();
	}
}

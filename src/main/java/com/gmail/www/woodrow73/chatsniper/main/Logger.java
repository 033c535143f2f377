/*
 * Writes a list of chat log entries to a SQLite or MySQL database, chosen by JLog settings, on a
 * thread that the constructor starts. run first opens the connection and creates the SniperLog
 * table when no table of that name is found, then inserts each entry with a parameterised
 * statement, and finally closes the connection. Entries are String arrays holding time parts,
 * name, message, UUID and a command flag; slots 7 and 9 are rewritten in place in the caller's
 * list.
 */
package com.gmail.www.woodrow73.chatsniper.main;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Writes a batch of chat log entries to a SQLite or MySQL database
 * on its own thread, creating the SniperLog table if it is missing.
 */
public class Logger implements Runnable{

	ArrayList<String[]> logEntries = new ArrayList<String[]>();
	private Connection connection;
	private PreparedStatement statement;
	private Thread thread;

	/**
	 * The list is kept by reference and the thread starts at once, so run may already be reading
	 * it when the constructor returns.
	 */
	public Logger(ArrayList<String[]> logEntries) {
		this.logEntries = logEntries;
		this.thread = new Thread(this);
		this.thread.start();
	}

	public synchronized void run() {
		try {
			if (!JLog.isMySQL) {
				Class.forName("org.sqlite.JDBC");
				connection = DriverManager.getConnection("jdbc:sqlite:"+JLog.sqlitePath);
				DatabaseMetaData dmd = connection.getMetaData();
				ResultSet tables = dmd.getTables(null, null, "%", null);
				boolean exists = false;
				while (tables.next()) {
					// Column 3 of getTables is the table name, matched here case-sensitively.
					if (tables.getString(3).equals("SniperLog")) {
						exists = true;
					}
				}
				if (!exists) {
					String ct = "CREATE TABLE SniperLog(Time string, Name string, Message string, UUID string, isCommand integer);";
					PreparedStatement psct = connection.prepareStatement(ct);
					psct.executeUpdate();
					psct.close();
				}
			} else {
				Class.forName("com.mysql.jdbc.Driver");
				connection = DriverManager.getConnection("jdbc:mysql://" + JLog.ip + "/" + JLog.db, JLog.username, JLog.password);
				PreparedStatement pre = connection.prepareStatement("SHOW TABLES Like 'SniperLog';");
				ResultSet rs = pre.executeQuery();
				boolean exists = false;
				// Any returned row means the table already exists.
				if (rs.next()) {
					exists = true;
				}
				rs.close();
				pre.close();
				if (!exists) {

					pre = connection.prepareStatement("CREATE TABLE SniperLog(Time TimeStamp, Name Text(255), Message Text(255), UUID Text(255), isCommand boolean);");
					pre.execute();
					pre.close();
				}
			}
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		for (int i=0; i<logEntries.size(); i++) {
			logEntries.get(i)[7] = Utility.removeSingleQuotes(logEntries.get(i)[7], true);
			// Slots 0 to 5 join as "Y-M-D h:m:s" with no zero padding, so parts 5 and 9 give "5"
			// and "9", not "05" and "09".
			String timeStamp = (logEntries.get(i)[0] + "-" + logEntries.get(i)[1] + "-" + logEntries.get(i)[2] + " " + logEntries.get(i)[3] + ":" + logEntries.get(i)[4] + ":" + logEntries.get(i)[5]);
			// Only the exact string "true" becomes "1"; anything else becomes "0", which parseInt
			// reads below.
			logEntries.get(i)[9] = (logEntries.get(i)[9].equals("true") ? "1" : "0");
			if (!JLog.isMySQL) {
				// SQLite takes its time text ready-made from slot 10 instead of the joined parts.
				timeStamp = logEntries.get(i)[10];
			}
			String stm = "INSERT INTO SniperLog (Time, Name, Message, UUID, isCommand) VALUES (?, ?, ?, ?, ?);";
			try {
				// A new statement is prepared and closed per entry.
				statement = connection.prepareStatement(stm);
				// Values bind by position, in the column order of the INSERT text.
				statement.setString(1, timeStamp);
				statement.setString(2, logEntries.get(i)[6]);
				statement.setString(3, logEntries.get(i)[7]);
				statement.setString(4, logEntries.get(i)[8]);
				statement.setInt(5, Integer.parseInt(logEntries.get(i)[9]));
				statement.executeUpdate();
				statement.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		try {
			if (statement != null) { //An empty batch prepares no statement.
				statement.close();
			}
			connection.close();
			thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}

package com.gmail.www.woodrow73.chatsniper.main;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.bukkit.entity.Player;

//Superlog is simply a java class used for throwing the input for a message being sent into a message queue.
public class SuperLog {
	
	public SuperLog(Player p, String msg, boolean isCommand, long current) {

		if (p != null) { //Null check

			// The timestamp is built once so every field below comes from the same moment.
			String dateLog = new SimpleDateFormat("yyyyMMdd_HHmmss").format(Calendar.getInstance().getTime()); //Get the date for the Log.
			// The eleven slots are year, month, day, hour, minute, second, name, message, UUID,
			// command flag and the passed time value.
			String[] entry = new String[11]; //Format it for the database.
			entry[0] = dateLog.substring(0, 4);
			entry[1] = dateLog.substring(4, 6);
			entry[2] = dateLog.substring(6, 8);
			// Index 8 is the underscore in the pattern, so the time parts start at 9.
			entry[3] = dateLog.substring(9, 11);
			entry[4] = dateLog.substring(11, 13);
			entry[5] = dateLog.substring(13);
			entry[6] = p.getName();
			entry[7] = msg;
			entry[8] = p.getUniqueId().toString();
			entry[9] = isCommand ? "true" : "false";
			entry[10] = String.valueOf(current);
			JLog.queue.add(entry); //Add it to the Queue
		}
	}
}

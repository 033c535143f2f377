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
			String[] father = new String[11]; //Format it for the database.
			father[0] = dateLog.substring(0, 4);
			father[1] = dateLog.substring(4, 6);
			father[2] = dateLog.substring(6, 8);
			// Index 8 is the underscore in the pattern, so the time parts start at 9.
			father[3] = dateLog.substring(9, 11);
			father[4] = dateLog.substring(11, 13);
			father[5] = dateLog.substring(13);
			father[6] = p.getName();
			father[7] = msg;
			father[8] = p.getUniqueId().toString();
			String cmd = isCommand ? "true" : "false";
			father[9] = cmd;
			father[10] = String.valueOf(current);
			JLog.queue.add(father); //Add it to the Queue
		}
	}
}

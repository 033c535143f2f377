// Stand-in for Bukkit's scheduler: sync tasks, run by tick() on the thread that ticks the server.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {

	private static class Task {
		Runnable runnable;
		long dueTick;
		long period;
	}

	private final List<Task> tasks = new ArrayList<Task>();
	private long currentTick;

	/**
	 * Both schedule methods return no task id here, unlike Bukkit's.
	 */
	public synchronized void scheduleSyncDelayedTask(JavaPlugin plugin, Runnable task, long delay) {
		scheduleSyncRepeatingTask(plugin, task, delay, 0);
	}

	/** A period below 1 runs the task once. */
	public synchronized void scheduleSyncRepeatingTask(JavaPlugin plugin, Runnable task, long delay, long period) {
		Task t = new Task();
		t.runnable = task;
		t.dueTick = currentTick + delay;
		t.period = period;
		tasks.add(t);
	}

	/** One tick: runs every task that is due, in the order they were scheduled. */
	public void tick() {
		List<Runnable> due = new ArrayList<Runnable>();
		synchronized (this) {
			currentTick++;
			for (Iterator<Task> it = tasks.iterator(); it.hasNext();) {
				Task t = it.next();
				if (t.dueTick <= currentTick) {
					due.add(t.runnable);
					if (t.period > 0) {
						t.dueTick += t.period;
					} else {
						it.remove();
					}
				}
			}
		}
		for (Runnable task : due) {
			task.run();
		}
	}
}

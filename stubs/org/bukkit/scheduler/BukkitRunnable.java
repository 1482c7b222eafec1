// Stand-in for the Bukkit API, which no registry serves: only what MiniBlock and the console in Server call.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable {

	public void runTask(JavaPlugin plugin) {
		plugin.getServer().runTask(this);
	}

	public void runTaskAsynchronously(JavaPlugin plugin) {
		plugin.getServer().runTaskAsynchronously(this);
	}
}

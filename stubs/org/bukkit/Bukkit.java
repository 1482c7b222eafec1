// Stand-in for the Bukkit API, which no registry serves: only what MiniBlock and the console in Server call.
package org.bukkit;

public class Bukkit {

	public static String getBukkitVersion() {
		return "1.8.8-R0.1-SNAPSHOT";
	}
}

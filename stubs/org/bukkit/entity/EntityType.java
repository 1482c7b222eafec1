// Stand-in for the Bukkit API, which no registry serves: only what MiniBlock and the console in Server call.
package org.bukkit.entity;

public enum EntityType {
	ARMOR_STAND, PLAYER
}

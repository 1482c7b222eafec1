// Stand-in for the Bukkit API, which no registry serves: only what MiniBlock and the console in Server call.
package org.bukkit.util;

/** Angles in radians. */
public record EulerAngle(double x, double y, double z) {
}

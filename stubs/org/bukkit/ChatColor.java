// Stand-in for the Bukkit API, which no registry serves: only what MiniBlock and the console in Server call.
package org.bukkit;

import java.util.regex.Pattern;

public enum ChatColor {
	AQUA('b'), DARK_GREEN('2'), GOLD('6'), RED('c'), BOLD('l'), UNDERLINE('n');

	private final char code;

	ChatColor(char code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return "§" + code;
	}

	public static String translateAlternateColorCodes(char altColorChar, String text) {
		return text.replaceAll(Pattern.quote(String.valueOf(altColorChar)) + "([0-9a-fk-orA-FK-OR])", "§$1");
	}
}

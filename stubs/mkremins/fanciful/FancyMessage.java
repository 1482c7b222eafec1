// Stand-in for the Fanciful library, which no registry serves: builds a Minecraft JSON chat message with Gson.
package mkremins.fanciful;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public class FancyMessage {
	private final JsonArray parts = new JsonArray();

	public FancyMessage(String firstPartText) {
		then(firstPartText);
	}

	/** Starts a new part; the calls that follow style it. */
	public FancyMessage then(String text) {
		JsonObject part = new JsonObject();
		part.addProperty("text", text);
		parts.add(part);
		return this;
	}

	private JsonObject latest() {
		return parts.get(parts.size() - 1).getAsJsonObject();
	}

	/**
	 * Unlike Fanciful, which throws IllegalArgumentException for a format code, this stub writes
	 * any constant's lowercased name as the color.
	 */
	public FancyMessage color(ChatColor color) {
		latest().addProperty("color", color.name().toLowerCase());
		return this;
	}

	/**
	 * Fanciful throws for a non-format code here; this stub sets any constant as a style.
	 */
	public FancyMessage style(ChatColor... styles) {
		for (ChatColor style : styles)
			latest().addProperty(style == ChatColor.UNDERLINE ? "underlined" : style.name().toLowerCase(), true);
		return this;
	}

	public FancyMessage tooltip(String text) {
		return event("hoverEvent", "show_text", new JsonPrimitive(text));
	}

	public FancyMessage formattedTooltip(FancyMessage text) {
		return event("hoverEvent", "show_text", text.toJson());
	}

	public FancyMessage link(String url) {
		return event("clickEvent", "open_url", new JsonPrimitive(url));
	}

	public FancyMessage command(String command) {
		return event("clickEvent", "run_command", new JsonPrimitive(command));
	}

	private FancyMessage event(String key, String action, JsonElement value) {
		JsonObject event = new JsonObject();
		event.addProperty("action", action);
		event.add("value", value);
		latest().add(key, event);
		return this;
	}

	private JsonObject toJson() {
		JsonObject message = new JsonObject();
		message.addProperty("text", "");
		message.add("extra", parts);
		return message;
	}

	public void send(Player player) {
		player.sendRawMessage(toJson().toString());
	}
}

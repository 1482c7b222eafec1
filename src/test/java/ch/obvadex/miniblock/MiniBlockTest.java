package ch.obvadex.miniblock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.entity.ArmorStand;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs, through the plugin as the stand-in server loads it from plugin.yml. */
class MiniBlockTest {
	private static final String MODE = "alice /miniblock toggle";
	private static final String PLACE = "click alice 0 63 0 UP STONE";
	private static final double STEP = 0.1875;

	@TempDir
	File plugins;
	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	private Server server;

	/** What the console prints for these lines; the first call starts the server. */
	private String run(String... lines) throws Exception {
		if (server == null)
			server = new Server(plugins, new PrintStream(bytes, true, StandardCharsets.UTF_8));
		bytes.reset();
		for (String line : lines)
			server.run(line);
		return bytes.toString(StandardCharsets.UTF_8);
	}

	private List<ArmorStand> stands() {
		return List.copyOf(server.getWorld("world").getEntitiesByClass(ArmorStand.class));
	}

	@Test
	void startsFromPluginYmlAndTogglesTheMode() throws Exception {
		run();
		assertTrue(new File(plugins, "MiniBlock/save.json").exists());
		assertTrue(run("join alice", MODE).endsWith("[alice] Vous allez maintenent poser des mini blocks !\n"));
	}

	@Test
	void reloadKeepsTheSavedIdsAndStands() throws Exception {
		run("join alice", MODE, PLACE, "click alice 2 63 0 UP GLASS", "reload", "alice /miniblock up 0");
		assertEquals(List.of(63.49998 + STEP, 63.49998), stands().stream().map(stand -> stand.getLocation().getY()).toList());
	}

	@Test
	void aMoveAfterReloadTiesTheBlocksToTheirStands() throws Exception {
		run("join alice", MODE, PLACE, "reload", "move alice 0.5 64 0.5 0");
		assertTrue(run("alice /miniblock here").contains("Block : STONE"));
	}
}

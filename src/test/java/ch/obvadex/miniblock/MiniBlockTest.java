package ch.obvadex.miniblock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.obvadex.miniblock.versions.VersionChecker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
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

	/** What an op, then another player, are sent on a join after an enable that checks the document. */
	private String joinsAfterACheckOf(String document) throws Exception {
		Path path = Path.of(URI.create(System.getProperty("miniblock.updateURL")));
		if (document == null)
			Files.deleteIfExists(path);
		else
			Files.writeString(path, document);
		run();
		VersionChecker.lastest = true;
		return run("reload", "join alice op", "join bob");
	}

	@Test
	void anOpIsToldOfTheVersionForTheRunningBukkit() throws Exception {
		String out = joinsAfterACheckOf("{\"versions\": {\"1.8.8\": {\"last\": \"2.0\"}, \"default\": {\"last\": \"3.0\"}}, \"postLink\": \"http://localhost/post\"}");
		assertTrue(out.startsWith("[alice] {\"text\":\"\",\"extra\":[{\"text\":\"Une nouvelle version (v2.0)"));
		assertTrue(out.contains("{\"action\":\"open_url\",\"value\":\"http://localhost/post\"}"));
		assertEquals(1, out.split("Une nouvelle version").length - 1);
	}

	@Test
	void withNoEntryForTheRunningBukkitTheDefaultIsTaken() throws Exception {
		assertTrue(joinsAfterACheckOf("{\"versions\": {\"default\": {\"last\": \"3.0\"}}, \"postLink\": \"\"}").contains("(v3.0)"));
	}

	@Test
	void theSameVersionOrAnUnreachableOrBrokenDocumentGiveNoNotice() throws Exception {
		for (String document : new String[] {"{\"versions\": {\"1.8.8\": {\"last\": \"1.0\"}}, \"postLink\": \"\"}", null, "{"})
			assertFalse(joinsAfterACheckOf(document).contains("Une nouvelle version"));
	}
}

/*
 * Drives the plugin end to end through the console Server in stubs. Each test feeds console lines
 * to run: joins, clicks, moves, commands, reloads and stops. It then checks what players and the
 * console were printed, the armor stands in the world, the plugin's miniBlocks map or save.json. A
 * test's server starts on the first run call, and setting server to null makes the next run start
 * another one on the same folder. Server waits for queued and asynchronous tasks after each line,
 * so a run call's output is complete when it returns.
 */
package ch.obvadex.miniblock;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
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

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.entity.ArmorStand;
import org.bukkit.util.EulerAngle;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs, through the plugin as the stand-in server loads it from plugin.yml. */
class MiniBlockTest {
	/**
	 * A line "<player> <words>" is handed to the plugin as that player's command, so alice must
	 * have joined first, since Server looks the sender up by name.
	 */
	private static final String MODE = "alice /miniblock toggle";
	/**
	 * Server reads this as "click <player> x y z <face> <item>": a right click with STONE on the
	 * UP face of the block at 0 63 0. An eighth word makes it a left click, and "-" as the item
	 * gives an empty hand.
	 */
	private static final String PLACE = "click alice 0 63 0 UP STONE";
	/**
	 * The move a command makes before any force: 3/16 of a block.
	 */
	private static final double STEP = 0.1875;
	/**
	 * The usage line Server sends, with <command> replaced by the label, whenever onCommand
	 * returns false.
	 */
	private static final String USAGE = "/miniblock toggle|here|force <n>|precision <n>|<front|back|left|right|up|down|edit|end|del> <id>|invisible <id> <true|false>";

	/**
	 * JUnit gives each test a new empty folder, so save.json never carries over between tests.
	 */
	@TempDir
	File plugins;
	/**
	 * Holds every console and player line; run resets it after building a server, so the output of
	 * the first enable is dropped.
	 */
	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	private Server server;

	/** What the console prints for these lines; the first call starts the server. */
	private String run(String... lines) throws Exception {
		// A server is built only on the first call or after a test sets server to null, and it
		// enables the plugin at once.
		if (server == null)
			server = new Server(plugins, new PrintStream(bytes, true, StandardCharsets.UTF_8));
		bytes.reset();
		for (String line : lines)
			server.run(line);
		// Read only after every line and the tasks Server waits for have run.
		return bytes.toString(StandardCharsets.UTF_8);
	}

	/**
	 * The order is spawn order, so get(0) is the first stand placed.
	 */
	private List<ArmorStand> stands() {
		return List.copyOf(server.getWorld("world").getEntitiesByClass(ArmorStand.class));
	}

	@Test
	void startsFromPluginYmlAndTogglesTheMode() throws Exception {
		// With no lines this only starts the server, and enabling must already have written
		// save.json.
		run();
		assertTrue(new File(plugins, "MiniBlock/save.json").exists());
		assertTrue(run("join alice", MODE).endsWith("[alice] Vous allez maintenent poser des mini blocks !\n"));
	}

	@Test
	void toggleTurnsTheModeOff() throws Exception {
		assertTrue(run("join alice", MODE, MODE).endsWith("[alice] Vous allez maintenent poser des blocks normaux !\n"));
	}

	@Test
	void aRightClickWithAnItemPlacesASmallInvisibleStandWithTheNextId() throws Exception {
		// The placing click is cancelled after the menu reaches alice. For a click on top of block
		// 0 63 0, the stand sits at 0.43, 63.49998, -0.005: small, hidden, without gravity, with
		// arms and not picking items up.
		assertTrue(run("join alice", MODE, PLACE).endsWith("\ncancelled\n"));
		ArmorStand stand = stands().get(0);
		assertEquals(List.of(0.43, 63.49998, -0.005, true, false, false, true, false), List.of(stand.getLocation().getX(),
				stand.getLocation().getY(), stand.getLocation().getZ(), stand.isSmall(), stand.isVisible(), stand.hasGravity(),
				stand.hasArms(), stand.getCanPickupItems()));
		assertEquals(Material.STONE, stand.getItemInHand().getType());
		assertEquals(new EulerAngle(Math.toRadians(-41), Math.toRadians(41), Math.toRadians(-18.5)), stand.getRightArmPose());
		// A second stand takes id 1, so its menu names id 1 and never id 0.
		String menu = run(PLACE);
		assertTrue(menu.contains("\"/miniblock end 1\"") && menu.contains("\"/miniblock down 1\"") && !menu.contains(" 0\""));
	}

	@Test
	void outOfTheModeWithAnEmptyHandOrALeftClickNothingIsPlaced() throws Exception {
		run("join alice");
		// Out of the mode, even a right click with an item is left alone.
		assertEquals("not cancelled\n", run(PLACE));
		run(MODE);
		// In the mode, an empty hand and a left click are both left alone too.
		assertEquals("not cancelled\nnot cancelled\n", run("click alice 0 63 0 UP -", PLACE + " left"));
		assertEquals(List.of(), stands());
	}

	@Test
	void forceSetsTheStepAndANonNumberGivesTheUsage() throws Exception {
		run("join alice", MODE, PLACE);
		// With a step of 1, the up below moves the stand from 63.49998 to 64.49998.
		assertEquals("[alice] Vous bougez maintenent les blocks de 1 block par mouvement.\n", run("alice /miniblock force 1"));
		run("alice /miniblock up 0");
		assertEquals(64.49998, stands().get(0).getLocation().getY(), 1e-9);
		// precision with a non-number is refused and answered with the usage.
		assertEquals("[alice] " + USAGE + "\n", run("alice /miniblock precision x"));
	}

	private void assertStandAt(double x, double y, double z) {
		Location location = stands().get(0).getLocation();
		// The tolerance absorbs rounding from summing steps as doubles.
		assertArrayEquals(new double[] {x, y, z}, new double[] {location.getX(), location.getY(), location.getZ()}, 1e-9);
	}

	@Test
	void movesFollowWhereThePlayerLooks() throws Exception {
		// At the join yaw of 0 (south, per RulesTest), front adds STEP to z and left adds STEP to
		// x.
		run("join alice", MODE, PLACE, "alice /miniblock front 0", "alice /miniblock left 0");
		assertStandAt(0.43 + STEP, 63.49998, -0.005 + STEP);
		// At yaw 90 (west), back adds STEP to x and right takes STEP off z, bringing z back to
		// -0.005.
		run("move alice 0.5 64 0.5 90", "alice /miniblock back 0", "alice /miniblock right 0");
		assertStandAt(0.43 + 2 * STEP, 63.49998, -0.005);
		// Two ups and a down leave the stand one STEP higher.
		run("alice /miniblock up 0", "alice /miniblock up 0", "alice /miniblock down 0");
		assertStandAt(0.43 + 2 * STEP, 63.49998 + STEP, -0.005);
	}

	@Test
	void invisibleFalseShowsTheStandAndTrueHidesIt() throws Exception {
		run("join alice", MODE, PLACE, "alice /miniblock invisible 0 false");
		assertTrue(stands().get(0).isVisible());
		run("alice /miniblock invisible 0 true");
		assertFalse(stands().get(0).isVisible());
	}

	@Test
	void editSendsTheMenuAgainAndEndEndsIt() throws Exception {
		run("join alice", MODE, PLACE);
		assertTrue(run("alice /miniblock edit 0").contains("\"/miniblock end 0\""));
		// MiniBlock.INSTANCE is static, so the test reads the plugin's map directly, keyed by the
		// id as a string.
		assertTrue(MiniBlock.INSTANCE.miniBlocks.get("0").isEditing());
		run("alice /miniblock end 0");
		assertFalse(MiniBlock.INSTANCE.miniBlocks.get("0").isEditing());
	}

	@Test
	void delRemovesTheStandAndTheNextBlockTakesItsId() throws Exception {
		// Deleting 0 leaves only the GLASS stand, and the freed id 0 goes to the next block
		// placed.
		run("join alice", MODE, PLACE, "click alice 2 63 0 UP GLASS", "alice /miniblock del 0");
		assertEquals(List.of(Material.GLASS), stands().stream().map(stand -> stand.getItemInHand().getType()).toList());
		assertTrue(run(PLACE).contains("\"/miniblock end 0\""));
	}

	@Test
	void hereListsTheBlocksAtThePlayersPosition() throws Exception {
		run("join alice", MODE);
		// With no blocks placed yet, here answers with the no-block message.
		assertTrue(run("alice /miniblock here").contains("{\"text\":\"Il n'y a pas de miniblock à cette position.\"}"));
		run(PLACE, "click alice 2 63 0 UP GLASS");
		String here = run("alice /miniblock here");
		// Alice is at 0.5 64 0.5, and here lists id 0 with its material in the hover text.
		assertTrue(here.startsWith("[alice] {\"text\":\"\",\"extra\":[{\"text\":\"Miniblocks à votre position : \"}]}\n"));
		assertTrue(here.contains("{\"text\":\"0\",\"hoverEvent\":{\"action\":\"show_text\",\"value\":{\"text\":\"\",\"extra\":[{\"text\":\"Block : STONE\"}]}}}]}"));
	}

	@Test
	void mistakesAreAnswered() throws Exception {
		run("join alice", MODE, PLACE);
		// An unknown id and an unknown subcommand each get their own message before the usage; a
		// missing argument gets the usage only.
		assertEquals("[alice] Il n'y a pas de block avec cet id\n[alice] " + USAGE + "\n", run("alice /miniblock up 1"));
		assertEquals("[alice] Commande inconnue !\n[alice] " + USAGE + "\n", run("alice /miniblock jump 0"));
		assertEquals("[alice] " + USAGE + "\n", run("alice /miniblock up"));
		assertEquals("[alice] " + USAGE + "\n", run("alice /miniblock invisible 0"));
		// The console is refused even toggle and gets only the usage.
		assertEquals("[console] " + USAGE + "\n", run("console /miniblock toggle"));
	}

	@Test
	void aRightClickIsCancelledOnAMiniBlocksStandOnly() throws Exception {
		run("join alice", MODE, PLACE);
		// stand prints the UUID of an armor stand spawned outside the plugin.
		String plain = run("stand 5 64 5").trim();
		assertEquals("cancelled\n", run("touch alice " + stands().get(0).getUniqueId()));
		assertEquals("not cancelled\n", run("touch alice " + plain));
	}

	@Test
	void everyJoiningPlayerGetsTheCredits() throws Exception {
		String credits = run("join bob");
		assertTrue(credits.contains("[bob] {\"text\":\"\",\"extra\":[{\"text\":\"Ce serveur utilise le plugin §2MiniBlocks§r, créé par \"}"));
		assertTrue(credits.contains("{\"action\":\"open_url\",\"value\":\"https://social.example/examplecrew\"}"));
		assertTrue(credits.contains("{\"action\":\"open_url\",\"value\":\"http://www.community.example/member/example_crew/\"}"));
	}

	@Test
	void aStandBesideANegativeBlockLiesOnTheSameGrid() throws Exception {
		run("join alice", MODE, "click alice -1 63 -4 UP STONE");
		// For block -1 63 -4 the stand is at -0.5075, 63.49998, -3.9425, which is the offsets used
		// at 0 63 0 shifted by a further 1/16 on x and z.
		assertStandAt(-1 + 0.43 + 1 / 16D, 63.49998, -4 - 0.005 + 1 / 16D);
	}

	@Test
	void reloadKeepsTheSavedIdsAndStands() throws Exception {
		// After a reload, ids still map to the same stands: up 0 moves the first, STONE, stand by
		// STEP and leaves the GLASS one.
		run("join alice", MODE, PLACE, "click alice 2 63 0 UP GLASS", "reload", "alice /miniblock up 0");
		assertEquals(List.of(63.49998 + STEP, 63.49998), stands().stream().map(stand -> stand.getLocation().getY()).toList());
	}

	@Test
	void aMoveAfterReloadTiesTheBlocksToTheirStands() throws Exception {
		run("join alice", MODE, PLACE, "reload", "move alice 0.5 64 0.5 0");
		// The move after the reload must not lose the tie between block 0 and its stand.
		assertTrue(run("alice /miniblock here").contains("Block : STONE"));
	}

	@Test
	void beforeAnyMoveAReloadedBlockIsFoundByHereAndDel() throws Exception {
		// Without any move, here and del still reach a reloaded block; the second reload checks
		// del on a block loaded twice.
		run("join alice", MODE, PLACE, "reload");
		assertTrue(run("alice /miniblock here").contains("Block : STONE"));
		run("reload", "alice /miniblock del 0");
		assertEquals(List.of(), stands());
	}

	@Test
	void aBlockWhoseStandIsNotFoundStaysSavedAndACommandOnItDoesNotThrow() throws Exception {
		// stop disables and saves, and dropping server makes the next run start a server whose new
		// world has no stands.
		run("join alice", MODE, PLACE, "stop");
		server = null;
		assertEquals("", run("stop"));
		// Starting and stopping without the stand prints nothing, and block 0 is still saved.
		assertTrue(Files.readString(new File(plugins, "MiniBlock/save.json").toPath()).startsWith("[{\"id\":0,"));
		server = null;
		run("join alice");
		// Server prints any exception's stack trace, so empty output shows that up 0 on a block
		// without its stand did not throw.
		assertEquals("", run("alice /miniblock up 0"));
	}

	/** What an op, then another player, are sent on a join after an enable that checks the document. */
	private String joinsAfterACheckOf(String document) throws Exception {
		// The property names the update document as a file URI; deleting the file makes the
		// document unreachable.
		Path path = Path.of(URI.create(System.getProperty("miniblock.updateURL")));
		if (document == null)
			Files.deleteIfExists(path);
		else
			Files.writeString(path, document);
		run();
		// lastest is static and outlives each server, so it is set back to true before the reload
		// whose enable checks the document again.
		VersionChecker.lastest = true;
		// alice joins as an op and bob as a plain player.
		return run("reload", "join alice op", "join bob");
	}

	@Test
	void anOpIsToldOfTheVersionForTheRunningBukkit() throws Exception {
		// Bukkit.getBukkitVersion gives 1.8.8-R0.1-SNAPSHOT here, so the 1.8.8 entry (2.0) is
		// taken over default (3.0).
		String out = joinsAfterACheckOf("{\"versions\": {\"1.8.8\": {\"last\": \"2.0\"}, \"default\": {\"last\": \"3.0\"}}, \"postLink\": \"http://localhost/post\"}");
		assertTrue(out.startsWith("[alice] {\"text\":\"\",\"extra\":[{\"text\":\"Une nouvelle version (v2.0)"));
		assertTrue(out.contains("{\"action\":\"open_url\",\"value\":\"http://localhost/post\"}"));
		// Only the op gets the notice, which the split counts as one occurrence.
		assertEquals(1, out.split("Une nouvelle version").length - 1);
	}

	@Test
	void withNoEntryForTheRunningBukkitTheDefaultIsTaken() throws Exception {
		assertTrue(joinsAfterACheckOf("{\"versions\": {\"default\": {\"last\": \"3.0\"}}, \"postLink\": \"\"}").contains("(v3.0)"));
	}

	@Test
	void theSameVersionOrAnUnreachableOrBrokenDocumentGiveNoNotice() throws Exception {
		// An entry of 1.0, a truncated "{" and a deleted file must each give no notice.
		for (String document : new String[] {"{\"versions\": {\"1.8.8\": {\"last\": \"1.0\"}}, \"postLink\": \"\"}", "{", null})
			assertFalse(joinsAfterACheckOf(document).contains("Une nouvelle version"));
	}
}

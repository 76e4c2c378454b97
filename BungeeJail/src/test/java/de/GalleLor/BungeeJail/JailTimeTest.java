/*
 * Tests how a jailed player's time counts down, is saved at logout or stop, is read back at login,
 * and shapes joins, server moves, chat and commands. One proxy serves the whole class, and before
 * each test the five on/off settings are set back to false, so a switch turned on in one test does
 * not leak into the next. The countdown and the saving run outside the console thread, so timed
 * checks poll with await and awaitSaved, each giving up after 10 s.
 */
package de.GalleLor.BungeeJail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** A jailed player's time, joins, server moves, chat and commands, with the settings that steer them. */
public class JailTimeTest extends ProxyTest {

	/**
	 * The refusal a jailed player gets when a move away from the jail server is cancelled.
	 */
	private static final String CANT_JOIN = "[BungeeJail] You can't join the server since you are in jail.";

	@BeforeClass
	public static void startProxy() throws Exception {
		start(false);
	}

	@Before
	public void switchesOff() throws Exception {
		// Every test starts with all five switches off and the config reloaded.
		configure("settings.allow-hubconnect", false, "settings.offlinetimeexpiration", false, "settings.disable-chat", false,
				"settings.disable-bukkit-commands", false, "settings.disable-bungeecord-commands", false);
	}

	@Test
	public void countdownAnnouncesShowsTheTimeAndReleasesAtZero() throws Exception {
		// With a 6s jail, only 5 of the default announcement times falls inside it, so 5s is
		// announced and 4s is not.
		run("login Rex", "jail Rex 6s");
		String out = await("[Rex] [BungeeJail] You were released");
		assertTrue(out, out.contains("[Rex] [BungeeJail] You will be released in 5s"));
		assertFalse(out, out.contains("released in 4s"));
		// The action-bar line comes from the stub, which prints action-bar chat packets under this
		// label.
		assertTrue(out, out.contains("[Rex] (action bar) Time left in jail: 1s"));
		assertEquals("lobby", where("Rex"));
		assertNull(pluginConfig().get("users.Rex"));
		// A jail of 0s ends at the first count, not below zero as forever.
		run("login Zed", "jail Zed 0s");
		await("[Zed] [BungeeJail] You were released");
		assertNull(pluginConfig().get("users.Zed"));
	}

	@Test
	public void logoutSavesTheTimeLeftAndLoginReadsItFromTheConfig() throws Exception {
		run("login Lou", "jail Lou 30s");
		// Waiting for 28s ensures the countdown has run at least two seconds before logout.
		await("Time left in jail: 28s");
		run("logout Lou");
		// The logout save runs in the background, so the test waits for the lastlogout key before
		// reading the time.
		awaitSaved("users.Lou.lastlogout");
		int left = pluginConfig().getInt("users.Lou.time");
		// From 30s with at least two counts gone, the saved time must be 28 or less; above 20
		// allows for a few more counts during the save.
		assertTrue("" + left, left > 20 && left <= 28);
		// Overwriting the saved time proves that login reads the time from config.yml and not from
		// memory.
		configure("users.Lou.time", 99);
		assertTrue(run("login Lou").contains("[Lou] [BungeeJail] You have been jailed for 99s"));
		assertEquals("jail", where("Lou"));
	}

	@Test
	public void movesFromJailAreCancelledButToTheHubWhereAllowed() throws Exception {
		run("login Sam", "jail Sam 10m");
		// Only the last printed line is checked; the player must get the refusal there.
		assertTrue(run("chat Sam /server survival").endsWith("[Sam] " + CANT_JOIN + "\n"));
		assertEquals("[Sam] " + CANT_JOIN + "\n", run("chat Sam /server lobby"));
		assertEquals("jail", where("Sam"));
		// Only a move to the hub is let through once allow-hubconnect is on.
		configure("settings.allow-hubconnect", true);
		run("chat Sam /server lobby");
		assertEquals("lobby", where("Sam"));
		// The test expects the move to the hub to save lastlogout, as a logout does.
		awaitSaved("users.Sam.lastlogout");
		// A move from the hub to any other server sends the jailed player back to jail with the
		// jail message.
		assertTrue(run("chat Sam /server survival").contains("[Sam] [BungeeJail] You have been jailed for"));
		assertEquals("jail", where("Sam"));
	}

	@Test
	public void joinGoesToJailOrWithHubConnectToTheHub() throws Exception {
		run("jail Jo 10m");
		assertTrue(run("login Jo").contains("[Jo] [BungeeJail] You have been jailed for 600s, because"));
		assertEquals("jail", where("Jo"));
		configure("settings.allow-hubconnect", true);
		// With hub connect on, a jailed player's login goes to lobby and prints only the move.
		assertEquals("Jo is now on lobby\n", run("logout Jo", "login Jo"));
		configure("settings.offlinetimeexpiration", true);
		// With offline expiration also on, the jail message is shown but the player stays on
		// lobby.
		String out = run("logout Jo", "login Jo");
		assertTrue(out, out.contains("[Jo] [BungeeJail] You have been jailed for"));
		assertEquals("lobby", where("Jo"));
		// With both switches on, the time counts on the hub too.
		await("[Jo] (action bar) Time left in jail:");
	}

	@Test
	public void offlineTimeCountsWithExpirationAndReleasesAtLogin() throws Exception {
		configure("settings.offlinetimeexpiration", true);
		run("jail Carl 2s", "jail Finn 60s", "jail Hank -5m forever");
		// Three seconds offline is more than Carl's 2s, so Carl is released on login.
		Thread.sleep(3000);
		String out = run("login Carl");
		assertTrue(out, out.contains("[Carl] [BungeeJail] You were released"));
		assertEquals("lobby", where("Carl"));
		assertNull(pluginConfig().get("users.Carl"));
		Matcher time = Pattern.compile("\\[Finn\\] \\[BungeeJail\\] You have been jailed for (\\d+)s").matcher(run("login Finn"));
		assertTrue(time.find());
		// 60s minus at least 3 s offline leaves 57s or less.
		assertTrue(time.group(), Integer.parseInt(time.group(1)) <= 57);
		// A forever jail has no offline time taken off.
		out = run("login Hank");
		assertTrue(out, out.contains("[Hank] [BungeeJail] You have been jailed for forever, because forever"));
		assertEquals("jail", where("Hank"));
		assertNotNull(pluginConfig().get("users.Hank"));
	}

	@Test
	public void chatAndCommandsOnTheJailServerFollowTheSwitches() throws Exception {
		// Mod is jailed too; Mod holds bungeejail.command.bungeecord.allow.server.
		run("login Chad", "login Mod", "jail Chad 10m too loud", "jail Mod 10m");
		// With the switches off, jailed chat reaches the jail server unchanged.
		assertEquals("Chad to jail: hi\n", run("chat Chad hi"));
		configure("settings.disable-chat", true, "settings.disable-bukkit-commands", true,
				"settings.disable-bungeecord-commands", true, "settings.allowedbukkitcommands", Arrays.asList("spawn"));
		// With disable-chat on, the chat is blocked and the player is shown his jail time and
		// reason instead.
		assertEquals("[Chad] [BungeeJail] You have been jailed for 600s, because too loud\n", run("chat Chad hi"));
		// spawn is on the allowed list, so it reaches the backend server as chat.
		assertTrue(run("chat Chad /spawn").endsWith("Chad to jail: /spawn\n"));
		assertEquals("[Chad] [BungeeJail] You don't have permission to use this command!\n", run("chat Chad /home"));
		// /server is a proxy command, blocked by disable-bungeecord-commands.
		assertEquals("[Chad] [BungeeJail] You don't have permission to use this command!\n", run("chat Chad /server lobby"));
		// Mod's node lets /server past the command block, but the move itself is still cancelled
		// because Mod is jailed.
		assertEquals("[Mod] " + CANT_JOIN + "\n", run("chat Mod /server lobby"));
		// A proxy command typed in another case is still a proxy command.
		configure("settings.disable-bukkit-commands", false);
		assertEquals("[Chad] [BungeeJail] You don't have permission to use this command!\n", run("chat Chad /SERVER lobby"));
		run("jail Alice 10m", "login Alice");
		// disable-chat is still on, yet Alice's chat reaches the jail server, so the block does
		// not hold for her.
		assertEquals("Alice to jail: hi\n", run("chat Alice hi"));
		run("unjail Chad");
		// Once released, Chad's chat reaches lobby again.
		assertEquals("Chad to lobby: hi\n", run("chat Chad hi"));
	}
}

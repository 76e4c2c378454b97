/*
 * Each test drives one shared proxy through console lines with ProxyTest.run, then checks the
 * printed text, the server a player is on via where, and the plugin's saved config.yml via
 * pluginConfig. The proxy, the logins made before the tests and the saved config all persist from
 * one test to the next, and JUnit fixes no order the tests can rely on. So each test jails players
 * of its own (Tom, Dora, Ugo, Cleo), and any test that changes shared state puts it back: Alice is
 * unjailed, and the edited message is restored.
 */
package de.GalleLor.BungeeJail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import net.md_5.bungee.config.Configuration;

import org.junit.BeforeClass;
import org.junit.Test;

/** Start, and the commands /bungeejail and its aliases with their permission checks. */
public class CommandsTest extends ProxyTest {

	/**
	 * The stub prints every message to a sender as "[name] " followed by the text, so each refusal
	 * is expected as that prefix plus this line.
	 */
	private static final String NO_PERMISSION = "[BungeeJail] You don't have permission to use this command!";

	@BeforeClass
	public static void startProxy() throws Exception {
		// Without the MultiLobby jar; one start per class because ProxyServer holds a single
		// instance.
		start(false);
		// These players log in once, before any test, and land on the first configured server,
		// which the tests expect to be lobby.
		run("login Alice", "login Bob", "login Mod");
	}

	@Test
	public void startEnablesThePluginAndWritesTheDefaults() throws Exception {
		// startup holds everything printed while the proxy loaded and enabled the plugin.
		assertTrue(startup, startup.contains("Enabled plugin BungeeJail version 1.0 by GalleLor"));
		assertFalse(startup, startup.contains("MultiLobby Plugin was found"));
		Configuration settings = pluginConfig().getSection("settings");
		assertEquals("jail", settings.getString("jailserver"));
		assertEquals("lobby", settings.getString("hubserver"));
		assertEquals(Arrays.asList("5", "15", "30", "60", "300", "600", "900"), settings.getStringList("announcementlist"));
		for (String flag : new String[] { "allow-hubconnect", "disable-bukkit-commands", "disable-bungeecord-commands",
				"disable-chat", "offlinetimeexpiration" }) {
			assertEquals(flag, false, settings.get(flag));
		}
		// Only the number of message keys is checked, not their wording.
		assertEquals(14, settings.getSection("messages").getKeys().size());
		assertTrue(settings.getStringList("allowedbungeecordcommands").isEmpty());
		assertTrue(settings.getStringList("allowedbukkitcommands").isEmpty());
		assertEquals("checkjail", settings.getString("commandalias.checkjail"));
	}

	@Test
	public void usageWithoutOrWithAnUnknownSubcommandAndNoPermissionWithoutUse() {
		String usage = run("bungeejail");
		// run returns only what was printed since it was called, so these are exactly the usage
		// lines.
		assertEquals(5, usage.split("\n").length);
		assertTrue(usage, usage.startsWith("[CONSOLE] [BungeeJail] /bungeejail unjail [<name>]"));
		// An unknown subcommand gets the same usage text as no subcommand.
		assertEquals(usage, run("bungeejail pardon Bob"));
		for (String command : new String[] { "/bungeejail about", "/jail Alice 5s", "/unjail Alice", "/checkjail" }) {
			// Bob holds none of the plugin's nodes, so the subcommand and each alias answers with
			// the refusal alone.
			assertEquals(command, "[Bob] " + NO_PERMISSION + "\n", run("chat Bob " + command));
		}
	}

	@Test
	public void jailMovesTheTargetTellsTheSenderAndNotifiesOthers() throws Exception {
		run("login Tom");
		// 90m gives 90 × 60 = 5400 s; &a becomes the colour code §a, which the stub strips from
		// printed lines but the config keeps.
		String out = run("chat Alice /jail Tom 90m &aloud noise");
		assertEquals("jail", where("Tom"));
		assertTrue(out, out.contains("[Tom] [BungeeJail] You have been jailed for 5400s, because loud noise"));
		assertTrue(out, out.contains("[Alice] [BungeeJail] You have been jailed Tom for 5400s. Reason: loud noise"));
		assertTrue(out, out.contains("[CONSOLE] Player Tom is for 5400s in Jail. Reason: loud noise"));
		// Mod holds bungeejail.command.jail.notify; neither the sender nor the target gets this
		// notice.
		assertTrue(out, out.contains("[Mod] [BungeeJail] Player Tom is for 5400s in Jail."));
		assertFalse(out, out.contains("[Alice] [BungeeJail] Player Tom"));
		assertFalse(out, out.contains("[Tom] [BungeeJail] Player Tom"));
		assertEquals("\u00a7aloud noise", pluginConfig().getString("users.Tom.reason"));
		assertEquals(5400, pluginConfig().getInt("users.Tom.time"));
	}

	@Test
	public void jailReadsEachTimeUnitAndRejectsABadTime() throws Exception {
		// 2d gives 2 × 86400 = 172800 s, and with no reason given the default reason is used.
		assertTrue(run("bungeejail jail Dora 2d").contains("for 172800s. Reason: You have committed a crime"));
		assertTrue(run("bungeejail jail Dora 3h").contains("for 10800s."));
		assertTrue(run("bungeejail jail Dora 40s").contains("for 40s."));
		// A negative time is shown as forever and stored as given, so -1m is kept as -60.
		assertTrue(run("bungeejail jail Dora -1m").contains("Dora for forever."));
		assertEquals(-60, pluginConfig().getInt("users.Dora.time"));
		// "tens" has no leading number, so no unit can be applied.
		assertEquals("[CONSOLE] [BungeeJail] There is an error in your time.\n", run("bungeejail jail Dora tens"));
	}

	@Test
	public void jailGuardsOfflineAndExemptTargets() throws Exception {
		// Mod holds bungeejail.command.jail but is refused both for an offline target and for
		// Alice, and nothing is saved for Gone.
		assertEquals("[Mod] " + NO_PERMISSION + "\n", run("chat Mod /jail Gone 5m"));
		assertNull(pluginConfig().get("users.Gone"));
		assertEquals("[Mod] " + NO_PERMISSION + "\n", run("chat Mod /jail Alice 5m"));
		assertEquals("lobby", where("Alice"));
		assertTrue(run("chat Alice /jail Gone 5m").contains("You have been jailed Gone for 300s."));
		// The console's sender has a null node set, which the stub treats as every permission, so
		// Alice can be jailed this way.
		run("bungeejail jail Alice 5m");
		assertEquals("jail", where("Alice"));
		// Frees Alice again, so that other tests find her on lobby.
		run("unjail Alice");
	}

	@Test
	public void unjailReleasesAndSaysWhoIsNotInJail() throws Exception {
		// Ugo is online when jailed; Ulla never logs in, so she is jailed offline.
		run("login Ugo", "jail Ugo 10m", "jail Ulla 10m");
		// The lower-case name still finds Ugo.
		String out = run("chat Mod /unjail ugo");
		assertEquals("lobby", where("Ugo"));
		assertTrue(out, out.contains("[Ugo] [BungeeJail] You were released"));
		assertTrue(out, out.contains("[Mod] [BungeeJail] You have been released Ugo"));
		assertNull(pluginConfig().get("users.Ugo"));
		// The user entry is gone, so a second release is answered with "not in jail".
		assertEquals("[CONSOLE] [BungeeJail] Ugo is not in jail.\n", run("unjail Ugo"));
		// Mod may release the online Ugo but not the offline Ulla.
		assertEquals("[Mod] " + NO_PERMISSION + "\n", run("chat Mod /unjail Ulla"));
		assertEquals("[Alice] [BungeeJail] You have been released Ulla\n", run("chat Alice /unjail Ulla"));
	}

	@Test
	public void checkShowsTimeAndReasonWithItsOwnPermissions() {
		run("jail Cleo 2m fighting");
		assertEquals("[Mod] [BungeeJail] Player Cleo is for 120s in Jail. Reason: fighting\n", run("chat Mod /checkjail Cleo"));
		// Without a name the check is on the sender; Mod holds check.others but not the node for
		// checking himself.
		assertEquals("[Mod] " + NO_PERMISSION + "\n", run("chat Mod /checkjail"));
		assertEquals("[Alice] [BungeeJail] Alice is not in jail.\n", run("chat Alice /bungeejail check"));
		// The message template fills in any name given, even one that was never jailed.
		assertEquals("[Alice] [BungeeJail] Nobody is not in jail.\n", run("chat Alice /bungeejail check Nobody"));
	}

	@Test
	public void reloadTakesAChangedMessage() throws Exception {
		assertEquals("[Mod] " + NO_PERMISSION + "\n", run("chat Mod /bungeejail reload"));
		// configure saves the key and runs bungeejail reload as the console, so the new text takes
		// effect without a restart.
		configure("settings.messages.cmdtargetisnotinjail", "&7{[<TARGET>]} is free.");
		assertEquals("[CONSOLE] [BungeeJail] Bob is free.\n", run("checkjail Bob"));
		// Restores the default text in its stored form, which other tests still expect as "is not
		// in jail."
		configure("settings.messages.cmdtargetisnotinjail", "\u00a77{[<TARGET>]}\u00a7e is not in jail.");
	}

	@Test
	public void aboutNamesThePluginFromItsDescriptor() {
		String out = run("bungeejail about");
		assertTrue(out, out.startsWith("[CONSOLE] [BungeeJail] BungeeJail Version: 1.0\n[CONSOLE] [BungeeJail] by: GalleLor\n"));
		assertTrue(out, out.contains("Contact: "));
	}
}

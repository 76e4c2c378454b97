/*
 * Starts the proxy with the MultiLobby jar and its config, then checks that a jailed player sent
 * to the hub gets the lobby with the fewest players, and that moves between lobbies and jail are
 * allowed while other servers are refused.
 */
package de.GalleLor.BungeeJail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** With the MultiLobby plugin installed, the hub is a lobby of the group Lobbies. */
public class MultiLobbyTest extends ProxyTest {

	@Test
	public void hubConnectTakesTheLobbyWithFewestPlayers() throws Exception {
		start(true);
		assertTrue(startup, startup.contains("MultiLobby Plugin was found and ingetrated."));
		configure("settings.allow-hubconnect", true);
		run("login Alice", "login Ben", "jail Mia 10m", "jail Max 10m", "login Mia");
		// Alice and Ben sit on lobby, so Mia gets the emptier lobby2.
		assertEquals("lobby2", where("Mia"));
		run("chat Alice /server lobby2", "chat Ben /server lobby2", "login Max");
		// After Alice and Ben move to lobby2, lobby is the emptier one and Max goes there.
		assertEquals("lobby", where("Max"));
		run("chat Max /server jail");
		assertEquals("jail", where("Max"));
		run("chat Max /server lobby2");
		assertEquals("lobby2", where("Max"));
		run("chat Max /server jail", "chat Max /server survival");
		assertEquals("jail", where("Max"));
	}
}

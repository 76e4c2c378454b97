package de.GalleLor.BungeeJail;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Stopping the proxy, which logs every player out, then disables the plugin. */
public class StopTest extends ProxyTest {

	@Test
	public void stopWaitsForTheTimeLeftOfAJailedPlayerAndSavesIt() throws Exception {
		start(false);
		run("login Stan", "jail Stan 30s");
		await("Time left in jail: 28s");
		assertTrue(run("end").contains("Waiting of saving for Jailed User Files..."));
		int left = pluginConfig().getInt("users.Stan.time");
		assertTrue("" + left, left > 20 && left <= 28);
		assertTrue(pluginConfig().getLong("users.Stan.lastlogout") > 0);
	}
}

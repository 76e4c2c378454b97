package de.GalleLor.BungeeJail;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

import org.junit.ClassRule;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the stand-in proxy in a temporary folder with BungeeJail.jar (and the MultiLobby stand-in's
 * jar where asked) in plugins/, on the sample network of stubs/network plus a player Mod whose
 * group holds some of the nodes. One proxy per test class, since ProxyServer takes one instance.
 */
public abstract class ProxyTest {

	@ClassRule
	public static final TemporaryFolder folder = new TemporaryFolder();

	private static final ConfigurationProvider yaml = ConfigurationProvider.getProvider(YamlConfiguration.class);
	private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private static int mark;

	static BungeeCord proxy;
	/** What the proxy printed while it started. */
	static String startup;

	static void start(boolean multiLobby) throws IOException {
		Path network = Paths.get("../stubs/network");
		Configuration config = yaml.load(network.resolve("config.yml").toFile());
		config.set("groups.Mod", Arrays.asList("mod"));
		config.set("permissions.mod", Arrays.asList("bungeejail.command.use", "bungeejail.command.jail",
				"bungeejail.command.jail.notify", "bungeejail.command.unjail", "bungeejail.command.check.others",
				"bungeejail.command.bungeecord.allow.server"));
		yaml.save(config, new File(folder.getRoot(), "config.yml"));
		Path plugins = folder.newFolder("plugins").toPath();
		Files.copy(Paths.get("target/BungeeJail.jar"), plugins.resolve("BungeeJail.jar"));
		if (multiLobby) {
			Files.copy(Paths.get("../stubs/MultiLobby/target/MultiLobby.jar"), plugins.resolve("MultiLobby.jar"));
			Files.createDirectories(plugins.resolve("MultiLobby"));
			Files.copy(network.resolve("plugins/MultiLobby/config.yml"), plugins.resolve("MultiLobby/config.yml"));
		}
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		proxy = new BungeeCord(folder.getRoot());
		run();
		proxy.start();
		startup = printed();
	}

	/** Runs console lines and returns what was printed meanwhile. */
	static String run(String... lines) {
		mark = printed.size();
		for (String line : lines) {
			proxy.console(line);
		}
		return printed();
	}

	/** What was printed since the last run, once it holds the text; fails after 10 s. */
	static String await(String text) throws InterruptedException {
		for (int i = 0; i < 100 && !printed().contains(text); i++) {
			Thread.sleep(100);
		}
		if (!printed().contains(text)) {
			fail("Not printed: " + text + "\nbut:\n" + printed());
		}
		return printed();
	}

	/** Waits until the plugin's config.yml holds the key; fails after 10 s. */
	static void awaitSaved(String key) throws Exception {
		for (int i = 0; i < 100 && pluginConfig().get(key) == null; i++) {
			Thread.sleep(100);
		}
		assertNotNull("Not saved: " + key, pluginConfig().get(key));
	}

	private static String printed() {
		byte[] bytes = printed.toByteArray();
		return new String(bytes, mark, bytes.length - mark, StandardCharsets.UTF_8);
	}

	/** The name of the server the player is on now. */
	static String where(String player) {
		return proxy.getPlayer(player).getServer().getInfo().getName();
	}

	static Configuration pluginConfig() throws IOException {
		return yaml.load(new File(folder.getRoot(), "plugins/BungeeJail/config.yml"));
	}

	/** Sets keys in the plugin's config.yml, then has the plugin reload it. */
	static void configure(Object... keysAndValues) throws IOException {
		Configuration config = pluginConfig();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			config.set((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		yaml.save(config, new File(folder.getRoot(), "plugins/BungeeJail/config.yml"));
		run("bungeejail reload");
	}
}

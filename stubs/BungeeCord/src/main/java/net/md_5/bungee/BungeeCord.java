/*
 * Stand-in for the BungeeCord proxy (net.md_5.bungee.BungeeCord), which no registry serves. It is no
 * network proxy: players, backend servers and the moves between them live in memory and are driven
 * by console lines (login, chat, logout, end, or a proxy command). Plugins load from plugins/
 * through the API's own PluginManager, as on the proxy. Members that no plugin here calls throw
 * UnsupportedOperationException.
 */
package net.md_5.bungee;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.Connection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;
import net.md_5.bungee.chat.ComponentSerializer;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;
import net.md_5.bungee.protocol.packet.Chat;

public class BungeeCord extends ProxyServer {

	private final File folder;
	private final Logger logger = Logger.getLogger("BungeeCord");
	private final Configuration config;
	private final Map<String, ServerInfo> servers = new LinkedHashMap<>();
	/** Online players by lower-case name. */
	private final Map<String, ProxiedPlayer> players = new ConcurrentHashMap<>();
	private final Map<ProxiedPlayer, ServerInfo> playerServers = new ConcurrentHashMap<>();
	private final CommandSender console = sender(CommandSender.class, "CONSOLE", null);
	private final PluginManager pluginManager;
	/** Runs each async task on a thread of its own. */
	private final TaskScheduler scheduler = stand(TaskScheduler.class, "scheduler", (self, method, args) -> {
		if (!method.getName().equals("runAsync")) {
			return unsupported(method.getName());
		}
		Thread thread = new Thread((Runnable) args[1]);
		thread.setDaemon(true);
		thread.start();
		return null;
	});
	/**
	 * isLogCommands is fixed at false here, whereas the proxy reads it from its own config.yml;
	 * every other member throws.
	 */
	private final ProxyConfig proxyConfig = stand(ProxyConfig.class, "config", (self, method, args) -> {
		return method.getName().equals("isLogCommands") ? false : unsupported(method.getName());
	});

	/**
	 * Reads config.yml in the folder: servers (the first is where a player lands), groups (player
	 * name to group names) and permissions (group to nodes; the group default applies to all).
	 */
	public BungeeCord(File folder) throws IOException {
		this.folder = folder;
		logger.setUseParentHandlers(false);
		logger.addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				print("[" + record.getLevel() + "] " + new SimpleFormatter().formatMessage(record));
				if (record.getThrown() != null) {
					record.getThrown().printStackTrace(System.out);
				}
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
		config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(folder, "config.yml"));
		for (String name : config.getStringList("servers")) {
			servers.put(name, stand(ServerInfo.class, name, (self, method, args) -> {
				switch (method.getName()) {
				case "getName":
					return name;
				case "getPlayers":
					List<ProxiedPlayer> here = new ArrayList<>();
					for (Map.Entry<ProxiedPlayer, ServerInfo> entry : playerServers.entrySet()) {
						if (entry.getValue() == self) {
							here.add(entry.getKey());
						}
					}
					return here;
				default:
					return unsupported(method.getName());
				}
			}));
		}
		pluginManager = new PluginManager(this);
	}

	public static BungeeCord getInstance() {
		return (BungeeCord) ProxyServer.getInstance();
	}

	/** Starts in the current folder and runs console lines from standard input. */
	public static void main(String[] args) throws IOException {
		BungeeCord proxy = new BungeeCord(new File("."));
		proxy.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		do {
			line = in.readLine();
		} while (proxy.console(line == null ? "end" : line));
	}

	/** Registers the proxy's /server command, then loads and enables every jar in plugins/. */
	public void start() {
		ProxyServer.setInstance(this);
		pluginManager.registerCommand(null, new Command("server") {
			@Override
			public void execute(CommandSender sender, String[] args) {
				ServerInfo target = args.length == 1 ? getServerInfo(args[0]) : null;
				if (sender instanceof ProxiedPlayer && target != null) {
					connect((ProxiedPlayer) sender, target, ServerConnectEvent.Reason.COMMAND);
				} else {
					sender.sendMessage("Usage by a player: /server <" + String.join("|", servers.keySet()) + ">");
				}
			}
		});
		getPluginsFolder().mkdirs();
		pluginManager.detectPlugins(getPluginsFolder());
		pluginManager.loadPlugins();
		pluginManager.enablePlugins();
	}

	/**
	 * Runs one console line: login, chat, logout or end with a player's name, or else a proxy command
	 * run by the console. Returns false once the proxy has stopped.
	 */
	public boolean console(String line) {
		String[] words = line.split(" ", 3);
		String verb = words.length > 1 ? words[0] : line;
		ProxiedPlayer player = words.length > 1 ? getPlayer(words[1]) : null;
		if ((verb.equals("chat") || verb.equals("logout")) && player == null) {
			print(words[1] + " is not online");
		} else if (verb.equals("login")) {
			ProxiedPlayer joining = player(words[1]);
			players.put(words[1].toLowerCase(Locale.ROOT), joining);
			pluginManager.callEvent(new PostLoginEvent(joining, servers.values().iterator().next(),
					(event, error) -> connect(joining, event.getTarget(), ServerConnectEvent.Reason.JOIN_PROXY)));
		} else if (verb.equals("chat")) {
			String text = words.length > 2 ? words[2] : "";
			ChatEvent event = pluginManager.callEvent(new ChatEvent(player, player.getServer(), text));
			if (!event.isCancelled() && !(event.isCommand() && pluginManager.dispatchCommand(player, text.substring(1)))) {
				print(player.getName() + " to " + playerServers.get(player).getName() + ": " + text);
			}
		} else if (verb.equals("logout")) {
			logout(player);
		} else if (verb.equals("end")) {
			stop();
			return false;
		} else if (!pluginManager.dispatchCommand(console, line)) {
			print("Command not found");
		}
		return true;
	}

	private void logout(ProxiedPlayer player) {
		pluginManager.callEvent(new PlayerDisconnectEvent(player));
		players.values().remove(player);
		playerServers.remove(player);
	}

	/** Calls ServerConnectEvent and, unless a listener cancels it, moves the player to its target. */
	private void connect(ProxiedPlayer player, ServerInfo target, ServerConnectEvent.Reason reason) {
		ServerConnectEvent event = pluginManager.callEvent(new ServerConnectEvent(player, target, reason, null));
		if (!event.isCancelled()) {
			playerServers.put(player, event.getTarget());
			print(player.getName() + " is now on " + event.getTarget().getName());
		}
	}

	private ProxiedPlayer player(String name) {
		Set<String> nodes = new HashSet<>();
		List<String> groups = new ArrayList<>(config.getStringList("groups." + name));
		groups.add("default");
		for (String group : groups) {
			nodes.addAll(config.getStringList("permissions." + group));
		}
		return sender(ProxiedPlayer.class, name, nodes);
	}

	/** A console or player whose messages are printed with its name; null nodes hold every permission. */
	private <T extends CommandSender> T sender(Class<T> type, String name, Set<String> nodes) {
		return stand(type, name, (self, method, args) -> {
			switch (method.getName()) {
			case "getName":
				return name;
			case "hasPermission":
				return nodes == null || nodes.contains(args[0]);
			case "sendMessage":
				print("[" + name + "] " + text(args[0]));
				return null;
			case "getServer":
				ServerInfo info = playerServers.get(self);
				return info == null ? null : stand(Server.class, name + " on " + info, (server, call, none) -> {
					return call.getName().equals("getInfo") ? info : unsupported(call.getName());
				});
			case "connect":
				connect((ProxiedPlayer) self, (ServerInfo) args[0], ServerConnectEvent.Reason.PLUGIN);
				return null;
			case "unsafe":
				return stand(Connection.Unsafe.class, name, (unsafe, call, packet) -> {
					if (call.getName().equals("sendPacket") && packet[0] instanceof Chat
							&& ((Chat) packet[0]).getPosition() == ChatMessageType.ACTION_BAR.ordinal()) {
						print("[" + name + "] (action bar) " + text(ComponentSerializer.deserialize(((Chat) packet[0]).getMessage())));
						return null;
					}
					return unsupported(call.getName());
				});
			default:
				return unsupported(method.getName());
			}
		});
	}

	/** An instance of an API interface that answers equals, hashCode and toString, and the rest through answers. */
	private static <T> T stand(Class<T> type, String name, InvocationHandler answers) {
		return type.cast(Proxy.newProxyInstance(BungeeCord.class.getClassLoader(), new Class<?>[] { type },
				(self, method, args) -> {
					switch (method.getName()) {
					case "equals":
						return self == args[0];
					case "hashCode":
						return System.identityHashCode(self);
					case "toString":
						return name;
					default:
						return answers.invoke(self, method, args);
					}
				}));
	}

	private static Object unsupported(String member) {
		throw new UnsupportedOperationException(member + " is not part of the stand-in proxy");
	}

	private static String text(Object message) {
		if (message instanceof BaseComponent) {
			message = ((BaseComponent) message).toLegacyText();
		} else if (message instanceof BaseComponent[]) {
			message = BaseComponent.toLegacyText((BaseComponent[]) message);
		}
		return (String) message;
	}

	private static void print(String line) {
		System.out.println(ChatColor.stripColor(line));
	}

	@Override
	public Logger getLogger() {
		return logger;
	}

	@Override
	public Collection<ProxiedPlayer> getPlayers() {
		return Collections.unmodifiableCollection(players.values());
	}

	@Override
	public ProxiedPlayer getPlayer(String name) {
		return players.get(name.toLowerCase(Locale.ROOT));
	}

	@Override
	public Map<String, ServerInfo> getServers() {
		return Collections.unmodifiableMap(servers);
	}

	@Override
	public ServerInfo getServerInfo(String name) {
		return servers.get(name);
	}

	@Override
	public PluginManager getPluginManager() {
		return pluginManager;
	}

	@Override
	public CommandSender getConsole() {
		return console;
	}

	@Override
	public File getPluginsFolder() {
		return new File(folder, "plugins");
	}

	@Override
	public TaskScheduler getScheduler() {
		return scheduler;
	}

	@Override
	public Collection<String> getDisabledCommands() {
		// Always empty in this stub, whereas the proxy returns the disabled_commands list from its
		// config.yml.
		return Collections.emptyList();
	}

	@Override
	public ProxyConfig getConfig() {
		return proxyConfig;
	}

	/** As the proxy does: every player leaves, then every plugin is disabled. */
	@Override
	public void stop() {
		for (ProxiedPlayer player : getPlayers()) {
			logout(player);
		}
		for (Plugin plugin : pluginManager.getPlugins()) {
			plugin.onDisable();
		}
	}

	@Override
	public void stop(String reason) {
		unsupported("stop(reason)");
	}

	@Override
	public String getName() {
		return (String) unsupported("getName");
	}

	@Override
	public String getVersion() {
		return (String) unsupported("getVersion");
	}

	@Override
	public String getTranslation(String name, Object... args) {
		return (String) unsupported("getTranslation");
	}

	@Override
	public ProxiedPlayer getPlayer(UUID uuid) {
		return (ProxiedPlayer) unsupported("getPlayer(uuid)");
	}

	@Override
	public ConfigurationAdapter getConfigurationAdapter() {
		return (ConfigurationAdapter) unsupported("getConfigurationAdapter");
	}

	@Override
	public void setConfigurationAdapter(ConfigurationAdapter adapter) {
		unsupported("setConfigurationAdapter");
	}

	@Override
	public ReconnectHandler getReconnectHandler() {
		return (ReconnectHandler) unsupported("getReconnectHandler");
	}

	@Override
	public void setReconnectHandler(ReconnectHandler handler) {
		unsupported("setReconnectHandler");
	}

	@Override
	public void registerChannel(String channel) {
		unsupported("registerChannel");
	}

	@Override
	public void unregisterChannel(String channel) {
		unsupported("unregisterChannel");
	}

	@Override
	public Collection<String> getChannels() {
		return (Collection<String>) unsupported("getChannels");
	}

	@Override
	public String getGameVersion() {
		return (String) unsupported("getGameVersion");
	}

	@Override
	public int getProtocolVersion() {
		return (Integer) unsupported("getProtocolVersion");
	}

	@Override
	public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
		return (ServerInfo) unsupported("constructServerInfo");
	}

	@Override
	public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) {
		return (ServerInfo) unsupported("constructServerInfo");
	}

	@Override
	public int getOnlineCount() {
		return (Integer) unsupported("getOnlineCount");
	}

	@Override
	public void broadcast(String message) {
		unsupported("broadcast");
	}

	@Override
	public void broadcast(BaseComponent... message) {
		unsupported("broadcast");
	}

	@Override
	public void broadcast(BaseComponent message) {
		unsupported("broadcast");
	}

	@Override
	public Collection<ProxiedPlayer> matchPlayer(String match) {
		return (Collection<ProxiedPlayer>) unsupported("matchPlayer");
	}

	@Override
	public Title createTitle() {
		return (Title) unsupported("createTitle");
	}

	@Override
	public ProxyServer.Unsafe unsafe() {
		return (ProxyServer.Unsafe) unsupported("unsafe");
	}
}

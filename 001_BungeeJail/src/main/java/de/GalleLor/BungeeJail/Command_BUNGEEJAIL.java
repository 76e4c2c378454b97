/*
 * Handles the /bungeejail proxy command and dispatches on the first argument to check, jail,
 * unjail, reload or about, printing the usage list for anything else. Each branch checks a
 * permission node first and answers with the configured no-permission text when the check fails.
 * Jail state is read and written through JailManager and JailedUser: a tracked user is reused,
 * otherwise a JailedUser is built from the saved config. Message templates from Main.getMessages()
 * have their {[<...>]} placeholders replaced and '&' colour codes translated, then are sent behind
 * the plugin prefix.
 */
package de.GalleLor.BungeeJail;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class Command_BUNGEEJAIL extends Command {

	/**
	 * The command is registered under the single name bungeejail, and permissions are checked
	 * inside execute rather than at registration.
	 */
	public Command_BUNGEEJAIL() {
		super("bungeejail");
	}

	@Override
	public void execute(CommandSender sender, String[] args) {
		// bungeejail.command.use gates every subcommand, including about and the usage list.
		if (!sender.hasPermission("bungeejail.command.use")) {
			String msg = Main.getMessages().NOPERMISSION;
			msg = ChatColor.translateAlternateColorCodes('&', msg);
			sender.sendMessage(Main.getMessages().PLUGINPREFIX + msg);
			return;
		}
		if (args.length == 0) {
			sender.sendMessage(Main.getMessages().PLUGINPREFIX + "§c/bungeejail unjail [<name>]");
			sender.sendMessage(Main.getMessages().PLUGINPREFIX + "§c/bungeejail jail [<name>] [<time(s,m,h,d)>] [<reason>]");
			sender.sendMessage(Main.getMessages().PLUGINPREFIX + "§c/bungeejail check [<name>]");
			sender.sendMessage(Main.getMessages().PLUGINPREFIX + "§c/bungeejail about");
			sender.sendMessage(Main.getMessages().PLUGINPREFIX + "§c/bungeejail reload");
			return;
		}
		if (args[0].equalsIgnoreCase("check")) {

			// The two checks are exclusive by argument count: a bare check needs check.self, and
			// check with a name needs check.others.
			if (args.length == 1 && !sender.hasPermission("bungeejail.command.check.self")) {
				String msg = Main.getMessages().NOPERMISSION;
				msg = ChatColor.translateAlternateColorCodes('&', msg);
				sender.sendMessage(Main.getMessages().PLUGINPREFIX + msg);
				return;
			}

			if (args.length > 1 && !sender.hasPermission("bungeejail.command.check.others")) {
				String msg = Main.getMessages().NOPERMISSION;
				msg = ChatColor.translateAlternateColorCodes('&', msg);
				sender.sendMessage(Main.getMessages().PLUGINPREFIX + msg);
				return;
			}

			// The name defaults to the sender's own name, and an online player's exact name
			// replaces the typed one, so "steve" becomes the spelling the proxy holds.
			String name = sender.getName();
			if (args.length > 1)
				name = args[1];
			if (BungeeCord.getInstance().getPlayer(name) != null)
				name = BungeeCord.getInstance().getPlayer(name).getName();
			JailedUser jailedUser;

			// A JailedUser registers itself in JailManager and loads its config entry when
			// constructed, and remove() unregisters it at once, so here it only reads the saved
			// state without joining the tracked list.
			if (Main.getJailManager().jailedUserExistByName(name)) {
				jailedUser = Main.getJailManager().getJailedUserByName(name);
			} else {
				jailedUser = new JailedUser(name);
				jailedUser.remove();
			}

			if (jailedUser.isJailed()) {
				// SpielerName, Zeit-In-Jail, Grund
				sender.sendMessage(Main.getMessages().PLUGINPREFIX + "§eSpieler §7" + name + "§e ist für §7" + jailedUser.getJailedTime() + "s§e im Jail. Grund: §7" + jailedUser.getJailReason());
			} else {
				String msg = Main.getMessages().CMDTARGETISNOTINJAIL;
				msg = msg.replace("{[<TARGET>]}", name);
				msg = ChatColor.translateAlternateColorCodes('&', msg);
				sender.sendMessage(Main.getMessages().PLUGINPREFIX + msg);
				return;
			}

		} else if (args[0].equalsIgnoreCase("jail") && args.length > 2) {
			// jail needs at least a name and a time, so with fewer arguments this branch is
			// skipped and the fallback usage list is shown.
			if (!sender.hasPermission("bungeejail.command.jail")) {
				String msg = Main.getMessages().NOPERMISSION;
				msg = ChatColor.translateAlternateColorCodes('&', msg);
				sender.sendMessage(Main.getMessages().PLUGINPREFIX + msg);
				return;
			}
			int seconds = 0;
			String reason = "";
			String time = args[2].toLowerCase();
			String name = args[1];

			// An online target that holds the exempt node can't be jailed by a player, though the
			// console still can. An offline target needs jail.offline instead.
			if (BungeeCord.getInstance().getPlayer(name) != null) {
				name = BungeeCord.getInstance().getPlayer(name).getName();
				if (BungeeCord.getInstance().getPlayer(name).hasPermission("bungeejail.command.jail.exempt") && sender instanceof ProxiedPlayer) {
					String msg = Main.getMessages().NOPERMISSION;
					msg = ChatColor.translateAlternateColorCodes('&', msg);
					sender.sendMessage(Main.getMessages().PLUGINPREFIX + msg);
					return;
				}
			} else {
				if (!sender.hasPermission("bungeejail.command.jail.offline")) {
					String msg = Main.getMessages().NOPERMISSION;
					msg = ChatColor.translateAlternateColorCodes('&', msg);
					sender.sendMessage(Main.getMessages().PLUGINPREFIX + msg);
					return;
				}
			}
			// The first unit letter found, checked in the order s, m, h, d, is stripped and the
			// rest parsed and scaled: "30m" gives 1800 and "2d" gives 172800. A time with none of
			// these letters leaves seconds at 0, and "-1s" gives -1, which is reported as forever.
			try {
				if (time.contains("s")) {
					time = time.replace("s", "");
					seconds = Integer.parseInt(time);
				} else if (time.contains("m")) {
					time = time.replace("m", "");
					seconds = Integer.parseInt(time) * 60;
				} else if (time.contains("h")) {
					time = time.replace("h", "");
					seconds = Integer.parseInt(time) * 60 * 60;
				} else if (time.contains("d")) {
					time = time.replace("d", "");
					seconds = Integer.parseInt(time) * 60 * 60 * 24;
				}
			} catch (NumberFormatException nfe) {
				// A non-numeric remainder such as "5x", or a bare "s" that leaves an empty string,
				// stops here before any state changes.
				sender.sendMessage(Main.getMessages().PLUGINPREFIX + "§cThere is an error in your time.");
				return;
			}

			// With exactly three arguments the configured default reason is used, otherwise
			// Main.arrayToString builds it from index 3 on. Colour codes are translated before the
			// reason is stored.
			if (args.length == 3) {
				reason = Main.getMessages().DEFAULTJAILREASON;
			} else {
				reason = Main.arrayToString(3, args);
			}
			reason = ChatColor.translateAlternateColorCodes('&', reason);
			JailedUser jailedUser;
			if (Main.getJailManager().jailedUserExistByName(name)) {
				jailedUser = Main.getJailManager().getJailedUserByName(name);
			} else {
				jailedUser = new JailedUser(name);
				jailedUser.remove();
			}
			// jailUser sets the state, moves an online target to the jail server and writes reason
			// and time to the config.
			jailedUser.jailUser(reason, seconds);
			String msg = Main.getMessages().CMDTARGETJAILED;
			if (seconds < 0) {
				msg = msg.replace("{[<TIME>]}", "forever");
			} else {
				msg = msg.replace("{[<TIME>]}", seconds + "s");
			}
			msg = msg.replace("{[<REASON>]}", reason);
			msg = msg.replace("{[<TARGET>]}", name);
			msg = ChatColor.translateAlternateColorCodes('&', msg);
			sender.sendMessage(Main.getMessages().PLUGINPREFIX + msg);

			String broadcast = Main.getMessages().CMDTARGETJAILEDBROADCAST;
			if (seconds < 0) {
				broadcast = broadcast.replace("{[<TIME>]}", "forever");
			} else {
				broadcast = broadcast.replace("{[<TIME>]}", seconds + "s");
			}
			broadcast = broadcast.replace("{[<REASON>]}", reason);
			broadcast = broadcast.replace("{[<TARGET>]}", name);
			broadcast = ChatColor.translateAlternateColorCodes('&', broadcast);
			// The console gets the broadcast without the prefix. Notify holders get it with the
			// prefix, except the sender and the target, whose names are compared ignoring case.
			BungeeCord.getInstance().getConsole().sendMessage(broadcast);
			for (ProxiedPlayer pp : BungeeCord.getInstance().getPlayers()) {
				if (pp.hasPermission("bungeejail.command.jail.notify") && !sender.getName().equalsIgnoreCase(pp.getName()) && !pp.getName().equalsIgnoreCase(name)) {
					pp.sendMessage(Main.getMessages().PLUGINPREFIX + broadcast);
				}
			}
			return;
		} else if (args[0].equalsIgnoreCase("reload")) {
			// reload needs only its own node beyond command.use, and the success text is sent
			// right after Main's reloadConfig returns.
			if (!sender.hasPermission("bungeejail.command.reload")) {
				String msg = Main.getMessages().NOPERMISSION;
				msg = ChatColor.translateAlternateColorCodes('&', msg);
				sender.sendMessage(Main.getMessages().PLUGINPREFIX + msg);
				return;
			}
			Main.getInstance().reloadConfig();
			sender.sendMessage(Main.getMessages().PLUGINPREFIX + "§cPlugin was successfuly Reloadet");
			
		} else if (args[0].equalsIgnoreCase("unjail") && args.length > 1) {
			// unjail without a name skips this branch and falls through to the usage list.
			if (!sender.hasPermission("bungeejail.command.unjail")) {
				String msg = Main.getMessages().NOPERMISSION;
				msg = ChatColor.translateAlternateColorCodes('&', msg);
				sender.sendMessage(Main.getMessages().PLUGINPREFIX + msg);
				return;
			}
			String name = args[1];
			// An offline target needs unjail.offline, while an online one needs only the base
			// unjail node.
			if (BungeeCord.getInstance().getPlayer(name) != null) {
				name = BungeeCord.getInstance().getPlayer(name).getName();
			} else {
				if (!sender.hasPermission("bungeejail.command.unjail.offline")) {
					String msg = Main.getMessages().NOPERMISSION;
					msg = ChatColor.translateAlternateColorCodes('&', msg);
					sender.sendMessage(Main.getMessages().PLUGINPREFIX + msg);
					return;
				}
			}

			JailedUser jailedUser;
			if (Main.getJailManager().jailedUserExistByName(name)) {
				jailedUser = Main.getJailManager().getJailedUserByName(name);
			} else {
				jailedUser = new JailedUser(name);
				jailedUser.remove();
			}
			// A name with no saved entry loads as not jailed, so it is reported here and nothing
			// else changes.
			if (!jailedUser.isJailed()) {
				String msg = Main.getMessages().CMDTARGETISNOTINJAIL;
				msg = msg.replace("{[<TARGET>]}", name);
				msg = ChatColor.translateAlternateColorCodes('&', msg);
				sender.sendMessage(Main.getMessages().PLUGINPREFIX + msg);
				return;
			}
			// unJail deletes the config entry and sends an online target to the hub.
			jailedUser.unJail();

			String msg = Main.getMessages().CMDTARGETUNJAILED;
			msg = msg.replace("{[<TARGET>]}", name);
			msg = ChatColor.translateAlternateColorCodes('&', msg);
			sender.sendMessage(Main.getMessages().PLUGINPREFIX + msg);
			return;
		} else if (args[0].equalsIgnoreCase("about")) {
			// Name, version and author come from the plugin description.
			sender.sendMessage(Main.getMessages().PLUGINPREFIX + "§e" + Main.getInstance().getDescription().getName() + " Version: §7" + Main.getInstance().getDescription().getVersion());
			sender.sendMessage(Main.getMessages().PLUGINPREFIX + "§eby: §7" + Main.getInstance().getDescription().getAuthor());
			sender.sendMessage(Main.getMessages().PLUGINPREFIX + "§eWebside: §7http://plugins.example");
			sender.sendMessage(Main.getMessages().PLUGINPREFIX + "§eContact: §7mail@plugins.example");
		} else {
			// This is reached for unknown subcommands and for jail or unjail with too few
			// arguments.
			sender.sendMessage(Main.getMessages().PLUGINPREFIX + "§c/bungeejail unjail [<name>]");
			sender.sendMessage(Main.getMessages().PLUGINPREFIX + "§c/bungeejail jail [<name>] [<time(s,m,h,d)>] [<reason>]");
			sender.sendMessage(Main.getMessages().PLUGINPREFIX + "§c/bungeejail check [<name>]");
			sender.sendMessage(Main.getMessages().PLUGINPREFIX + "§c/bungeejail about");
			sender.sendMessage(Main.getMessages().PLUGINPREFIX + "§c/bungeejail reload");
		}
	}
}

/*
 * Runs the /bungeejail command and its subcommands for the proxy. execute checks the base
 * permission and routes on the first argument: check, jail and unjail go to their own methods, and
 * reload and about are handled inline. Any other input prints the usage lines. Each subcommand
 * first resolves the target name to an online player's exact spelling. It then fetches the
 * matching record from Main.getJailManager(), or builds a new JailedUser and calls its remove().
 * Replies use templates from Main.getMessages(), with the {[<...>]} placeholders filled in and '&'
 * codes translated before sending.
 */
package de.GalleLor.BungeeJail;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

/**
 * Handles /bungeejail and its subcommands. The jail, unjail and checkjail alias commands forward
 * here with the subcommand name put in front.
 */
public class Command_BUNGEEJAIL extends Command {

	/**
	 * No permission is passed to the superclass, so the proxy runs execute for every sender, and
	 * every permission check happens in execute and the subcommands.
	 */
	public Command_BUNGEEJAIL() {
		super("bungeejail");
	}

	@Override
	public void execute(CommandSender sender, String[] args) {
		String msg;
		// The base permission gates every subcommand, including about and check. Subcommands then
		// test their own permission as well.
		if(sender.hasPermission("bungeejail.command.use")) {
			// With no arguments the usage lines are printed and nothing else happens.
			if (args.length == 0) {
				sender.sendMessage(Main.getMessages().PLUGINPREFIX + "\u00a7c/bungeejail unjail [<name>]");
				sender.sendMessage(Main.getMessages().PLUGINPREFIX + "\u00a7c/bungeejail jail [<name>] [<time(s,m,h,d)>] [<reason>]");
				sender.sendMessage(Main.getMessages().PLUGINPREFIX + "\u00a7c/bungeejail check [<name>]");
				sender.sendMessage(Main.getMessages().PLUGINPREFIX + "\u00a7c/bungeejail about");
				sender.sendMessage(Main.getMessages().PLUGINPREFIX + "\u00a7c/bungeejail reload");
				return;
			} else {
				// The length checks set each subcommand's precondition: jail needs a name and a
				// time (three arguments), unjail needs a name (two), and check accepts one or two.
				// For example, "jail Steve" alone fails its test and falls through to the usage
				// lines.
				if (args[0].equalsIgnoreCase("check")) {
					subCommandCheck(sender, args);
				} else if (args[0].equalsIgnoreCase("jail") && args.length > 2) {
					subCommandJail(sender, args);
				} else if (args[0].equalsIgnoreCase("reload")) {
					// reload needs its own permission in addition to the base one.
					if (sender.hasPermission("bungeejail.command.reload")) {
						Main.getInstance().reloadConfig();
						sender.sendMessage(Main.getMessages().PLUGINPREFIX + "\u00a7cPlugin was successfuly Reloadet");
					} else {
						msg = Main.getMessages().NOPERMISSION;
						msg = ChatColor.translateAlternateColorCodes('&', msg);
						sender.sendMessage(Main.getMessages().PLUGINPREFIX + msg);
					}
					return;
				} else if (args[0].equalsIgnoreCase("unjail") && args.length > 1) {
					subCommandUnJail(sender, args);
				} else if (args[0].equalsIgnoreCase("about")) {
					// Name, version and author come from the plugin description loaded by the
					// proxy.
					sender.sendMessage(Main.getMessages().PLUGINPREFIX + "\u00a7e" + Main.getInstance().getDescription().getName() + " Version: \u00a77"
							+ Main.getInstance().getDescription().getVersion());
					sender.sendMessage(Main.getMessages().PLUGINPREFIX + "\u00a7eby: \u00a77" + Main.getInstance().getDescription().getAuthor());
					sender.sendMessage(Main.getMessages().PLUGINPREFIX + "\u00a7eWebside: \u00a77http://plugins.example");
					sender.sendMessage(Main.getMessages().PLUGINPREFIX + "\u00a7eContact: \u00a77contact@plugins.example");
					return;
				} else {
					// Unknown subcommands, and jail or unjail called with too few arguments, end
					// up here.
					sender.sendMessage(Main.getMessages().PLUGINPREFIX + "\u00a7c/bungeejail unjail [<name>]");
					sender.sendMessage(Main.getMessages().PLUGINPREFIX + "\u00a7c/bungeejail jail [<name>] [<time(s,m,h,d)>] [<reason>]");
					sender.sendMessage(Main.getMessages().PLUGINPREFIX + "\u00a7c/bungeejail check [<name>]");
					sender.sendMessage(Main.getMessages().PLUGINPREFIX + "\u00a7c/bungeejail about");
					sender.sendMessage(Main.getMessages().PLUGINPREFIX + "\u00a7c/bungeejail reload");
				}
			}
		} else {
			msg = Main.getMessages().NOPERMISSION;
			msg = ChatColor.translateAlternateColorCodes('&', msg);
			sender.sendMessage(Main.getMessages().PLUGINPREFIX + msg);
		}
	}

	/**
	 * Expects args[1] to be the name and args[2] the time, which the length check in execute
	 * guarantees. Called with fewer arguments, it would throw ArrayIndexOutOfBoundsException.
	 */
	@SuppressWarnings("deprecation")
	public void subCommandJail(CommandSender sender, String[] args) {
		String msg;
		if(sender.hasPermission("bungeejail.command.jail")) {
			JailedUser jailedUser;
			String name, time, broadcast, reason = "";
			int seconds = 0;
			// Lowercasing lets "90M" parse the same as "90m".
			time = args[2].toLowerCase();
			name = args[1];

			// An online name is replaced by the player's exact spelling, so records and messages
			// use it. Only player senders are stopped by the exempt permission; the console can
			// still jail exempt players.
			if(BungeeCord.getInstance().getPlayer(name) != null) {
				// After the name is replaced by the exact spelling, the lookup on the next line
				// still finds the same online player.
				name = BungeeCord.getInstance().getPlayer(name).getName();
				if(BungeeCord.getInstance().getPlayer(name).hasPermission("bungeejail.command.jail.exempt")) {
					if(sender instanceof ProxiedPlayer) {
						msg = Main.getMessages().NOPERMISSION;
						msg = ChatColor.translateAlternateColorCodes('&', msg);
						sender.sendMessage(Main.getMessages().PLUGINPREFIX + msg);
						return;
					}
				}
			} else if(!sender.hasPermission("bungeejail.command.jail.offline")) {
				msg = Main.getMessages().NOPERMISSION;
				msg = ChatColor.translateAlternateColorCodes('&', msg);
				sender.sendMessage(Main.getMessages().PLUGINPREFIX + msg);
				return;
			}

			// Berechnung der Sekunden aus dem Args[2]
			try {
				// Only the first unit letter found, tested in the order s, m, h, d, applies. For
				// example, "90m" gives 5400 and "2d" gives 172800. A value with none of these
				// letters leaves seconds at 0.
				if (time.contains("s")) {
					// replace strips every "s", and the other unit letters stay in the string. For
					// example, "5ms" matches "s" first, leaves "5m", fails to parse and reaches
					// the error message below.
					time = time.replace("s", "");
					seconds = Integer.parseInt(time);
				} else if (time.contains("m")) {
					time = time.replace("m", "");
					seconds = Integer.parseInt(time) * 60;
				} else if (time.contains("h")) {
					time = time.replace("h", "");
					seconds = Integer.parseInt(time) * 3600;
				} else if (time.contains("d")) {
					time = time.replace("d", "");
					seconds = Integer.parseInt(time) * 86400;
				}
			} catch (NumberFormatException nfe) {
				sender.sendMessage(Main.getMessages().PLUGINPREFIX + "\u00a7cThere is an error in your time.");
				return;
			}
			// Grund zusammensetzen
			if (args.length == 3) {
				// With exactly a name and a time, the configured default reason is used.
				reason = Main.getMessages().DEFAULTJAILREASON;
			} else {
				// The reason is built from the fourth argument onward.
				reason = Main.arrayToString(3, args);
			}
			// '&' color codes are translated before the reason goes to jailUser and into the
			// messages.
			reason = ChatColor.translateAlternateColorCodes('&', reason);
			
			// An existing record is looked up ignoring case and reused. Otherwise a new JailedUser
			// is built for the name and its remove() is called before jailUser runs.
			if(Main.getJailManager().jailedUserExistByName(name)) {
				jailedUser = Main.getJailManager().getJailedUserByName(name);
			} else {
				jailedUser = new JailedUser(name);
				jailedUser.remove();
			}
			// seconds may be 0 (no unit letter given) or negative, and is passed on unchanged.
			jailedUser.jailUser(reason, seconds);

			msg = Main.getMessages().CMDTARGETJAILED;
			// A negative duration is shown as "forever". Otherwise it shows as raw seconds, e.g.
			// "5400s".
			if(seconds < 0) {
				msg = msg.replace("{[<TIME>]}", "forever");
			} else {
				msg = msg.replace("{[<TIME>]}", seconds+"s");
			}
			msg = msg.replace("{[<REASON>]}", reason);
			msg = msg.replace("{[<TARGET>]}", name);
			// Codes are translated after the substitution, so '&' codes in the template and in the
			// name are converted too. The reason was already translated.
			msg = ChatColor.translateAlternateColorCodes('&', msg);
			sender.sendMessage(Main.getMessages().PLUGINPREFIX + msg);

			// The broadcast is built the same way as the sender's message but from its own
			// template.
			broadcast = Main.getMessages().CMDTARGETJAILEDBROADCAST;
			if(seconds < 0) {
				broadcast = broadcast.replace("{[<TIME>]}", "forever");
			} else {
				broadcast = broadcast.replace("{[<TIME>]}", seconds+"s");
			}
			broadcast = broadcast.replace("{[<REASON>]}", reason);
			broadcast = broadcast.replace("{[<TARGET>]}", name);
			broadcast = ChatColor.translateAlternateColorCodes('&', broadcast);
			// The console always gets the broadcast. Of the online players, only holders of the
			// notify permission get it, and never the sender, who was already told above, or the
			// target. Names are compared ignoring case.
			BungeeCord.getInstance().getConsole().sendMessage(broadcast);
			for(ProxiedPlayer pp:BungeeCord.getInstance().getPlayers()) {
				if(pp.hasPermission("bungeejail.command.jail.notify") && 
						(!sender.getName().equalsIgnoreCase(pp.getName())) && (!pp.getName().equalsIgnoreCase(name))) {
					pp.sendMessage(Main.getMessages().PLUGINPREFIX + broadcast);
				}
			}
			// The whole jail flow ends here. The console and notify holders have been told, and
			// the sender got the confirmation.
			return;
		} else {
			msg = Main.getMessages().NOPERMISSION;
			msg = ChatColor.translateAlternateColorCodes('&', msg);
			sender.sendMessage(Main.getMessages().PLUGINPREFIX + msg);
		}
	}

	@SuppressWarnings("deprecation")
	public void subCommandUnJail(CommandSender sender, String[] args) {
		String msg;
		if(sender.hasPermission("bungeejail.command.unjail")) {
			String name;
			JailedUser jailedUser;
			name = args[1];

			// An online name is replaced by the player's exact spelling, as in subCommandJail.
			if(BungeeCord.getInstance().getPlayer(name) != null) {
				name = BungeeCord.getInstance().getPlayer(name).getName();
			} else if(!sender.hasPermission("bungeejail.command.unjail.offline")) {
				msg = Main.getMessages().NOPERMISSION;
				msg = ChatColor.translateAlternateColorCodes('&', msg);
				sender.sendMessage(Main.getMessages().PLUGINPREFIX + msg);
				return;
			}

			if(Main.getJailManager().jailedUserExistByName(name)) {
				jailedUser = Main.getJailManager().getJailedUserByName(name);
			} else {
				jailedUser = new JailedUser(name);
				jailedUser.remove();
			}
			// unJail runs only when the record reports jailed. Otherwise the sender is told the
			// target is not in jail and nothing changes.
			if(jailedUser.isJailed()) {
				jailedUser.unJail();

				msg = Main.getMessages().CMDTARGETUNJAILED;
				msg = msg.replace("{[<TARGET>]}", name);
				msg = ChatColor.translateAlternateColorCodes('&', msg);
				sender.sendMessage(Main.getMessages().PLUGINPREFIX + msg);
			} else {
				msg = Main.getMessages().CMDTARGETISNOTINJAIL;
				msg = msg.replace("{[<TARGET>]}", name);
				msg = ChatColor.translateAlternateColorCodes('&', msg);
				sender.sendMessage(Main.getMessages().PLUGINPREFIX + msg);
			}
		} else {
			msg = Main.getMessages().NOPERMISSION;
			msg = ChatColor.translateAlternateColorCodes('&', msg);
			sender.sendMessage(Main.getMessages().PLUGINPREFIX + msg);
		}
	}

	@SuppressWarnings("deprecation")
	public void subCommandCheck(CommandSender sender, String[] args) {
		String msg;
		if(args.length==1 && !sender.hasPermission("bungeejail.command.check.self")) {
			msg = Main.getMessages().NOPERMISSION;
			msg = ChatColor.translateAlternateColorCodes('&', msg);
			sender.sendMessage(Main.getMessages().PLUGINPREFIX + msg);
			return;
		} else if(args.length>1 && !sender.hasPermission("bungeejail.command.check.others")) {
			msg = Main.getMessages().NOPERMISSION;
			msg = ChatColor.translateAlternateColorCodes('&', msg);
			sender.sendMessage(Main.getMessages().PLUGINPREFIX + msg);
			return;
		} else {
			JailedUser jailedUser;
			// The sender's own name is the default target when no name is given.
			String name = sender.getName();
			if(args.length > 1) {
				name = args[1];
			}
			// Unlike jail and unjail, check needs no offline permission. A name that is not online
			// is looked up exactly as typed.
			if(BungeeCord.getInstance().getPlayer(name) != null) {
				name = BungeeCord.getInstance().getPlayer(name).getName();
			}

			// The record is fetched or built the same way as in the other subcommands, so an
			// unknown name still yields an object whose isJailed answer picks the message.
			if(Main.getJailManager().jailedUserExistByName(name)) {
				jailedUser = Main.getJailManager().getJailedUserByName(name);
			} else {
				jailedUser = new JailedUser(name);
				jailedUser.remove();
			}
			if(jailedUser.isJailed()) {
				msg = Main.getMessages().CMDCHECKTARGETJAILED;
				msg = msg.replace("{[<TARGET>]}", name);
				// The jailed time is shown with an "s" suffix.
				msg = msg.replace("{[<TIME>]}", jailedUser.getJailedTime()+"s");
				// The stored reason was already color-translated when the player was jailed. The
				// translation below affects only the rest of the template.
				msg = msg.replace("{[<REASON>]}", jailedUser.getJailReason());
				msg = ChatColor.translateAlternateColorCodes('&', msg);
				sender.sendMessage(Main.getMessages().PLUGINPREFIX + msg);
			} else {
				msg = Main.getMessages().CMDTARGETISNOTINJAIL;
				msg = msg.replace("{[<TARGET>]}", name);
				msg = ChatColor.translateAlternateColorCodes('&', msg);
				sender.sendMessage(Main.getMessages().PLUGINPREFIX + msg);
			}
		}
	}
}

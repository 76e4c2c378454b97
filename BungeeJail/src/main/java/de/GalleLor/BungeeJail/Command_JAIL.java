/*
 * Turns the jail alias into a call to the main jail command by putting "jail" in front of the
 * arguments.
 */
package de.GalleLor.BungeeJail;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.plugin.Command;

public class Command_JAIL extends Command {

	public Command_JAIL(String alias) {
		super(alias);
	}

	@Override
	public void execute(CommandSender sender, String[] args) {
		String[] argsPlus;
		if(args != null) {
			argsPlus = new String[args.length+1];
			argsPlus[0] = "jail";
			int i=0;
			for(String arg:args) {
				argsPlus[i+1]=arg;
				i++;
			}
			args = argsPlus;
		}
		// For example, ["Steve","10"] becomes ["jail","Steve","10"]; a null array is passed on
		// unchanged.
		Main.getInstance().getCommandBungeeJail().execute(sender, args);
	}
}

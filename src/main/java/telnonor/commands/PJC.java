/*
 * Serves the pjc command: it checks the argument shape and the pjc.<subcommand> permission, then
 * passes add, list or lookup to its MySQLManager, which answers the sender.
 */
package telnonor.commands;

import java.sql.SQLException;
import java.util.Arrays;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

import telnonor.MySQLManager;

public class PJC implements CommandExecutor {
	
	public MySQLManager mysql = new MySQLManager(this);
	
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		// add needs a player and at least one command word, list just a player, lookup a player
		// and one more value; returning false lets the server show the usage.
		if (args.length < 2 || !(args[0].equals("add") && args.length > 2 || args[0].equals("list") && args.length == 2 || args[0].equals("lookup") && args.length == 3)) {
			return false;
		}
		if (!sender.hasPermission("pjc." + args[0])) {
			sender.sendMessage(ChatColor.RED + "[PJC] You don't have permission to do that!");
			return true;
		}
		try {
			if (args[0].equals("add")) {
				// For 'add Steve say hi' this queues 'say hi' for Steve.
				String command = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
				mysql.addcommand(args[1], command);
				sender.sendMessage(ChatColor.RED + "[PJC] Queued '" + ChatColor.GREEN + command + ChatColor.RED + "' for " + args[1] + "!");
			} else if (args[0].equals("list")) {
				mysql.getactiverecords(sender, args[1]);
			} else {
				mysql.getrecords(args[1], args[2], sender);
			}
		} catch (ClassNotFoundException | SQLException e) {
			// Database errors go to the sender and the method still returns true, so no usage
			// message follows.
			sender.sendMessage(ChatColor.RED + "[PJC] The database failed: " + e.getMessage());
		}
		return true;
	}
}

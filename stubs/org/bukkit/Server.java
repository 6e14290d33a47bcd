/* Stand-in for the Minecraft server, which is not rebuilt: a console that loads the plug-in of plugin.yml,
 * lets players join ("join NAME", "join NAME op") and dispatches every other line as a console command until "stop". */
package org.bukkit;

import java.io.File;
import java.util.Arrays;
import java.util.Scanner;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class Server {
	private final CommandSender console = new CommandSender("CONSOLE", true);
	private final PluginManager pluginManager = new PluginManager();
	private JavaPlugin plugin;

	public static void main(String[] args) throws Exception {
		Server server = Bukkit.server = new Server();
		new File("plugins").mkdir();
		String main = new PluginDescriptionFile(Server.class.getResourceAsStream("/plugin.yml")).getMain();
		JavaPlugin plugin = server.plugin = (JavaPlugin) Class.forName(main).getDeclaredConstructor().newInstance();
		plugin.setEnabled(true);
		Scanner in = new Scanner(System.in);
		while (plugin.isEnabled() && in.hasNextLine()) {
			String line = in.nextLine();
			if (line.equals("stop")) {
				break;
			}
			try {
				if (line.startsWith("join ")) {
					String[] words = line.split(" ");
					server.pluginManager.callEvent(new PlayerJoinEvent(new Player(words[1], line.endsWith(" op"))));
				} else {
					server.dispatchCommand(server.console, line);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		server.pluginManager.disablePlugin(plugin);
	}

	public CommandSender getConsoleSender() {
		return console;
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public boolean dispatchCommand(CommandSender sender, String commandLine) {
		String[] words = commandLine.split(" ");
		Command command = plugin.getCommand(words[0]);
		if (command == null) {
			// Commands the plug-in doesn't declare are only printed, not run, unlike a Bukkit
			// server, which executes its own commands such as say.
			System.out.println("[Server] " + sender.getName() + " ran: /" + commandLine);
			return false;
		}
		return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
	}
}

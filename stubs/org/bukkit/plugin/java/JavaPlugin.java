/* Stand-in for Bukkit's base class of a plug-in: its plugin.yml, data folder plugins/<name>, config.yml, commands and logger. */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin {
	private final PluginDescriptionFile description = new PluginDescriptionFile(getResource("plugin.yml"));
	private final Map<String, Command> commands = new HashMap<>();
	private final Logger logger = Logger.getAnonymousLogger();
	private FileConfiguration config;
	private boolean enabled;

	/**
	 * Any code can construct a plug-in here, as the tests do; Bukkit's constructor throws
	 * IllegalStateException unless Bukkit's own plug-in class loader loaded the class.
	 */
	public JavaPlugin() {
		logger.setUseParentHandlers(false);
		logger.addHandler(new Handler() {
			public void publish(LogRecord record) {
				System.out.println("[" + record.getLevel() + "] [" + description.getName() + "] " + record.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		});
	}

	public abstract void onEnable();

	public abstract void onDisable();

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		if (this.enabled == enabled) {
			return;
		}
		this.enabled = enabled;
		if (enabled) {
			onEnable();
		} else {
			onDisable();
		}
	}

	public File getDataFolder() {
		return new File("plugins", description.getName());
	}

	public Server getServer() {
		return Bukkit.getServer();
	}

	public InputStream getResource(String name) {
		return getClass().getResourceAsStream("/" + name);
	}

	public Logger getLogger() {
		return logger;
	}

	public Command getCommand(String name) {
		Map<String, String> declared = description.getCommands().get(name);
		return declared == null ? null : commands.computeIfAbsent(name, key -> new Command(declared.get("usage")));
	}

	public FileConfiguration getConfig() {
		if (config == null) {
			config = new FileConfiguration(new File(getDataFolder(), "config.yml"));
		}
		return config;
	}

	public void saveConfig() {
		getConfig().save();
	}

	public PluginDescriptionFile getDescription() {
		return description;
	}
}

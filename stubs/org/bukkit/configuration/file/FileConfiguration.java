/* Stand-in for Bukkit's configuration file: top-level keys kept as plain YAML through snakeyaml. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
	private final File file;
	private final Map<String, Object> values = new LinkedHashMap<>();

	public FileConfiguration(File file) {
		this.file = file;
		if (file.exists()) {
			try (Reader in = new FileReader(file)) {
				values.putAll(new Yaml().load(in));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	/* No defaults are loaded here, so there are none to copy. */
	public FileConfiguration options() {
		return this;
	}

	/**
	 * Ignores its argument and copies nothing; in Bukkit, true makes the defaults from the
	 * plug-in's bundled config.yml part of the saved file.
	 */
	public FileConfiguration copyDefaults(boolean copyDefaults) {
		return this;
	}

	public boolean contains(String path) {
		return values.containsKey(path);
	}

	public void set(String path, Object value) {
		values.put(path, value);
	}

	public String getString(String path) {
		Object value = values.get(path);
		return value == null ? null : value.toString();
	}

	public boolean getBoolean(String path) {
		return Boolean.TRUE.equals(values.get(path));
	}

	public void save() {
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		try (Writer out = new FileWriter(file)) {
			new Yaml(options).dump(values, out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}

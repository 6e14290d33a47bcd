/* Stand-in for Bukkit's gateway to the running server: no registry serves the Bukkit API. */
package org.bukkit;

public class Bukkit {
	static Server server;

	public static Server getServer() {
		return server;
	}
}

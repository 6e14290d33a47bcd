/* Stand-in for a Bukkit permission, with Bukkit's default: operators and the console hold it, others don't. */
package org.bukkit.permissions;

public class Permission {
	public Permission(String name) {
	}
}

/* Stand-in for the code.husky MySQL helper, which no registry serves: one JDBC connection through MySQL Connector/J. */
package code.husky.mysql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.bukkit.plugin.java.JavaPlugin;

public class MySQL {
	private final String url, user, password;
	private Connection connection;

	public MySQL(JavaPlugin plugin, String hostname, String port, String database, String user, String password) {
		url = "jdbc:mysql://" + hostname + ":" + port + "/" + database;
		this.user = user;
		this.password = password;
	}

	public Connection openConnection() throws SQLException {
		return connection = DriverManager.getConnection(url, user, password);
	}

	public boolean checkConnection() throws SQLException {
		return connection != null && !connection.isClosed();
	}

	public Connection getConnection() {
		return connection;
	}

	public void closeConnection() throws SQLException {
		if (connection != null) {
			connection.close();
		}
	}
}

/*
 * Each test starts from a dropped pjc_test table and a config with update checks off, drives a
 * whole server run through console(), and asserts on the captured console text and on rows read
 * back over JDBC. console() turns its lines into standard input and captures standard output, so
 * the server reads them in order and ends when input runs out. Each console() call builds a new
 * server and plug-in instance, while rows in pjc_test carry over between calls within a test.
 */
package telnonor;

import static org.junit.Assert.*;

import java.io.*;
import java.nio.file.Files;
import java.sql.*;
import java.text.SimpleDateFormat;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.junit.*;

import com.sun.net.httpserver.HttpServer;

import telnonor.commands.PJC;
import updates.UpdateServer;

/* Runs PJC in the stand-in server's console against the MariaDB database pjc that .ci/run sets up. */
public class TelnonorTest {
	static final File CONFIG = new File("plugins/PJC/config.yml");

	/**
	 * Server.main returns once input ends or the plug-in disables itself, and it disables the
	 * plug-in on the way out, so shutdown output is part of the result.
	 */
	static String console(String... lines) throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setIn(new ByteArrayInputStream(String.join("\n", lines).getBytes()));
		System.setOut(new PrintStream(out, true));
		try {
			Server.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		return out.toString();
	}

	static ResultSet sql(String query) throws SQLException {
		Statement statement = DriverManager.getConnection("jdbc:mysql://localhost/pjc", "pjc", "pjc").createStatement();
		// execute is true only for statements that yield rows, so DROP, CREATE and INSERT give
		// null and SELECT gives its rows.
		return statement.execute(query) ? statement.getResultSet() : null;
	}

	static void config(String checkUpdates) throws IOException {
		CONFIG.getParentFile().mkdirs();
		// DB-HOST and DB-PORT are left out so the plug-in must fill them in; the argument is
		// appended raw, which lets a caller add lines, as databaseFailuresAreReported does with
		// DB-PORT: 1.
		Files.write(CONFIG.toPath(), ("DB-USER: pjc\nDB-PASS: pjc\nDB-NAME: pjc\nDB-TABLE: pjc_test\nCHECK-UPDATES: " + checkUpdates).getBytes());
	}

	@Before
	public void setUp() throws Exception {
		sql("DROP TABLE IF EXISTS pjc_test");
		config("false");
	}

	@Test
	public void firstStartWritesTheConfigAndStaysDisabled() throws Exception {
		CONFIG.delete();
		// The folder delete works only once it is empty, which the file delete before it ensures.
		CONFIG.getParentFile().delete();
		// If the plug-in disables itself while starting, the server loop never reads the pjc line.
		assertFalse(console("pjc list Steve").contains("PLUGIN ENABLED"));
		assertTrue(new String(Files.readAllBytes(CONFIG.toPath())).contains("DB-TABLE: PJC"));
	}

	@Test
	public void startFillsMissingKeysConnectsAndCreatesTheTable() throws Exception {
		// With no lines, input is empty at once, so this is just a start and a stop.
		assertTrue(console().contains("Connected to the DATABASE!"));
		assertTrue(new String(Files.readAllBytes(CONFIG.toPath())).contains("DB-PORT: 3306"));
		// The SELECT works only if the table and that column exist; next() being false shows the
		// table is empty.
		assertFalse(sql("SELECT `completed-time` FROM pjc_test").next());
	}

	@Test
	public void listShowsOnlyThatPlayersQueuedCommands() throws Exception {
		String out = console("pjc add Steve say hi", "pjc add Alex say bye", "pjc list Steve");
		// The trailing "!" marks the list format; lookup instead prints "ON '<date>'" after the
		// command.
		assertTrue(out.contains("[CONSOLE] [PJC] Command: 'say hi'!"));
		assertFalse(out.contains("Command: 'say bye'"));
		assertTrue(sql("SELECT * FROM pjc_test WHERE username = 'Alex' AND completed = '0'").next());
	}

	@Test
	public void joinRunsEachQueuedCommandOnceAndLookupShowsIt() throws Exception {
		console("pjc add Steve say hi");
		// A row completed two days back, which the lookup with 1 must leave out.
		sql("INSERT INTO pjc_test (username, command, completed, `completed-time`) VALUES ('Steve', 'say old', '1', NOW() - INTERVAL 2 DAY)");
		String out = console("join Steve", "join Steve", "pjc lookup Steve 1", "pjc list Steve");
		// split yields one more piece than there are matches, so 2 means 'say hi' ran exactly once
		// across two joins.
		assertEquals(2, out.split("CONSOLE ran: /say hi").length);
		assertTrue(out.contains("Command: 'say hi' ON '" + new SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date())));
		// After the join, list must show nothing, since 'say hi' is now completed.
		assertFalse(out.contains("Command: 'say hi'!") || out.contains("say old"));
	}

	@Test
	public void joinFindsThePlayerByNameNotNickname() throws Exception {
		console("pjc add Steve say hi");
		Telnonor.plugin = new Telnonor();
		Telnonor.plugin.mysql.setupDB();
		// The display name differs from the account name, and Steve's row must still be completed.
		Telnonor.plugin.onPlayerJoin(new PlayerJoinEvent(new Player("Steve", false) {
			public String getDisplayName() {
				return "[Admin] Stevie";
			}
		}));
		assertFalse(sql("SELECT * FROM pjc_test WHERE completed = '0'").next());
	}

	@Test
	public void commandsAndStopCloseTheirConnections() throws Exception {
		String count = "SELECT COUNT(*) FROM information_schema.PROCESSLIST";
		ResultSet before = sql(count);
		console("pjc add Steve say hi", "pjc list Steve", "pjc lookup Steve 1");
		ResultSet after = sql(count);
		before.next();
		after.next();
		// before counts the baseline plus its own connection; after also counts that first sql()
		// connection, still open, plus its own, so a plug-in that closed everything gives exactly
		// before + 1.
		assertTrue(after.getInt(1) <= before.getInt(1) + 1);
	}

	@Test
	public void refusesWithoutPermissionAndGivesTheUsage() throws Exception {
		String out = console("pjc", "pjc remove Steve", "pjc add Steve", "pjc lookup Steve");
		// Four usage messages give five pieces: no subcommand, an unknown one, add without a
		// command and lookup without its last value.
		assertEquals(5, out.split("Usage: /pjc").length);
		String[] told = new String[1];
		// Bob is not an operator, so he lacks pjc.add.
		new PJC().onCommand(new Player("Bob", false) {
			public void sendMessage(String message) {
				told[0] = message;
			}
		}, null, "pjc", "add Steve say hi".split(" "));
		assertTrue(told[0].contains("[PJC] You don't have permission"));
		assertFalse(sql("SELECT * FROM pjc_test").next());
	}

	@Test
	public void databaseFailuresAreReported() throws Exception {
		config("false\nDB-PORT: 1");
		String out = console("pjc add Steve say hi");
		// Port 1 makes the start fail, and the add must not be queued.
		assertTrue(out.contains("THE DATABASE CONNECTION FAILED") && !out.contains("Queued"));
		setUp();
		// A table with only an id column makes list's query fail, which PJC reports.
		sql("CREATE TABLE pjc_test (id int)");
		assertTrue(console("pjc list Steve").contains("[CONSOLE] [PJC] The database failed: "));
	}

	@Test
	public void updateCheckIsLoggedAndNotifiesOperatorsOnly() throws Exception {
		config("true");
		HttpServer updates = UpdateServer.start(8181, "2.0");
		System.setProperty("http.proxyHost", "localhost");
		// Routes plain HTTP requests made through java.net to localhost:8181, so the update check
		// reaches UpdateServer.
		System.setProperty("http.proxyPort", "8181");
		try {
			String out = console("join Alex op", "join Bob");
			assertTrue(out.contains("[INFO] [PJC] Version 2.0 is out, you have 1.0."));
			assertTrue(out.contains("[Alex] [PJC] Update notification: Version 2.0 is out, you have 1.0."));
			// Bob is no operator, so nothing is addressed to him.
			assertFalse(out.contains("[Bob]"));
		} finally {
			// Without proxyHost, the leftover proxyPort has no effect on later tests.
			System.clearProperty("http.proxyHost");
			updates.stop(0);
		}
	}
}

/* Stand-in for PJC's update server, which can't be had here: on localhost at the port it is given, it answers
 * /telnonor.version.php?cv=X from the newest version it is given. Usage: UpdateServer PORT NEWEST */
package updates;

import java.io.IOException;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

public class UpdateServer {
	public static HttpServer start(int port, String newest) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/telnonor.version.php", exchange -> {
			String current = exchange.getRequestURI().getQuery().replace("cv=", "");
			byte[] answer = (current.equals(newest) ? "You have the newest version, " + current + "." : "Version " + newest + " is out, you have " + current + ".").getBytes();
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), args[1]);
	}
}

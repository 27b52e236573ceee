/*
 * Stand-in for the Bitbucket API, which can't be reached here; not Bitbucket's server. It answers
 * only the call that CreateRemoteRepository.InitRepository sends:
 * POST <base>/repositories/<team>/<repo> makes the bare repository FOLDER/<team>/<repo>.git with
 * git and answers 200; when that repository exists already, or git fails, it answers 400.
 * No credentials are checked.
 *
 * Start: java stubs/BitbucketApiStub.java PORT FOLDER
 * then run the client with -Dbitbucket.api.url=http://localhost:PORT/2.0
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class BitbucketApiStub {

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		File folder = new File(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> handle(exchange, folder));
		server.start();
		System.out.println("Bitbucket API stand-in on http://localhost:" + port + "/2.0, repositories in " + folder);
	}

	private static void handle(HttpExchange exchange, File folder) throws IOException {
		exchange.getRequestBody().readAllBytes();
		String[] parts = exchange.getRequestURI().getPath().split("/");
		int n = parts.length;
		if (!"POST".equals(exchange.getRequestMethod()) || n < 3 || !"repositories".equals(parts[n - 3])) {
			reply(exchange, 404, "{\"error\": {\"message\": \"Not found\"}}");
			return;
		}
		File repository = new File(new File(folder, parts[n - 2]), parts[n - 1] + ".git");
		if (repository.exists()) {
			reply(exchange, 400, "{\"error\": {\"message\": \"Repository with this Slug and Owner already exists.\"}}");
			return;
		}
		try {
			Process git = new ProcessBuilder("git", "init", "--bare", "-q", "-b", "master", repository.getPath())
					.inheritIO().start();
			if (git.waitFor() != 0) {
				reply(exchange, 400, "{\"error\": {\"message\": \"git init failed\"}}");
				return;
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		reply(exchange, 200, "{\"scm\": \"git\", \"full_name\": \"" + parts[n - 2] + "/" + parts[n - 1] + "\"}");
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}

package org.fenrenex.trailblazer.server;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.fenrenex.database.G4ADatabase;
import org.fenrenex.database.G4ADatabaseException;
import org.fenrenex.database.dialect.SQLiteDialect;
import org.fenrenex.database.jdbc.JdbcDatabaseFactory;
import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogLevel;
import org.fenrenex.trailblazer.debug.Report;
import org.sqlite.SQLiteDataSource;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for the app's servers, which can't be had here: one small HTTPS server on localhost that
 * answers their paths from its own data, built on the project's server-side classes. start() points
 * the app's server settings (the system properties trailblazer.&lt;host&gt;) at it.
 */
public class LocalServer {

	private static final G4ALogger LOG = G4ALogger.getLogger(LocalServer.class, LogLevel.INFO);

	private static LocalServer instance;

	private final HttpsServer server;

	private final G4ADatabase<Report> reports;

	private LocalServer(File dataDir) throws IOException, G4ADatabaseException {
		reports = factory(new File(dataDir, "reports.db")).getDatabase(Report.class);
		server = LocalHttps.createServer();
		server.createContext("/report", this::report);
		server.start();
	}

	private static JdbcDatabaseFactory factory(File file) throws G4ADatabaseException {
		SQLiteDataSource dataSource = new SQLiteDataSource();
		dataSource.setUrl("jdbc:sqlite:" + file);
		return new JdbcDatabaseFactory(new SQLiteDialect(), dataSource);
	}

	/**
	 * Starts the server once per JVM, with its data in a new temporary folder, and sets the server
	 * settings to it; returns its base URL.
	 */
	public static synchronized String start() throws IOException {
		if (instance == null) {
			try {
				instance = new LocalServer(Files.createTempDirectory("local-server").toFile());
			} catch (G4ADatabaseException e) {
				throw new IOException(e);
			}
			for (String host : new String[] { "reports", "regions", "updates", "maps", "poi-images" }) {
				System.setProperty("trailblazer." + host, instance.getUrl());
			}
			LOG.info("serving at %s", instance.getUrl());
		}
		return instance.getUrl();
	}

	public String getUrl() {
		return "https://localhost:" + server.getAddress().getPort();
	}

	/** The stored report with this id, or null. */
	public static Report getReport(int id) throws G4ADatabaseException {
		return instance.reports.load(id);
	}

	/** POST /report: stores the report and answers its new id. */
	private void report(HttpExchange exchange) throws IOException {
		try {
			Report report = new Report();
			report.read(new DataInputStream(exchange.getRequestBody()));
			report.setReceivedAt(System.currentTimeMillis());
			reports.save(report);
			send(exchange, 200, (report.getId() + "\n").getBytes(StandardCharsets.UTF_8), "text/plain");
		} catch (IOException | G4ADatabaseException | RuntimeException e) {
			LOG.warn("report failed", e);
			send(exchange, 400, new byte[0], "text/plain");
		}
	}

	private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}

/*
 * Prepares each test class's environment. setUp writes the settings file, opens dbRepository.conn
 * on an in-memory H2 database named by the caller, clears conn2 and starts an HTTP server on a
 * free local port; tearDown stops the server and deletes the settings file. Between those calls,
 * tests seed tables through sql and step and read the Cucumber JSON back through writtenSteps and
 * statuses. baseUrl is set only once setUp has started the server.
 */
package reusableLibrary;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.util.Properties;

import org.json.JSONObject;

/**
 * Points the program at the tests' own in-memory H2 databases through a testConfig.properties
 * beside the classes folder (read before the tracked one), and serves a page and an echo API on
 * 127.0.0.1.
 */
class testSupport {

	static final File config = new File("target/testConfig.properties");
	static HttpServer server;
	static String baseUrl;

	/**
	 * Greet's script sets #out to 'Hello ' plus the name field; .brdate holds the fixed text that
	 * storetext tests store and compare.
	 */
	static final String page = "<html><body><input id='name' name='name'>"
			+ "<button id='greet' onclick=\"document.getElementById('out').textContent='Hello '+document.getElementById('name').value\">Greet</button>"
			+ "<p id='out'></p><p class='brdate'>December 17, 2026</p></body></html>";

	static void setUp(String dbName) throws Exception {
		Properties prop = new Properties();
		prop.setProperty("browser", "chrome");
		prop.setProperty("pageLoadTimeout", "30");
		prop.setProperty("implicitlyWait", "1");
		prop.setProperty("screenshotlevel", "all");
		prop.setProperty("noofreportbackups", "1");
		prop.setProperty("elcm_userId", "TESTER");
		// Both databases are in memory in Oracle mode and are kept alive by DB_CLOSE_DELAY=-1
		// after the last connection closes. INIT runs the schema script on each connect, and the
		// dbName prefix keeps each test class's databases apart.
		prop.setProperty("db_url", "jdbc:h2:mem:" + dbName + ";MODE=Oracle;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM './db/automation.sql'");
		prop.setProperty("elcm_db_url", "jdbc:h2:mem:" + dbName + "_elcm;MODE=Oracle;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM './db/elcm.sql'");
		prop.setProperty("db_user", "sa");
		prop.setProperty("db_password", "");
		prop.setProperty("elcm_db_user", "sa");
		prop.setProperty("elcm_db_password", "");
		try (OutputStream out = new FileOutputStream(config)) {
			prop.store(out, null);
		}
		new dbRepository().init_dbConnection(new configReader().init_prop());
		dbRepository.conn2 = null;

		// Port 0 lets the system choose a free port, which baseUrl reads back after start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/page", exchange -> {
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "text/html");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		// Answers 200 with the method, the content type and the body it was sent.
		server.createContext("/api", exchange -> {
			String sent = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// A GET without body or Content-Type answers 'GET null ' because getFirst returns null
			// for a missing header.
			byte[] body = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type") + " " + sent).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	static void tearDown() {
		server.stop(0);
		config.delete();
	}

	static void sql(String sql, Object... values) throws Exception {
		try (PreparedStatement st = dbRepository.conn.prepareStatement(sql)) {
			// JDBC parameters count from 1, so values[0] binds the first placeholder.
			for (int i = 0; i < values.length; i++) {
				st.setObject(i + 1, values[i]);
			}
			st.executeUpdate();
		}
	}

	/** Adds a step whose test data for dataset DS1 is data. */
	static void step(String sce_id, int seq, String keyword, String fieldName, String fieldType, String locator, String data, String hardAssert) throws Exception {
		// For example, step("PAGE", 2, "enter", ..., "Ann", "N") stores description 'enter step 2'
		// and DATA {"DS1":"Ann"}.
		sql("INSERT INTO SCN_STEPS_AUTOMATION (SCN_ID, FUNC_NAME, STEP_SEQUENCE, STEP_DESCRIPTION, SCREEN_NAME, FIELD_NAME, KEYWORD, FIELD_TYPE, LOCATOR, HARD_ASSERT, DATA) VALUES (?, 'func', ?, ?, 'screen', ?, ?, ?, ?, ?, ?)",
				sce_id, seq, keyword + " step " + seq, fieldName, keyword, fieldType, locator, hardAssert, new JSONObject().put("DS1", data).toString());
	}

	/** The steps of the scenario's Cucumber JSON file. */
	static JsonArray writtenSteps(String sce_id) throws Exception {
		String json = Files.readString(new File("./reports/json_files/" + sce_id + "_cucumber.json").toPath());
		// Reads the steps of the first scenario of the first feature, the single ones
		// CucumberJsonGeneration writes.
		return JsonParser.parseString(json).getAsJsonArray().get(0).getAsJsonObject().getAsJsonArray("elements")
				.get(0).getAsJsonObject().getAsJsonArray("steps");
	}

	static String statuses(JsonArray steps) {
		String statuses = "";
		for (int i = 0; i < steps.size(); i++) {
			// Statuses are joined by spaces and trimmed, e.g. 'passed failed skipped'.
			statuses += steps.get(i).getAsJsonObject().getAsJsonObject("result").get("status").getAsString() + " ";
		}
		return statuses.trim();
	}
}

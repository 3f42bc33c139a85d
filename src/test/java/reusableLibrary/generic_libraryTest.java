/*
 * Checks generic_library's RUNCHART selection and its run-data and common-data access on the
 * 'library' database. statementsOf swaps dbRepository.conn for a recording proxy while one call
 * runs. It always puts the real connection back, so later tests use the unwrapped connection.
 */
package reusableLibrary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class generic_libraryTest {

	@BeforeAll
	static void setUp() throws Exception {
		testSupport.setUp("library");
	}

	@AfterAll
	static void tearDown() {
		testSupport.tearDown();
	}

	static String ids(ResultSet rs) throws Exception {
		String ids = "";
		// Rewinds first because init_execution hands back a result already on its first row; this
		// needs a scrollable result set.
		rs.beforeFirst();
		while (rs.next()) {
			ids += rs.getString("SCN_ID") + " ";
		}
		return ids.trim();
	}

	/** The statements that the call prepares, taken from a connection wrapped around the test's. */
	static List<Statement> statementsOf(Runnable call) {
		Connection conn = dbRepository.conn;
		List<Statement> opened = new ArrayList<>();
		// Each Connection method is forwarded to the real connection, and any Statement it
		// returns, prepared ones included, is recorded.
		dbRepository.conn = (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] { Connection.class }, (proxy, method, args) -> {
			Object result = method.invoke(conn, args);
			if (result instanceof Statement) {
				opened.add((Statement) result);
			}
			return result;
		});
		try {
			call.run();
		} finally {
			dbRepository.conn = conn;
		}
		return opened;
	}

	@Test
	void scenariosAreChosenByExecuteTagAndUser() throws Exception {
		String insert = "INSERT INTO RUNCHART (SCN_ID, EXECUTE, EXECUTED_BY, TAG, EXECUTION_SEQUENCE) VALUES (?, ?, ?, ?, ?)";
		// With tag regression and user TST100 only FIRST and LATER qualify: OFF has EXECUTE N,
		// OTHERUSER another user and SMOKE another tag. They come in EXECUTION_SEQUENCE order.
		testSupport.sql(insert, "LATER", "Y", "TST100", "smoke,regression", 2);
		testSupport.sql(insert, "FIRST", "Y", "TST100", "regression", 1);
		testSupport.sql(insert, "OFF", "N", "TST100", "regression", 3);
		testSupport.sql(insert, "OTHERUSER", "Y", "TST200", "regression", 4);
		testSupport.sql(insert, "SMOKE", "Y", "TST100", "smoke", 5);

		ResultSet rs = generic_library.init_execution("regression", "TST100");
		assertEquals(1, rs.getRow(), "init_execution leaves the cursor on the first row");
		assertEquals("FIRST LATER", ids(rs));
		// A blank user keeps OTHERUSER, and tag smoke matches LATER's list 'smoke,regression'.
		assertEquals("FIRST LATER OTHERUSER", ids(generic_library.prepare_testbatch("regression", " ")));
		assertEquals("LATER SMOKE", ids(generic_library.prepare_testbatch("smoke", "TST100")));
	}

	@Test
	void runDataIsInsertedThenUpdatedAndReadBack() throws Exception {
		driverTest.executedBy = "TST100";
		driverTest.isExecution = "true";
		driverTest.isDelete = "false";
		driverTest.runName = "run1";
		generic_library lib = new generic_library();
		lib.get_scenario_steps("RD", "DS1", "module", "day1");

		// Two writes of 'amount' in iteration 1 leave one row holding 250.
		lib.insert_run_data("RD", "amount", " 100 ", 1);
		lib.insert_run_data("RD", "amount", "250", 1);
		ResultSet rs = lib.select_run_data("RD", "amount");
		rs.last();
		assertEquals(1, rs.getRow(), "the second write updates the row");
		assertEquals("250", rs.getString("DATA"));
		assertEquals(Map.of("amount", "250"), lib.get_run_data("RD"));
		// Checks that the first statement get_run_data prepares is closed when it returns.
		assertTrue(statementsOf(() -> lib.get_run_data("RD")).get(0).isClosed(), "get_run_data leaves no cursor open");

		// Run data is read only for the current executedBy.
		driverTest.executedBy = "TST200";
		assertFalse(lib.select_run_data("RD", "amount").next(), "another user's run data is not read");
		assertEquals(Map.of(), lib.get_run_data("RD"));

		// Common data is still found while executedBy is TST200, so it is not kept per user.
		testSupport.sql("INSERT INTO COMMON_DATA (VARIABLE_NAME, DATA) VALUES (?, ?)", "currency", "INR");
		rs = lib.select_common_data("currency");
		rs.next();
		assertEquals("INR", rs.getString("DATA"));
	}
}

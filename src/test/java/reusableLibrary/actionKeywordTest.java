/*
 * Drives stepExecutor over step rows inserted into the 'keywords' H2 database, with one browser
 * window shared by every test. Each test writes its rows under its own scenario ID. run() sets the
 * thread's ExtentTest, executes the steps for dataset DS1 and reads back the written Cucumber
 * JSON, and the assertions compare step statuses and texts. setUp must finish first, since it
 * opens the database, the local server that baseUrl names, and the browser.
 */
package reusableLibrary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aventstack.extentreports.ExtentReports;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.sql.ResultSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.WebDriver;

/**
 * Each keyword through stepExecutor, as scenarioExecutor joins them, on one Chrome window.
 */
class actionKeywordTest {

	static generic_library lib = new generic_library();
	static WebDriver driver;
	static ExtentReports extent = new ExtentReports();

	@BeforeAll
	static void setUp() throws Exception {
		testSupport.setUp("keywords");
		// These driverTest statics are set by hand because no trigger_execution run sets them here
		// before the library is called.
		driverTest.executedBy = "TST100";
		driverTest.isExecution = "true";
		driverTest.isDelete = "false";
		driverTest.runName = "keywords";
		driver = lib.launch_Browser();
	}

	@AfterAll
	static void tearDown() {
		lib.quitBrowser(driver);
		testSupport.tearDown();
	}

	/** Runs the scenario's steps and returns what its Cucumber JSON holds. */
	static JsonArray run(String sce_id) throws Exception {
		// ExtentFactory keeps one test per thread, so it is set on the thread that runs the steps,
		// as scenarioExecutor.run does.
		ExtentFactory.getInstance().setExtent(extent.createTest(sce_id));
		CucumberJsonGeneration json = new CucumberJsonGeneration(sce_id, sce_id + " name", "");
		new stepExecutor().stepExecution(driver, lib.get_scenario_steps(sce_id, "DS1", "module", "day1"), json, "DS1", 1);
		json.generateCucumberJSON();
		return testSupport.writtenSteps(sce_id);
	}

	static String output(JsonArray steps, int i) {
		JsonObject step = steps.get(i).getAsJsonObject();
		// Prefers the step's output text and otherwise reads its error message; a step with
		// neither throws.
		return step.has("output") ? step.getAsJsonArray("output").get(0).getAsString() : step.getAsJsonObject("result").get("error_message").getAsString();
	}

	@Test
	void pageIsFilledClickedAndChecked() throws Exception {
		testSupport.step("PAGE", 1, "navigate", null, null, null, testSupport.baseUrl + "/page", "N");
		testSupport.step("PAGE", 2, "enter", null, "id", "name", "Ann", "N");
		// 'Click' in capitals checks that keywords match case-insensitively; the button's script
		// sets #out to 'Hello ' plus the name field.
		testSupport.step("PAGE", 3, "Click", null, "xpath", "//button[@id='greet']", "", "N");
		testSupport.step("PAGE", 4, "verifytext", null, "css", "#out", "Hello Ann", "N");
		assertEquals("passed passed passed passed", testSupport.statuses(run("PAGE")));
	}

	@Test
	void storedTextIsTypedBack() throws Exception {
		testSupport.step("STORE", 1, "navigate", null, null, null, testSupport.baseUrl + "/page", "N");
		// Step 2 stores the .brdate text as run data 'brdate', step 3 types it back through
		// RUN:brdate, and the click makes #out read 'Hello December 17, 2026'.
		testSupport.step("STORE", 2, "storetext", "brdate", "css", ".brdate", "", "N");
		testSupport.step("STORE", 3, "enter", null, "name", "name", "RUN:brdate", "N");
		testSupport.step("STORE", 4, "click", null, "id", "greet", "", "N");
		testSupport.step("STORE", 5, "verifytext", null, "id", "out", "Hello December 17, 2026", "N");
		assertEquals("passed passed passed passed passed", testSupport.statuses(run("STORE")));
		ResultSet rs = lib.select_run_data("STORE", "brdate");
		rs.next();
		assertEquals("December 17, 2026", rs.getString("DATA"));
	}

	@Test
	void commonValueIsUsed() throws Exception {
		testSupport.sql("INSERT INTO COMMON_DATA (VARIABLE_NAME, DATA) VALUES (?, ?)", "page_url", testSupport.baseUrl + "/page");
		// COMMON:page_url resolves to the COMMON_DATA row inserted above, so the navigate opens
		// the page.
		testSupport.step("COMMON", 1, "navigate", null, null, null, "COMMON:page_url", "N");
		testSupport.step("COMMON", 2, "verifytext", null, "css", ".brdate", "December 17, 2026", "N");
		assertEquals("passed passed", testSupport.statuses(run("COMMON")));
	}

	@Test
	void apiCallsAreSentAndChecked() throws Exception {
		String insert = "INSERT INTO API (SCN_ID, STEP_ID, METHOD, URL, BODY, EXPECTED_STATUS) VALUES (?, ?, ?, ?, ?, ?)";
		// Both API rows belong to step 1, so one api step sends two calls and passes only if both
		// return 200.
		testSupport.sql(insert, "API", 1, "GET", testSupport.baseUrl + "/api", null, 200);
		testSupport.sql(insert, "API", 1, "post", testSupport.baseUrl + "/api", "{\"id\":7}", 200);
		testSupport.step("API", 1, "api", null, null, null, "", "N");
		JsonArray steps = run("API");
		assertEquals("passed", testSupport.statuses(steps));
		// The echo server answers with method, content type and body: the bodiless GET gives 'GET
		// null', and the lowercase 'post' row arrives as POST with application/json.
		assertTrue(output(steps, 0).contains("GET " + testSupport.baseUrl + "/api - code 200 (expected 200): GET null"), output(steps, 0));
		assertTrue(output(steps, 0).contains("- code 200 (expected 200): POST application/json {\"id\":7}"), output(steps, 0));
	}

	@Test
	void customerIsInsertedOnce() throws Exception {
		testSupport.step("CUST", 1, "navigate", null, null, null, testSupport.baseUrl + "/page", "N");
		testSupport.step("CUST", 2, "storetext", "brdate", "css", ".brdate", "", "N");
		testSupport.step("CUST", 3, "insertcustomer", null, null, null, "C100,Corporate,Acme Ltd,ACME", "N");
		// The same customer is inserted twice; the second insert returns a result containing
		// 'Warning' and fails softly.
		testSupport.step("CUST", 4, "insertcustomer", null, null, null, "C100,Corporate,Acme Ltd,ACME", "N");
		JsonArray steps = run("CUST");
		assertEquals("passed passed passed failed", testSupport.statuses(steps));
		assertTrue(output(steps, 3).contains("not inserted: Warning"), output(steps, 3));

		ResultSet rs = dbRepository.conn2.createStatement().executeQuery("SELECT * FROM STZM_CORE_CUSTOMER");
		rs.next();
		assertEquals("C100", rs.getString("CUSTOMER_NO"));
		// Corporate is expected as type C, MAKER_ID as the elcm_userId 'TESTER', and the maker
		// date as the brdate text stored by step 2.
		assertEquals("C", rs.getString("CUSTOMER_TYPE"));
		assertEquals("Acme Ltd", rs.getString("CUSTOMER_NAME1"));
		assertEquals("TESTER", rs.getString("MAKER_ID"));
		assertEquals("2026-12-17", rs.getDate("MAKER_DT_STAMP").toString());
	}

	@Test
	void failuresAreSoftUnlessHardAssert() throws Exception {
		// The API row for step 3 expects 201, but the echo server always answers 200, so that step
		// fails softly.
		testSupport.sql("INSERT INTO API (SCN_ID, STEP_ID, METHOD, URL, EXPECTED_STATUS) VALUES (?, ?, ?, ?, ?)", "FAILS", 3, "GET", testSupport.baseUrl + "/api", 201);
		testSupport.step("FAILS", 1, "navigate", null, null, null, testSupport.baseUrl + "/page", "N");
		// #out is still empty because nothing has clicked Greet, so 'Hello' is compared with ''.
		testSupport.step("FAILS", 2, "verifytext", null, "id", "out", "Hello", "N");
		testSupport.step("FAILS", 3, "api", null, null, null, "", "N");
		testSupport.step("FAILS", 4, "click", null, "id", "missing", "", "N");
		// hover is no keyword and HARD_ASSERT is Y, so step 5 fails with FAIL: and step 6 is
		// reported as skipped.
		testSupport.step("FAILS", 5, "hover", null, "id", "greet", "", "Y");
		testSupport.step("FAILS", 6, "click", null, "id", "greet", "", "N");
		JsonArray steps = run("FAILS");
		assertEquals("passed failed failed failed failed skipped", testSupport.statuses(steps));
		assertTrue(output(steps, 1).contains("(Soft Assertion Failure) Scenario failed at step 2\nSOFTFAIL: Step 2 (verifytext) verifytext step 2 - expected text 'Hello' but found ''"), output(steps, 1));
		assertTrue(output(steps, 2).contains("- code 200 (expected 201)"), output(steps, 2));
		assertTrue(output(steps, 3).contains("SOFTFAIL: Step 4 (click) click step 4 - org.openqa.selenium.NoSuchElementException"), output(steps, 3));
		assertTrue(output(steps, 4).contains("(Hard Assertion Failure) Scenario failed at step 5\nFAIL: Step 5 (hover) hover step 5 - unknown keyword hover"), output(steps, 4));

		// Test data that is not JSON stops the scenario with a failure.
		testSupport.sql("INSERT INTO SCN_STEPS_AUTOMATION (SCN_ID, STEP_SEQUENCE, KEYWORD, DATA) VALUES (?, ?, ?, ?)", "ERROR", 1, "enter", "Ann");
		steps = run("ERROR");
		assertEquals("failed", testSupport.statuses(steps));
		assertTrue(output(steps, 0).contains("JSONException"), output(steps, 0));
	}
}

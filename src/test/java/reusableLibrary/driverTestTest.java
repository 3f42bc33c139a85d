/*
 * Runs driverTest.trigger_execution twice against the 'execution' database and the local page. The
 * first run, without arguments, executes the seeded RUNCHART scenarios, and the assertions inspect
 * the scenario Extent report, the summary, the JSON files and the step statuses. The second run
 * gets settings arguments with user.dir pointed at a temporary folder. It is checked for the
 * settings file it writes and for the backup of the first run's reports, so it depends on the
 * first run having completed.
 */
package reusableLibrary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Two runs of driverTest.trigger_execution, with Chrome and a page on 127.0.0.1.
 */
class driverTestTest {

	@BeforeAll
	static void setUp() throws Exception {
		testSupport.setUp("execution");
	}

	@AfterAll
	static void tearDown() {
		testSupport.tearDown();
	}

	static File only(File folder, String prefix) {
		// listFiles returns null for a missing folder, so the test then fails with an exception
		// instead of a count mismatch.
		File[] files = folder.listFiles((dir, name) -> name.startsWith(prefix));
		assertEquals(1, files.length, prefix + " in " + folder);
		return files[0];
	}

	@Test
	void selectedScenariosRunAndTheirReportsAreWritten(@TempDir File settingsDir) throws Exception {
		String insert = "INSERT INTO RUNCHART (SCN_ID, SCN_NAME, SCN_DESC, MODULE, DATASET_ID, EXECUTION_DAY, ITERATION, EXECUTE, EXECUTED_BY, TAG, EXECUTION_SEQUENCE) VALUES (?, ?, 'desc', 'module', 'DS1', 'day1', 1, 'Y', 'TST100', ?, ?)";
		testSupport.sql(insert, "GREET", "Greeting is shown", "regression", 1);
		testSupport.sql(insert, "CHECKS", "Checks fail", "regression,smoke", 2);
		// SMOKEONLY is tagged only smoke; the assertions expect it not to run, leaving two JSON
		// files.
		testSupport.sql(insert, "SMOKEONLY", "Not picked", "smoke", 3);
		for (String sce_id : new String[] { "GREET", "CHECKS", "SMOKEONLY" }) {
			testSupport.step(sce_id, 1, "navigate", null, null, null, testSupport.baseUrl + "/page", "N");
			testSupport.step(sce_id, 2, "enter", null, "id", "name", "Ann", "N");
			testSupport.step(sce_id, 3, "click", null, "id", "greet", "", "N");
		}
		testSupport.step("GREET", 4, "verifytext", null, "id", "out", "Hello Ann", "N");
		testSupport.step("CHECKS", 4, "verifytext", null, "id", "out", "Hello Bob", "N");
		testSupport.step("CHECKS", 5, "verifytext", null, "id", "out", "Hello Ann", "N");
		// HARD_ASSERT Y on step 6 makes step 7 skipped, while the soft failure of step 4 lets step
		// 5 run.
		testSupport.step("CHECKS", 6, "verifytext", null, "id", "out", "Hello Bob", "Y");
		testSupport.step("CHECKS", 7, "click", null, "id", "greet", "", "N");

		new driverTest().trigger_execution(new String[0]);

		File reports = new File("./reports/cucumber-html-reports");
		File greetReport = only(new File(reports, "scenario_wise_reports"), "GREET_");
		Document extent = Jsoup.parse(greetReport, "UTF-8");
		// The Extent report is expected to link Dashboard to the summary one folder up, to lack
		// its search box and to show one screenshot per step, as screenshotlevel is all.
		Element dashboard = extent.selectFirst("ul.nav-left a:contains(Dashboard)");
		assertEquals("../TestExecutionReport.html", dashboard.attr("href"));
		assertTrue(extent.select("li.search-box").isEmpty());
		assertEquals(4, extent.select("img[src^=../../screenshots/]").size(), "one screenshot a step");
		for (Element img : extent.select("img[src^=../../screenshots/]")) {
			// Screenshot paths resolve from scenario_wise_reports up two folders to
			// reports/screenshots, as util.captureScreenshot returns them.
			assertTrue(new File(greetReport.getParentFile(), img.attr("src")).isFile(), img.attr("src"));
		}

		Document summary = Jsoup.parse(new File(reports, "TestExecutionReport.html"), "UTF-8");
		// The summary links each scenario ID to that scenario's report file.
		assertEquals("./scenario_wise_reports/" + greetReport.getName(), summary.selectFirst("td.tagname a:containsOwn(GREET)").attr("href"));
		assertEquals("./scenario_wise_reports/" + only(new File(reports, "scenario_wise_reports"), "CHECKS_").getName(), summary.selectFirst("td.tagname a:containsOwn(CHECKS)").attr("href"));
		assertTrue(summary.text().contains("Greeting is shown") && summary.text().contains("Checks fail"), summary.text());
		assertEquals(1, reports.listFiles((dir, name) -> name.endsWith(".html")).length, "only TestExecutionReport.html stays");
		assertTrue(new File(reports, "others/overview-steps.html").isFile());
		assertEquals(2, new File("./reports/json_files").list().length);

		// A soft failure goes on, a hard failure skips the rest.
		assertEquals("passed passed passed passed", testSupport.statuses(testSupport.writtenSteps("GREET")));
		assertEquals("passed passed passed failed passed failed skipped", testSupport.statuses(testSupport.writtenSteps("CHECKS")));

		// Started with arguments, the program writes them as the settings first (into the working
		// directory, here a folder of the test's).
		String userDir = System.getProperty("user.dir");
		// Restored in finally so a failing run does not leave user.dir changed for later tests.
		System.setProperty("user.dir", settingsDir.getPath());
		try {
			// The first argument holds two comma-separated settings; the written file must contain
			// exactly the three key-value pairs.
			new driverTest().trigger_execution(new String[] { "browser=chrome,pageLoadTimeout=30", "noofreportbackups=1" });
		} finally {
			System.setProperty("user.dir", userDir);
		}
		Properties written = new Properties();
		written.load(new FileInputStream(new File(settingsDir, "testConfig.properties")));
		assertEquals(Map.of("browser", "chrome", "pageLoadTimeout", "30", "noofreportbackups", "1"), written);

		// The first run's reports are kept as the one backup that noofreportbackups allows.
		File backup = only(new File("./reports_backup"), "backup_");
		assertTrue(new File(backup, "reports/cucumber-html-reports/scenario_wise_reports/" + greetReport.getName()).isFile());
		assertFalse(greetReport.exists(), "the second run has a report of its own");
		assertTrue(Files.isRegularFile(new File(reports, "TestExecutionReport.html").toPath()));
	}
}

package reusableLibrary;

import com.aventstack.extentreports.ExtentReports;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.openqa.selenium.WebDriver;

/**
 * Runs one RUNCHART row on its own thread: opens the browser, runs the scenario's steps and
 * writes its Extent report and Cucumber JSON.
 */
public class scenarioExecutor implements Runnable {

	private String sce_id;
	private String sce_name;
	private String sce_desc;
	private String module;
	private String ds_id;
	private String exe_day;
	private Integer iteration;
	private ExtentReports testReport;

	/**
	 * The row is read here, because driverTest moves the cursor on as soon as the thread starts.
	 */
	public scenarioExecutor(ResultSet exe_bat_rs, ExtentReports testReport) throws SQLException {
		this.testReport = testReport;
		sce_id = exe_bat_rs.getString("SCN_ID");
		sce_name = exe_bat_rs.getString("SCN_NAME");
		sce_desc = exe_bat_rs.getString("SCN_DESC");
		module = exe_bat_rs.getString("MODULE");
		ds_id = exe_bat_rs.getString("DATASET_ID");
		exe_day = exe_bat_rs.getString("EXECUTION_DAY");
		iteration = exe_bat_rs.getInt("ITERATION");
	}

	public void run() {
		generic_library gen_lib = new generic_library();
		generic_library.scenario_name = sce_name;
		generic_library.scenario_desc = sce_desc;
		ExtentFactory.getInstance().setExtent(testReport.createTest(sce_id + " - " + sce_name, sce_desc));

		WebDriver driver = gen_lib.launch_Browser();
		ResultSet steps = gen_lib.get_scenario_steps(sce_id, ds_id, module, exe_day);
		CucumberJsonGeneration cucumberJSONGenerator = new CucumberJsonGeneration(sce_id, sce_name, sce_desc);
		new stepExecutor().stepExecution(driver, steps, cucumberJSONGenerator, ds_id, iteration);
		try {
			steps.getStatement().close();
			cucumberJSONGenerator.generateCucumberJSON();
		} catch (IOException | SQLException e) {
			e.printStackTrace();
		}
		testReport.flush();
		gen_lib.quitBrowser(driver);
	}
}

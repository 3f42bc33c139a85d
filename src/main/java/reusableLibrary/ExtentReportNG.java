package reusableLibrary;

import com.aventstack.extentreports.ExtentReports;
import com.aventstack.extentreports.reporter.ExtentSparkReporter;

/**
 * Creates the Extent report of one scenario.
 */
public class ExtentReportNG {

	/**
	 * The file is named <SCN_ID>_<run name>.html in scenario_wise_reports, where
	 * CucumberReportGeneration links each scenario ID to it and modifyExtentHTML edits it.
	 */
	public static ExtentReports setupExtentReport(String sce_id) {
		ExtentReports extent = new ExtentReports();
		ExtentSparkReporter sparkReport = new ExtentSparkReporter("./reports/cucumber-html-reports/scenario_wise_reports/" + sce_id + "_" + driverTest.runName + ".html");
		sparkReport.config().setDocumentTitle(sce_id);
		sparkReport.config().setReportName(sce_id);
		extent.attachReporter(sparkReport);
		return extent;
	}
}

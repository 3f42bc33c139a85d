package reusableLibrary;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;

public class util {

	/**
	 * Saves a PNG of the browser as ./reports/screenshots/<SCN_ID>_<step>_<time>.png and returns
	 * its path as seen from the scenario reports in ./reports/cucumber-html-reports/scenario_wise_reports/.
	 */
	public static String captureScreenshot(WebDriver driver, String sce_id, String stp_id) throws IOException {
		String fileName = sce_id + "_" + stp_id + "_" + System.currentTimeMillis() + ".png";
		File screenshot = ((TakesScreenshot) driver).getScreenshotAs(OutputType.FILE);
		FileUtils.copyFile(screenshot, new File("./reports/screenshots/" + fileName));
		return "../../screenshots/" + fileName;
	}
}

/*
 * Runs one step row and reports the outcome as text. step_by_step_executor labels the step, takes
 * its failure prefix from HARD_ASSERT, resolves the dataset's test data through resolveData and
 * dispatches on KEYWORD. Element keywords find their target through findElement, the api keyword
 * sends the API rows through callApi, and storetext and insertcustomer write through the shared
 * generic_library. Exceptions are caught and returned with the same prefix.
 */
package reusableLibrary;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

import org.json.JSONObject;
import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

/**
 * The keyword library: acts on the KEYWORD of one step row and returns "SUCCESS: ...",
 * "SOFTFAIL: ..." (the scenario goes on) or "FAIL: ..." (HARD_ASSERT 'Y': the scenario stops).
 */
public class actionKeyword {

	generic_library gen_lib = new generic_library();

	public String step_by_step_executor(WebDriver driver, ResultSet step, ResultSet apiRows, String datasetID, Integer iterator) {
		String stepName = "";
		String failure = "SOFTFAIL: ";
		try {
			String sce_id = step.getString("SCN_ID");
			String keyword = step.getString("KEYWORD");
			// For STEP_SEQUENCE 2, keyword verifytext and description 'verifytext step 2' the
			// label is 'Step 2 (verifytext) verifytext step 2'.
			stepName = "Step " + step.getString("STEP_SEQUENCE") + " (" + keyword + ") " + step.getString("STEP_DESCRIPTION");
			if ("Y".equalsIgnoreCase(step.getString("HARD_ASSERT"))) {
				failure = "FAIL: ";
			}
			// Test data is read as stepExecutor reads it, then RUN: and COMMON: values are looked up.
			String testData = resolveData(sce_id, new JSONObject(step.getString("DATA")).optString(datasetID, ""));

			// Keywords match case-insensitively, so 'Click' runs the click case. Test data is
			// resolved before this switch, so a non-JSON DATA or an unknown RUN: value fails even
			// keywords that ignore the data.
			switch (keyword.toLowerCase()) {
			case "navigate":
				driver.get(testData);
				return "SUCCESS: " + stepName + " - opened " + testData;
			case "enter": {
				WebElement element = findElement(driver, step);
				element.clear();
				element.sendKeys(testData);
				return "SUCCESS: " + stepName + " - entered '" + testData + "'";
			}
			case "click":
				findElement(driver, step).click();
				return "SUCCESS: " + stepName + " - clicked";
			case "verifytext": {
				String actual = findElement(driver, step).getText();
				// The comparison is exact and case-sensitive, with no trimming: expecting 'Hello'
				// when the element holds '' fails.
				if (actual.equals(testData)) {
					return "SUCCESS: " + stepName + " - text is '" + actual + "'";
				}
				return failure + stepName + " - expected text '" + testData + "' but found '" + actual + "'";
			}
			case "storetext": {
				String text = findElement(driver, step).getText();
				// The text is stored under FIELD_NAME for this scenario and iteration, where a
				// later RUN:<FIELD_NAME> reads it back.
				gen_lib.insert_run_data(sce_id, step.getString("FIELD_NAME"), text, iterator);
				return "SUCCESS: " + stepName + " - stored '" + text + "' as " + step.getString("FIELD_NAME");
			}
			case "api":
				// apiRows must already be on its first row; the test data is ignored.
				return callApi(apiRows, stepName, failure);
			case "insertcustomer": {
				// The data is split on commas, so 'C100,Corporate,Acme Ltd,ACME' gives four
				// values; any result other than 'Success' is reported with its text.
				String result = gen_lib.insert_extCustomer(sce_id, Arrays.asList(testData.split(",")));
				if (result.equals("Success")) {
					return "SUCCESS: " + stepName + " - customer " + testData + " inserted";
				}
				return failure + stepName + " - customer " + testData + " not inserted: " + result;
			}
			default:
				return failure + stepName + " - unknown keyword " + keyword;
			}
		} catch (Exception e) {
			// Only the first line of the exception text is kept, and it starts with the
			// exception's class name, e.g. org.openqa.selenium.NoSuchElementException.
			return failure + stepName + " - " + e.toString().split("\n")[0];
		}
	}

	// Elements are found by FIELD_TYPE (id, name, xpath, css) and LOCATOR.
	private WebElement findElement(WebDriver driver, ResultSet step) throws SQLException {
		String locator = step.getString("LOCATOR");
		switch (step.getString("FIELD_TYPE").toLowerCase()) {
		case "id":
			return driver.findElement(By.id(locator));
		case "name":
			return driver.findElement(By.name(locator));
		case "xpath":
			return driver.findElement(By.xpath(locator));
		case "css":
			return driver.findElement(By.cssSelector(locator));
		default:
			throw new IllegalArgumentException("unknown field type " + step.getString("FIELD_TYPE"));
		}
	}

	// RUN:<name> takes the latest run data of that name, COMMON:<name> the common data value.
	private String resolveData(String sce_id, String testData) throws SQLException {
		ResultSet rs;
		// 'RUN:brdate' looks up run data 'brdate' (4 characters dropped) and 'COMMON:page_url'
		// looks up 'page_url' (7 dropped); any other data is used as given.
		if (testData.startsWith("RUN:")) {
			rs = gen_lib.select_run_data(sce_id, testData.substring(4));
		} else if (testData.startsWith("COMMON:")) {
			rs = gen_lib.select_common_data(testData.substring(7));
		} else {
			return testData;
		}
		// Closing the statement also closes rs. last() takes the final row, and an empty result
		// throws, failing the step with e.g. 'no data stored for RUN:brdate'.
		try (Statement query = rs.getStatement()) {
			if (!rs.last()) {
				throw new SQLException("no data stored for " + testData);
			}
			return rs.getString("DATA");
		}
	}

	// Sends each API row's request and compares its response code with EXPECTED_STATUS.
	private String callApi(ResultSet apiRows, String stepName, String failure) throws Exception {
		HttpClient client = HttpClient.newHttpClient();
		String status = "SUCCESS: ";
		String calls = "";
		do {
			String method = apiRows.getString("METHOD");
			String url = apiRows.getString("URL");
			String body = apiRows.getString("BODY");
			HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url));
			// A row without BODY sends neither a Content-Type nor a body, so the echo test sees
			// 'GET null'.
			if (body != null) {
				request.header("Content-Type", "application/json");
			}
			request.method(method.toUpperCase(), body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
			HttpResponse<String> response = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
			int expected = apiRows.getInt("EXPECTED_STATUS");
			calls = calls + "\n" + method + " " + url + " - code " + response.statusCode() + " (expected " + expected + "): " + response.body();
			// One mismatch makes the whole step fail, but the remaining rows are still sent and
			// appended.
			if (response.statusCode() != expected) {
				status = failure;
			}
		} while (apiRows.next());
		return status + stepName + calls;
	}
}

/*
 * Runs the step rows of one scenario from a database cursor, hands each row to the keyword
 * library, and records each outcome in both the Extent report and the Cucumber JSON generator. For
 * each row it takes the test data for the dataset ID from the row's JSON column, then runs or
 * skips the step, times it, may take a screenshot, and sorts the returned status text by its
 * marker. A hard failure clears a flag, so the rows after it are logged as skipped and not run.
 * The Extent log is reached through ExtentFactory.getInstance() each time.
 */
package reusableLibrary;

import com.aventstack.extentreports.MediaEntityBuilder;
import com.aventstack.extentreports.Status;
import com.aventstack.extentreports.markuputils.ExtentColor;
import com.aventstack.extentreports.markuputils.MarkupHelper;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.json.JSONObject;
import org.openqa.selenium.WebDriver;

public class stepExecutor {
	/**
	 * Does the real work of each step through step_by_step_executor; one instance serves all rows
	 * of the scenario.
	 */
	actionKeyword keywordLib=new actionKeyword();

	util utilLib=new util();


	/**
	 * Runs every step row of one scenario in cursor order. It returns the failure text of the last
	 * soft or hard failure or error, or an empty string if no step failed.
	 */
	public String stepExecution(WebDriver webDriver,ResultSet stepdetails, CucumberJsonGeneration cucumberJSONGenerator, String ds_id, Integer iterator) {
		String overallStepStatus="";
		String overallStepResult="";
		String stepStatus="";
		String scrshot="";
		String sce_id="";
		String stp_id="";
		ResultSet stepdetails_api = null;
		// Starts true and is set false only after a hard failure; nothing sets it back for the
		// rest of the scenario.
		boolean execution_proceed= true;
		generic_library gen_lib = new generic_library();
		String screenshotLevel = configReader.prop.getProperty("screenshotlevel").toString();
		long duration = 0L;

		try{
			// Puts the cursor on the first row so the do-while below handles it before calling
			// next(); with no rows, the getString calls throw and the outer catch reports an
			// error.
			stepdetails.first();
			System.out.println(stepdetails.getString("SCN_ID"));			
			ExtentFactory.getInstance().getExtent().info(MarkupHelper.createLabel("<b><i>Executing Scenario Step --> <i><b>"+stepdetails.getString("SCN_ID"),ExtentColor.GREEN));
		}catch(SQLException e1){
			e1.printStackTrace();
		}	
		try{

			do{
				stepStatus="";
				scrshot="";
				// Reset per row, so the text built in a failure branch covers only the current
				// step.
				overallStepResult="";
				sce_id=stepdetails.getString("SCN_ID");
				String apiStep_id=stepdetails.getString("STEP_SEQUENCE");
				stepdetails_api=null;

				String datasetID = ds_id.toString();
				String jsonData = stepdetails.getString("DATA"); // Get JSON string from the database

				// Create a JSONObject from the string
				JSONObject jsonObject = new JSONObject(jsonData);

				// Retrieve the testData for the given datasetID
				String testData = jsonObject.optString(datasetID, ""); // Returns empty string if key is missing.
				
				if (execution_proceed) {
					System.out.println("Executing - "+stepdetails.getString("SCN_ID")+" - "+stepdetails.getString("FUNC_NAME")+" - "+stepdetails.getString("SCREEN_NAME")+" - "+stepdetails.getString("STEP_SEQUENCE")+". "+ stepdetails.getString("STEP_DESCRIPTION")+" , "+testData);

					if (testData == null) {System.out.println("No test data available");}


					// Case-insensitive "y" skips the step with zero duration and leaves
					// execution_proceed unchanged.
					if(stepdetails.getString("SKIP_STEP").equalsIgnoreCase("y")){
						stepStatus="STEP SKIPPED : "+stepdetails.getString("SCN_ID");
						cucumberJSONGenerator.addStepDetails(stepdetails.getString("KEYWORD"), stepdetails.getString("STEP_DESCRIPTION"), "Skipped", 0L,"",sce_id, stepStatus);
						ExtentFactory.getInstance().getExtent().log(Status.SKIP, stepStatus+"\n");
					}
					else{
						long startTime = System.currentTimeMillis();
						// API steps also need their rows for this scenario and step sequence; that
						// cursor is moved to its first row, passed in, and its statement closed
						// afterwards. Other keywords pass the null set at the start of each row.
						if(stepdetails.getString("KEYWORD").equalsIgnoreCase("api")){
							stepdetails_api = gen_lib.get_api_steps(sce_id,apiStep_id);
							stepdetails_api.first();
							stepStatus=keywordLib.step_by_step_executor(webDriver,stepdetails, stepdetails_api,datasetID,iterator);
							stepdetails_api.getStatement().close();
						}
						else{
							stepStatus=keywordLib.step_by_step_executor(webDriver,stepdetails,stepdetails_api,datasetID,iterator); //executing step
						}
						long endTime = System.currentTimeMillis();
						duration=(endTime-startTime);
						// Milliseconds become nanoseconds for the Cucumber report, e.g. 250 ms
						// becomes 250,000,000.
						duration=duration*(1000000L);
					}

					// Only "n" takes a screenshot here; this also happens for steps skipped by
					// SKIP_STEP.
					if(stepdetails.getString("SKIP_SS").equalsIgnoreCase("n")) {
						stp_id=stepdetails.getString("STEP_SEQUENCE");
						scrshot = util.captureScreenshot(webDriver,sce_id,stp_id);

					}

					// Order matters: "SOFTFAIL:" also contains "FAIL:", so the soft branch must
					// come first or soft failures would stop the scenario. A status with none of
					// the markers gets no pass or fail entry.
					if(stepStatus.contains("SUCCESS:")){
						
						// Newlines become <br/> so multi-line status text shows in the HTML
						// report; without a screenshot path only the text is logged.
						if(scrshot==null || scrshot.isEmpty()){
							ExtentFactory.getInstance().getExtent()
							.log(Status.PASS, String.join("<br/>",stepStatus.split("\n")));
						}
						else{
							ExtentFactory.getInstance().getExtent()
							.log(Status.PASS, String.join("<br/>",stepStatus.split("\n")))
							.pass(MediaEntityBuilder.createScreenCaptureFromPath(scrshot).build());
						}
						cucumberJSONGenerator.addStepDetails(stepdetails.getString("KEYWORD"), stepdetails.getString("STEP_DESCRIPTION"), "Passed", duration,"",sce_id, stepStatus);
						

					}


					else if(stepStatus.contains("SOFTFAIL:")){
						// Failure branches always take a new screenshot, whatever SKIP_SS says.
						stp_id=stepdetails.getString("STEP_SEQUENCE");
						overallStepResult=overallStepResult+"(Soft Assertion Failure) Scenario failed at step "+stepdetails.getString("STEP_SEQUENCE")+"\n"+stepStatus+"\n";
						ExtentFactory.getInstance().getExtent()
						.log(Status.FAIL, String.join("<br/>",stepStatus.split("\n")))
						.fail(MediaEntityBuilder.createScreenCaptureFromPath(util.captureScreenshot(webDriver,sce_id,stp_id)).build());
						cucumberJSONGenerator.addStepDetails(stepdetails.getString("KEYWORD"), stepdetails.getString("STEP_DESCRIPTION"), "Failed", duration,overallStepResult,sce_id, "");						
						// A soft failure is recorded but execution_proceed stays true, so later
						// steps still run and a later failure replaces this text.
						overallStepStatus=overallStepResult;
					
					}

					else if(stepStatus.contains("FAIL:")){
						stp_id=stepdetails.getString("STEP_SEQUENCE");
						overallStepResult=overallStepResult+"(Hard Assertion Failure) Scenario failed at step "+stepdetails.getString("STEP_SEQUENCE")+"\n"+stepStatus+"\n";
						ExtentFactory.getInstance().getExtent()
						.log(Status.FAIL, MarkupHelper.createLabel("Step Failure -- :( ", ExtentColor.RED))
						.log(Status.FAIL, String.join("<br/>",stepStatus.split("\n")))
						.fail(MediaEntityBuilder.createScreenCaptureFromPath(util.captureScreenshot(webDriver,sce_id,stp_id)).build());
						cucumberJSONGenerator.addStepDetails(stepdetails.getString("KEYWORD"), stepdetails.getString("STEP_DESCRIPTION"), "Failed", duration,overallStepResult,sce_id, "");						
						overallStepStatus=overallStepResult;
						execution_proceed = false;

					}

				}

				else {

					// stp_id still holds the sequence of the step that failed hard, because only
					// the executing branch updates it.
					stepStatus="STEP - '"+stepdetails.getString("STEP_SEQUENCE")+" :  SKIPPED DUE TO HARD FAILURE IN THE PREVIOUS STEP : "+stp_id;

					cucumberJSONGenerator.addStepDetails(stepdetails.getString("KEYWORD"), stepdetails.getString("STEP_DESCRIPTION"), "Skipped", 0L,"",sce_id, stepStatus);
					ExtentFactory.getInstance().getExtent().log(Status.SKIP, stepStatus+"\n");

				}
			}while(stepdetails.next());
		}catch(Exception e){
			System.out.println(e);
			// An error stops the scenario at the step that raised it, and the scenario fails.
			overallStepStatus="(Error) Scenario failed\n"+e+"\n";
			ExtentFactory.getInstance().getExtent().log(Status.FAIL, String.join("<br/>",overallStepStatus.split("\n")));
			// Adds one extra failed entry to the JSON report; rows after the one that raised get
			// no entry.
			cucumberJSONGenerator.addStepDetails("Error", "Scenario stopped by an error", "Failed", 0L, overallStepStatus, sce_id, "");
		}

		return overallStepStatus;
	}
}

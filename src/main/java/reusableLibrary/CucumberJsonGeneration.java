package reusableLibrary;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;

/**
 * Collects the steps of one scenario and writes them as a Cucumber JSON file for
 * CucumberReportGeneration: one feature named by the scenario ID, holding one scenario.
 */
public class CucumberJsonGeneration {

	private String sce_id;
	private JsonObject scenario = new JsonObject();
	private JsonArray steps = new JsonArray();

	public CucumberJsonGeneration(String sce_id, String sce_name, String sce_desc) {
		this.sce_id = sce_id;
		scenario.addProperty("id", sce_id + ";" + sce_name);
		scenario.addProperty("keyword", "Scenario");
		scenario.addProperty("type", "scenario");
		scenario.addProperty("name", sce_name);
		scenario.addProperty("description", sce_desc == null ? "" : sce_desc);
		scenario.addProperty("line", 1);
		scenario.add("steps", steps);
	}

	/**
	 * Adds one step. The status is "Passed", "Failed" or "Skipped", the duration is in
	 * nanoseconds, and the step text is shown as the step's output.
	 */
	public void addStepDetails(String keyword, String stepDescription, String status, long duration, String errorMessage, String sce_id, String stepText) {
		JsonObject result = new JsonObject();
		result.addProperty("status", status.toLowerCase());
		result.addProperty("duration", duration);
		if (!errorMessage.isEmpty()) {
			result.addProperty("error_message", errorMessage);
		}
		JsonObject step = new JsonObject();
		step.addProperty("keyword", keyword + " ");
		step.addProperty("name", stepDescription);
		step.addProperty("line", steps.size() + 2);
		step.add("result", result);
		if (!stepText.isEmpty()) {
			JsonArray output = new JsonArray();
			output.add(stepText);
			step.add("output", output);
		}
		steps.add(step);
	}

	/**
	 * Writes ./reports/json_files/<SCN_ID>_cucumber.json. The base name is not the scenario ID,
	 * because CucumberReportGeneration replaces it in the summary by the scenario name.
	 */
	public void generateCucumberJSON() throws IOException {
		JsonArray elements = new JsonArray();
		elements.add(scenario);
		JsonObject feature = new JsonObject();
		feature.addProperty("uri", sce_id);
		feature.addProperty("id", sce_id);
		feature.addProperty("keyword", "Feature");
		feature.addProperty("name", sce_id);
		feature.addProperty("description", "");
		feature.addProperty("line", 1);
		feature.add("elements", elements);
		JsonArray features = new JsonArray();
		features.add(feature);
		String json = new GsonBuilder().setPrettyPrinting().create().toJson(features);
		FileUtils.writeStringToFile(new File("./reports/json_files/" + sce_id + "_cucumber.json"), json, StandardCharsets.UTF_8);
	}
}

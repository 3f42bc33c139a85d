package reusableLibrary;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.masterthought.cucumber.Configuration;
import net.masterthought.cucumber.ReportBuilder;
import net.masterthought.cucumber.json.support.Status;
import net.masterthought.cucumber.presentation.PresentationMode;

import org.apache.commons.io.FileUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Builds the HTML report from the Cucumber JSON files under ./reports/json_files, then rewrites
 * overview-features.html to label the page by scenarios rather than features.
 */
public class CucumberReportGeneration {

	/**
	 * The report must be generated before the edits below, because they read and overwrite its
	 * overview-features.html.
	 */
	public static void generateCucumberReport() throws IOException{

			String jsonReportFolder = "./reports";
	        File reportOutputDirectory = new File(jsonReportFolder);
	        List<String> jsonFiles = new ArrayList<>();

	        // Get all JSON files from the json_files folder
	        
	        File jsonFolder = new File("./reports/json_files");
	        
	        // The match ignores case, so ".JSON" files are included too.
	        File[] fileList = jsonFolder.listFiles((dir, name) -> name.toLowerCase().endsWith(".json"));
	        
	        for (File file : fileList) {
	            jsonFiles.add(file.getAbsolutePath());
	        }

	        // Add build and project details
	        String buildNumber = "1";
	        String projectName = "CFPM Automation Project";
	        Configuration configuration = new Configuration(reportOutputDirectory, projectName);

	        configuration.addPresentationModes(PresentationMode.RUN_WITH_JENKINS);
	        // Skipped steps do not mark a scenario or feature as failed in the report.
	        configuration.setNotFailingStatuses(Collections.singleton(Status.SKIPPED));
	        configuration.setBuildNumber(buildNumber);
	        // tagRun is set by driverTest.trigger_execution before this method is called from
	        // there.
	        configuration.addClassifications("Suite", driverTest.tagRun);
	        configuration.addClassifications("Platform", System.getProperty("os.name"));
	        configuration.addClassifications("Browser", "Chrome");
	        configuration.addClassifications("Executed on Machine", System.getProperty("user.name"));
	        List<String> classificationFiles = new ArrayList<>();
	        configuration.addClassificationFiles(classificationFiles);
	        configuration.addPresentationModes(PresentationMode.PARALLEL_TESTING);
	        configuration.setQualifier("cucumber-report-1", "First report");

	        ReportBuilder reportBuilder = new ReportBuilder(jsonFiles, configuration);
	        
	        reportBuilder.generateReports();
	        
	        // Wait for 3 seconds
            try {
                // Fixed 3 second pause before the generated overview page is read. An interrupt is
                // only printed, and the method carries on.
                TimeUnit.SECONDS.sleep(3);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
	        
	        String htmlFilesDirectory = "./reports/cucumber-html-reports/";
	        String htmlReportPath = htmlFilesDirectory + "overview-features.html";
	        
	        File file = new File(htmlReportPath);
            String content = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
	        
            // Searching and updating title value in overview-features.html file
            String oldtitlevalue = "<title>Cucumber Reports (no 1) - Features Overview</title>";
            String newtitlevalue = "<title>Execution Report Overview</title>";
            // Each replace is literal and changes every occurrence. If the text is not found,
            // nothing changes and nothing is reported. The "(no 1)" in the old title matches
            // buildNumber "1".
            content = content.replace(oldtitlevalue, newtitlevalue);
            
            // Searching and updating header value in overview-features.html file
            String oldheaderdata = "<p class=\"navbar-text navbar-left\">Cucumber Report</p>";
            String newheaderdata = "<p class=\"navbar-text navbar-left\">Execution Report</p>";
            content = content.replace(oldheaderdata, newheaderdata);
            
            // Searching and updating breadcrumb link in overview-features.html file
            String oldfeaturebreadcrumb = "<a href=\"overview-features.html\">Features</a>";
            String newfeaturebreadcrumb = "<a href=\"overview-features.html\">Scenarios</a>";
            content = content.replace(oldfeaturebreadcrumb, newfeaturebreadcrumb);
            
            // Searching and replacing value in overview-features.html file
            String oldsecheadingvalue = "<h2>Features Statistics</h2>";
            String newsecheadingvalue = "<h2>Scenarios Statistics</h2>";
            content = content.replace(oldsecheadingvalue, newsecheadingvalue);
            
            // Searching and replacing value in overview-features.html file
            String oldseccontvalue = "<p>The following graphs show passing and failing statistics for features</p>";
            String newseccontvalue = "<p>The following graphs show passing and failing statistics for scenarios</p>";
            content = content.replace(oldseccontvalue, newseccontvalue);
            
         // Searching and replacing value in overview-features.html file
            String oldspancolumnvalue1 = "<th colspan=\"3\">Scenarios</th>";
            String newspancolumnvalue1 = "<th colspan=\"3\">Scenarios Status</th>";
            content = content.replace(oldspancolumnvalue1, newspancolumnvalue1);
            
            // Searching and replacing value in overview-features.html file
            String oldspancolumnvalue2 = "<th colspan=\"2\">Features</th>";
            String newspancolumnvalue2 = "<th colspan=\"2\"></th>";
            // This blanks the "Features" group header but keeps its two-column span.
            content = content.replace(oldspancolumnvalue2, newspancolumnvalue2);
            
            // Searching and updating header value in overview-features.html file
            String oldfeatureheader = "<th>Feature</th>";
            String newfeatureheader = "<th>Scenario ID</th>";
            // This changes every "<th>Feature</th>" cell on the page, not only the first.
            content = content.replace(oldfeatureheader, newfeatureheader);
            
            // Remove the li elements of the right navbar in overview-features.html file.
            Document doc = Jsoup.parse(content);
            // Every item of the right-hand navbar is removed.
            Elements liElements = doc.select("ul.nav.navbar-nav.navbar-right li");

            if (liElements != null) {
                for (Element li : liElements) {
                    li.remove();
                }
            }
            
            // Select the active li elements
            Elements activeLiElements = doc.select("ol.carousel-indicators li.active");
            
            // Remove the active elements
            activeLiElements.remove();
            
            // Select all li elements in the <ol class="carousel-indicators">
            Elements liChartElements = doc.select("ol.carousel-indicators li");

            // Renumber the data-slide-to values
            for (int i = 0; i < liChartElements.size(); i++) {
                Element li = liChartElements.get(i);
                li.attr("data-slide-to", String.valueOf(i));
            }
            
            //  Select the active div within <div class="carousel-inner">
            Element activeDivElement = doc.select("div.carousel-inner div.item.active").first();
            // Remove the active div
            activeDivElement.remove();
            // Add the "active" class to the first div within <div class="carousel-inner">
	       Element itemDivElement = doc.select("div.carousel-inner div.item").first();
	       itemDivElement.addClass("active");
	       
	     // Get the updated HTML content
           content = doc.toString();
           
           // Define the directory path
           String scnHtmlFilesDirectory = "./reports/cucumber-html-reports/scenario_wise_reports/";
           File directory = new File(scnHtmlFilesDirectory);
           
	       // Get all HTML files in the directory
           File[] htmlFiles = directory.listFiles((dir, name) -> name.toLowerCase().endsWith(".html"));
	       
           // Store missing scenario IDs
           Set<String> missingScenarioIds = new HashSet<>();
	        
           if (htmlFiles != null) {
               // Pattern to match td element with href
               Pattern pattern = Pattern.compile("<td class=\"tagname\"><a href=\"(.*?)\">(.*?)</a></td>");
               Matcher matcher = pattern.matcher(content);
               
               StringBuffer updatedContent = new StringBuffer();

               while (matcher.find()) {
                   String originalHref = matcher.group(1);
                   String scenarioId = matcher.group(2);
                   String newHrefLink = null;

                   // Find a file that starts with the scenario ID
                   for (File htmlFile : htmlFiles) {
                       String fileName = htmlFile.getName();
                       // This strips only the last extension, e.g. "S12_run.html" becomes
                       // "S12_run".
                       String nameWithoutExt = fileName.replaceFirst("[.][^.]+$", ""); // remove the extension

                       // The trailing underscore keeps ID "S1" from matching "S12_run.html". The
                       // first matching file in directory listing order wins.
                       if (nameWithoutExt.startsWith(scenarioId + "_")) {
                           newHrefLink = "./scenario_wise_reports/" + fileName;
                           break;
                       }
                   }

                   if (newHrefLink != null) {
                       // Replace with updated href, keeping original display text
                       String replacement = "<td class=\"tagname\"><a href=\"" + newHrefLink + "\">" + scenarioId + "</a></td>";
                       // quoteReplacement keeps any "$" or "\" in the href or ID literal.
                       matcher.appendReplacement(updatedContent, Matcher.quoteReplacement(replacement));
                   } else {
                       // No match found, keep the original
                       missingScenarioIds.add(scenarioId);
                       // An unmatched cell is written back unchanged and its ID is reported at the
                       // end.
                       matcher.appendReplacement(updatedContent, Matcher.quoteReplacement(matcher.group(0)));
                   }
               }

               // This copies the text after the last match. Without it, the rest of the page would
               // be lost.
               matcher.appendTail(updatedContent);
               content = updatedContent.toString();
           }
           
           // Second pass: each JSON file's base name is replaced everywhere in the page by the
           // first scenario name in that file.
           if (fileList != null) {
        	    for (File jsonFile : fileList) {
        	        try {
        	            // Read the entire content of the JSON file
        	            String jsonText = FileUtils.readFileToString(jsonFile, StandardCharsets.UTF_8);

        	            // Parse the JSON text
        	            JsonArray jsonArray = JsonParser.parseString(jsonText).getAsJsonArray();

        	            // Take the name of the first scenario of the first feature
        	            if (jsonArray.size() > 0) {
        	                JsonObject firstObj = jsonArray.get(0).getAsJsonObject();
        	                JsonArray scenarioElements = firstObj.getAsJsonArray("elements");

        	                if (scenarioElements != null && scenarioElements.size() > 0) {
        	                    JsonObject firstElement = scenarioElements.get(0).getAsJsonObject();
        	                    // If the first scenario has no "name", this throws. The catch
        	                    // below logs it and the loop moves on to the next file.
        	                    String scenarioName = firstElement.get("name").getAsString();

        	                    // Remove the .json extension from the file name
        	                    String fileNameWithoutExt = jsonFile.getName().replaceFirst("(?i)[.]json$", "");

        	                    // Replace all occurrences of the file name in the HTML content
        	                    content = content.replace(fileNameWithoutExt, scenarioName);
        	                }
        	            }
        	        } catch (Exception e) {
        	            // A bad file is logged and skipped; the other files are still processed.
        	            System.err.println("Failed to read or parse JSON: " + jsonFile.getName());
        	            e.printStackTrace();
        	        }
        	    }
        	}
           
           // Writing back the updated content to the file
           FileUtils.writeStringToFile(new File(htmlReportPath), content, StandardCharsets.UTF_8);
           
           // Output missing scenario IDs
           if (!missingScenarioIds.isEmpty()) {
               // Each ID is listed once, because the set drops duplicates. Their order is not
               // fixed.
               System.out.println("\u26a0\ufe0f Missing HTML files for these scenario IDs:");
               for (String id : missingScenarioIds) {
                   System.out.println(" - " + id);
               }
           }
	    }
}

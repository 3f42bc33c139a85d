package reusableLibrary;

import com.aventstack.extentreports.ExtentReports;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Runs the scenarios returned by generic_library one thread per scenario, then builds and
 * rearranges the reports.
 */
public class driverTest {
	
	/** Counter of thread slots in use during execution. */
	public static int thCnt;
	
	/** Tag used to control which scenarios should be executed. */
	public static String tagRun;
	
	/** User who triggered the execution. */
	public static String executedBy;
	
	/** Execution type: S = serial, P = parallel */
	public static String executionType;
	
	/** Configuration loader object. */
	private static configReader configReader;
	
	/** Properties loaded from testConfig.properties file. */
	public static Properties prop;
	
	/** Unique run identifier generated using timestamp. */
	public static String runName;
	
	/** Flag indicating whether execution should run. */
	public static String isExecution;
	
	/** Flag indicating whether previous outputs should be deleted. */
	public static String isDelete;
	
	public static void main(String[] args) throws InterruptedException, IOException {

		driverTest dt = new driverTest();
		dt.trigger_execution(args);

	}
	
	/**
	 * Entry method responsible for executing test scenarios.
	 *
	 * @param args optional runtime settings as comma-separated key=value pairs; when given, they
	 *             replace testConfig.properties before the run
	 * @throws InterruptedException if execution is interrupted
	 * @throws IOException if IO issues occur during execution
	 */
	public void trigger_execution(String[] args) throws InterruptedException, IOException {

		int threadCnt = 1;
		int noof_sce_toexecute = 0;
		int sceCnt = 0;
		boolean overallExeRunStatus = true;

		ResultSet exe_bat_rs;
		List<Thread> threads = new ArrayList<Thread>();
		
		if(args.length > 0) {
			configReader.generatePropertyFile(String.join(",", args));
		}
		
		// specify the tool / tags for your execution
		tagRun = "regression";
		executedBy = "TST100";
		executionType = "S";
		
		// Generating run name as unique using timestamp
		runName = String.valueOf(Instant.now().toEpochMilli());
		
		isExecution = "true";
		isDelete = "false";

		// The type is matched ignoring case. Any value other than S or P keeps one thread.
		if(executionType.toLowerCase().equals("s")) {		// Serial execution
			threadCnt = 1;
		} else if(executionType.toLowerCase().equals("p")) {	// Parallel execution
			threadCnt = 2;
		}
		
		new generic_library();
		// The result set must be scrollable, because last() and first() are called on it below.
		exe_bat_rs = generic_library.init_execution(tagRun, executedBy);

		if(exe_bat_rs != null) {
			try {
				
				if(threadCnt > 1) {
					// Serial runs keep thCnt fixed at 1. Parallel runs start at 0 and raise it
					// before each slot check.
					thCnt = 0;
				} else if(threadCnt == 1) {
					thCnt = 1;
				}
				
				
				// Moving to the last row makes getRow() the row count, e.g. 5 rows gives 5.
				// first() then returns to row 1 for the loop.
				exe_bat_rs.last();
				noof_sce_toexecute = exe_bat_rs.getRow();
				exe_bat_rs.first();
				
				if(noof_sce_toexecute > 0) {
					while(true){

						if(threadCnt > 1) {
							thCnt++;
						}
						
						// sceCnt is raised on every pass, whether or not a scenario is started.
						sceCnt++;
						
						if(thCnt <= threadCnt) {
							
							String sce_id = exe_bat_rs.getString("SCN_ID");
							
							ExtentReports testReport = ExtentReportNG.setupExtentReport(sce_id);
							
							scenarioExecutor sceExe = new scenarioExecutor(exe_bat_rs, testReport);
							Thread worker = new Thread(sceExe);
							worker.setName(sce_id);
							// Two second pause before each scenario thread starts.
							Thread.sleep(2000);
							
							worker.start();
							
							threads.add(worker);
							
							// Check if the current scenario is the last
							if(exe_bat_rs.isLast()) {
								overallExeRunStatus = false;
							}
							
							exe_bat_rs.next();
						} else {
							if(threadCnt > 1) {
								thCnt--;
							}
						}
						
						// Sleep threads based on thread count. Those are waiting at this stage until there is free thread available from other threads.
						
						int running = 0;
						
						// Polls once a second until fewer than threadCnt threads are alive. In
						// serial mode, this waits for the previous scenario to end.
						while(true) {
							running = 0;
							for(Thread thread : threads) {
								if(thread.isAlive()) {
									running++;
								}
							}
							
							Thread.sleep(1000);
							
							if(running < threadCnt) {
								break;
							}
						}
						
						if(threadCnt > 1) {
							thCnt--;
						}
						
						// The loop ends once the last row has been started, or once sceCnt reaches
						// the row count.
						if(overallExeRunStatus) {
							if(sceCnt >= noof_sce_toexecute) {
								break;
							}
						} else {
							break;
						}
					}

					// All scenarios must finish before any report is built. The message is printed
					// once per joined thread.
					for(Thread thread : threads) {
						thread.join();
						System.out.println("All threads closed ");
					}
					
					Date currentDate = new Date();
					Timestamp timestampStart = new Timestamp(currentDate.getTime());
					System.out.println(timestampStart+ " - Automation Summary Report generation is in progess!!! ");
					
					// The order matters: the Cucumber report must exist first. modifyExtentHTML
					// links to TestExecutionReport.html, which cucumberHTMLFileMover then creates
					// by renaming overview-features.html.
					CucumberReportGeneration.generateCucumberReport();
					
					// Add the dashboard link to the scenario wise reports
					modifyExtentHTML();
					
					// Method to remove individual HTML file from overall summary folder and moving
					cucumberHTMLFileMover();
					
					
					Date currentDateEnd = new Date();
					Timestamp timestampEnd = new Timestamp(currentDateEnd.getTime());
					System.out.println(timestampEnd+ " - Automation Summary Report generated successfully!!! ");

				} else {
					System.out.println("No scenarios to execute");
				}
				// Closing the batch query's statement also closes exe_bat_rs.
				exe_bat_rs.getStatement().close();

			} catch (SQLException e) {

				e.printStackTrace();
			}
		} 
		else{
			System.out.println("No scenario to execute...");
		}

	}
	
    
	
    /**
     * Removes the search box from each scenario report and adds a Dashboard link to the summary
     * page.
     */
    public static void modifyExtentHTML() throws IOException {
        // Define the directory path
        String scnHtmlFilesDirectory = "./reports/cucumber-html-reports/scenario_wise_reports/";
        File directory = new File(scnHtmlFilesDirectory);

        // Get all HTML files in the directory
        File[] htmlFiles = directory.listFiles((dir, name) -> name.toLowerCase().endsWith(".html"));

        if (htmlFiles != null) {
            for (File htmlFile : htmlFiles) {
                try {
                    // Parse the HTML file using Jsoup
                    Document document = Jsoup.parse(htmlFile, "UTF-8");

                    // Select the elements with classes "search-box" and "search-input"
                    Elements searchElements = document.select("ul.nav-left li.search-box, ul.nav-left li.search-input");

                    // Remove the selected elements from the document
                    searchElements.remove();

                    // Create the custom link with the correct relative path
                    String relativePath = computeRelativePath(htmlFile, "./reports/cucumber-html-reports/TestExecutionReport.html");
                    // For a file in scenario_wise_reports, the link becomes
                    // "../TestExecutionReport.html".
                    String customLink = "<a href='" + relativePath + "' class='badge badge-primary'>Dashboard</a>";

                 // Select the <ul class="nav-left"> element
                    Element navLeftUl = document.select("ul.nav-left").first();

                    // Parse the customLink back into an Element (since the string is HTML)
                    Element customLinkElement = Jsoup.parse(customLink).select("a").first();
                    
                    // Append the custom link to the <ul class="nav-left">
                    if (navLeftUl != null) {
                        // If there is no nav-left list, no link is added, but the search removal
                        // is still saved.
                        navLeftUl.appendChild(customLinkElement);
                    }
                    
                    String modifiedHtml = document.outerHtml();

                    // Save the modified HTML back to the file
                    FileUtils.writeStringToFile(htmlFile, modifiedHtml, "UTF-8");

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Helper method to compute the relative path from a file to another file
    public static String computeRelativePath(File from, String to) {
        String fromPath = from.getParentFile().getAbsolutePath();
        String toPath = new File(to).getAbsolutePath();

        Path fromPathObj = Paths.get(fromPath);
        // Backslashes become "/" so the result works as an href.
        return fromPathObj.relativize(Paths.get(toPath)).toString().replace("\\", "/");
    }
    
 ///Method to remove individual HTML file from overall summary folder and moving
    public static void cucumberHTMLFileMover() {
    	
    	String sourceDirectoryPath = "./reports/cucumber-html-reports/";
        String destinationDirectoryPath = "./reports/cucumber-html-reports/others/";
        // This page stays in place and is renamed below instead of being moved.
        String excludedFileName = "overview-features.html";
        
     // Create Path objects for the source and destination directories
        Path sourceDirectory = Paths.get(sourceDirectoryPath);
        if (!Files.exists(sourceDirectory) || !Files.isDirectory(sourceDirectory)) {
            System.err.println("Source directory does not exist or is not a directory.");
            return;
        }

        Path destinationDirectory = Paths.get(destinationDirectoryPath);
        if (!Files.exists(destinationDirectory)) {
            try {
                Files.createDirectories(destinationDirectory);
            } catch (IOException e) {
                System.err.println("Error creating the destination directory: " + e.getMessage());
                return;
            }
        }
        
     // Try to get a list of all files in the source directory with the specified extension
        try (Stream<Path> listing = Files.list(sourceDirectory)) {
            // Only top-level .html files are moved. Subfolders such as scenario_wise_reports are
            // not affected.
            List<Path> htmlFiles = listing
                    .filter(path -> path.getFileName().toString().toLowerCase().endsWith(".html"))
                    .filter(path -> !path.getFileName().toString().equals(excludedFileName))
                    .collect(Collectors.toList());
            
         // Move each file to the destination directory
            for (Path htmlFile : htmlFiles) {
                Path destinationPath = destinationDirectory.resolve(htmlFile.getFileName());
                // REPLACE_EXISTING lets a rerun overwrite earlier copies in others/.
                Files.move(htmlFile, destinationPath, StandardCopyOption.REPLACE_EXISTING);
            }
            
         // Rename the excluded file to "TestExecutionReport.html"
            Path excludedFilePath = sourceDirectory.resolve(excludedFileName);
            Path newFilePath = sourceDirectory.resolve("TestExecutionReport.html");
            // If overview-features.html is missing, this throws. The catch below only logs it.
            Files.move(excludedFilePath, newFilePath, StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException e) {
        System.err.println("Error moving files: " + e.getMessage());
        e.printStackTrace();
    }
    	
    }
    
/**
 * Copies ./reports into a timestamped backup, deletes and recreates it, then trims old backups.
 */
public static void reportFolderCleanup() throws IOException {
		
		Date currentDate = new Date();
		Timestamp timestampStart = new Timestamp(currentDate.getTime());
		System.out.println(timestampStart + " Backup report folders and files started");
		
		String reportFolderPath = "./reports/";
		
		// Checking if report folder exists
		
		File reportFolder = new File(reportFolderPath);
		if(reportFolder.exists()) {
			backupAndDeleteFolder(reportFolderPath);
		}
		
		// As deleteFolderContents method deleted report folder along with files, we are recreating it using below command.
		reportFolder.mkdirs();
		
		// Below function will clean up extra backups as per property file.
		cleanUpOldBackups();
		
		Date currentDateEnd = new Date();
		Timestamp timestampEnd = new Timestamp(currentDateEnd.getTime());
		System.out.println(timestampEnd + " Backup report folders and files completed");
						
	}

	// Method to copy a folder and its files to a backup folder and delete the original
	public static void backupAndDeleteFolder(String reportFolder) throws IOException {
		
	    // Copying report folders to reports backup folder.
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
	    Date date = new Date();
	    // The name has one-second resolution, so two backups in the same second share a folder and
	    // are merged.
	    String backupFolderPath = "./reports_backup/backup_" + sdf.format(date);
	    
	    // Ensuring the destination directory exists
	    Files.createDirectories(Paths.get(backupFolderPath));
	    
	    File jsonFolder = new File(reportFolder);
	    
	    if(jsonFolder.exists()) {
	    	// "./reports/" resolves to the name "reports", so the copy goes to
	    	// backup_<time>/reports.
	    	FileUtils.copyDirectory(jsonFolder, new File(backupFolderPath, jsonFolder.getName()));
	    	
	    	// Delete the contents of the source folder after copying
	    	deleteFolderContents(reportFolder);
	    }
	}
	
	/**
	 * Deletes recursively, bottom-up. Failures from File.delete are not checked.
	 */
	private static void deleteFolderContents(String folderPath) throws IOException {
		
		File folder = new File(folderPath);
	    File[] files = folder.listFiles();
	    
	    for (File file : files) {
	        if (file.isDirectory()) {
	        	deleteFolderContents(file.getAbsolutePath());
	        } else {
	            file.delete();
	        }
	    }
	    
	    // Delete the folder itself after deleting its contents
	    folder.delete();
	}
	
	// Deletes the report backups beyond the number configured in the property file.
	public static void cleanUpOldBackups() throws IOException {
		
		String backupFolderPath = "./reports_backup/";
		
		FilenameFilter backupFolderFilter = (dir, name) -> name.startsWith("backup_");
		
		File backupFolder = new File(backupFolderPath);
		    
	    File[] backupFolders = backupFolder.listFiles(backupFolderFilter);
	    if (backupFolders != null) {
	    	
	        List<File> backupFoldersList = new ArrayList<>(Arrays.asList(backupFolders));
	        
	        // Newest backups first
	        backupFoldersList.sort((o1, o2) -> Long.compare(o2.lastModified(), o1.lastModified()));
	    
	        configReader = new configReader();
	        // This also replaces the static prop of both driverTest and configReader.
	        prop = configReader.init_prop();
	        
	        // noofreportbackups must be an integer giving the number of backups to keep. For
	        // example, with 5 backups and a value of 3, the fourth and fifth newest are deleted.
	        int backupNo = Integer.parseInt(prop.getProperty("noofreportbackups"));
	        
	        // Delete older backups
	        for (int i = backupNo; i < backupFoldersList.size(); i++) {
	        	deleteFolderContents(backupFoldersList.get(i).getAbsolutePath());
	            System.out.println("Backup folder deleted: " + backupFoldersList.get(i).getAbsolutePath());
	        }
	    } else {
	        System.out.println("No backup folders found.");
	    }
		
		
	}

	
}

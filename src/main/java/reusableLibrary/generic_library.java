/*
 * Runs a database-driven test batch: it loads configuration, opens the database connection, picks
 * the scenarios flagged for execution, and serves scrollable result sets for scenario steps, API
 * steps, run-time data and common data. Static fields carry state between calls:
 * get_scenario_steps stores the dataset ID that insert_run_data, get_run_data and select_run_data
 * put into their WHERE clauses, so it has to run before them. Values captured during a run are
 * upserted into RUN_TIME_DATA and read back as a map or one at a time. It also inserts a customer
 * row over a second connection, starts browsers and creates HTML reports.
 */
package reusableLibrary;

import com.aventstack.extentreports.ExtentReports;
import com.aventstack.extentreports.ExtentTest;
import com.aventstack.extentreports.reporter.ExtentSparkReporter;
import com.github.javafaker.Faker;
import com.github.javafaker.service.FakeValuesService;
import com.github.javafaker.service.RandomService;

import java.io.IOException;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.openqa.selenium.WebDriver;

/**
 * Static fields are shared by every instance, so a value set through one instance, such as the
 * dataset ID, is seen by all others in the same JVM.
 */
public class generic_library {
    public static String scenario_name;
    public static String scenario_desc;
    /**
     * Written by get_scenario_steps and used as the DATASET_ID filter or column value by every
     * run-data read and write; it stays null until that method has run.
     */
    private static String dataSetID;

    /**
     * Refreshed from driverTest.executedBy at the start of each run-data method rather than taken
     * from the init_execution argument.
     */
    private static String executedBy;
    public static String exeDay;
    public static int stepCnt;
    public static String stepDesc;
    util utilLib = new util();

    public static ExtentTest scenarioTest;
    private static String runName;

    private static configReader configReaderLoader;
    /**
     * Filled by init_execution and reloaded by insert_extCustomer; passed to the database setup
     * calls.
     */
    public static Properties prop;
    /**
     * Replaced with a new factory on every launchBrowser call.
     */
    private driverFactory driverFactory;
    public WebDriver driver;
    /**
     * Set by create_new_report; each call replaces both the reporter and the ExtentReports
     * instance.
     */
    public ExtentSparkReporter sparkReport;
    public ExtentReports testReport;


    /**
     * Loads configuration, opens the main connection, then runs the batch query. The row count is
     * found by jumping to the last row, which works because prepare_testbatch asks for a
     * scroll-sensitive result set. An empty set is still returned rather than null, and a
     * non-empty one comes back with its cursor already on the first row, not before it.
     */
    public static ResultSet init_execution(String tag, String executedBy) throws IOException {
        configReaderLoader = new configReader();
        prop = configReaderLoader.init_prop();
        ResultSet exe_bat_rs = null;
        //Initialise the DB Connection

        dbRepository dbConnect = new dbRepository() ;
        System.out.println("startup - creating DB connection");
        dbConnect.init_dbConnection(prop);
        exe_bat_rs = prepare_testbatch(tag, executedBy);
        // A failed batch query gives null, which the caller reports as nothing to execute.
        if (exe_bat_rs == null) {
        	return null;
        }

        //Get the count of records in the execution record set - exe_bat_rs to see if its not empty
        try {
            // Move the cursor to the last row of the result set
            exe_bat_rs.last();

            // Get the number of rows
            int rCnt = exe_bat_rs.getRow();

            // If row count > 0 (there are rows in result set) then clean up the report folder
            if (rCnt > 0) {
            	// Cleanup is skipped when no rows match, so the report folder is left as it is for
            	// an empty batch.
            	driverTest.reportFolderCleanup();
                System.out.println("TOTAL NO.OF SCENARIOS SELECTED FOR EXECUTION : " + rCnt);
            }
            // Move the cursor back to the first row
            exe_bat_rs.first();

        } catch (SQLException e) {

            // Handle any SQL exceptions
            e.printStackTrace();
        }

        // Return the execution record set to the calling program
        return exe_bat_rs;
    }

    /**
     * Builds the RUNCHART query for rows with EXECUTE = 'Y' whose TAG contains the given text,
     * ordered by EXECUTION_SEQUENCE. A blank or null executor drops the user filter by putting 1=1
     * in its place, so every user's rows match. Returns null when the statement can't be prepared,
     * and also when executing it fails.
     */
    public static ResultSet prepare_testbatch(String tag, String executedBy)
    {
        // Whitespace-only names count as blank: "  " gives false, so the query is not limited to
        // one user.
        boolean filterByUser = executedBy != null && !executedBy.trim().isEmpty();
        String executedByCondition = filterByUser
                ? "EXECUTED_BY = ?"
                : "1=1"; // matches all rows
        // set the execute Query
        String sce_exe_lst = "SELECT * FROM RUNCHART WHERE EXECUTE = 'Y' AND "+executedByCondition+" AND TAG LIKE ? ORDER BY EXECUTION_SEQUENCE";
        PreparedStatement st = null;
        try {            
        	// The scroll-sensitive type is what lets init_execution call last() and first() on the
        	// result.
        	st = dbRepository.conn.prepareStatement(sce_exe_lst, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
        	// Placeholder numbering shifts with the filter: with an executor, executedBy is bound
        	// at 1 and the tag at 2; without one the tag is bound at 1, because "EXECUTED_BY = ?"
        	// is then absent from the query.
        	int paramIndex = 1;
        	if (filterByUser) {
        		st.setString(paramIndex++, executedBy);
        	}
        	// Wrapping in % turns the LIKE into a substring match, so tag "smoke" also matches a
        	// TAG value "smoke_regression".
        	st.setString(paramIndex, "%" + tag + "%");
        }
        catch (SQLException sqlEx)
        {
            sqlEx.printStackTrace();
            return null;
        }

        // Initialise the resultSet
        ResultSet rs = null;
        try {
        	
        	rs = st.executeQuery();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        //pass the result set to the caller
        return rs;
    }

    /**
     * Returns the non-skipped steps of one scenario, ordered by function, iteration, iteration
     * step and step sequence, so callers get them in execution order. Before querying, it stores
     * ds_id and executionDay in the static fields, which later run-data calls rely on for the
     * dataset filter.
     */
    public ResultSet get_scenario_steps(String sce_id, String ds_id, String module, String executionDay)
    {
        // set the execute Query
        String sce_exe_lst="SELECT SCN_ID, FUNC_NAME, STEP_SEQUENCE, STEP_DESCRIPTION, SCREEN_NAME, FIELD_NAME, KEYWORD, FIELD_TYPE, LOCATOR, SKIP_STEP, SKIP_SS, HARD_ASSERT, DATA FROM SCN_STEPS_AUTOMATION WHERE SCN_ID = ? AND SKIP_STEP='N' ORDER BY SCN_ID ASC, FUNC_SEQUENCE ASC, ITERATION ASC, ITERATION_SEQUENCE ASC, STEP_SEQUENCE ASC";
        PreparedStatement st = null;
        try
        {
        	st = dbRepository.conn.prepareStatement(sce_exe_lst, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
        	st.setString(1, sce_id);
        }
        catch (SQLException sqlEx)
        {
            sqlEx.printStackTrace();
        }
        //Store the dataset ID and execution day globally so that other functions can use them
        dataSetID = ds_id;
        exeDay = executionDay;

        ResultSet rs = null;
        // Initialise the resultSet
        try 
        {
        	rs = st.executeQuery();
        } catch (SQLException e) 
        {
            e.printStackTrace();
        }
        //pass the result set to the caller
        return rs;
    }

    /**
     * Fetches the API rows matching both scenario and step ID; the result is scrollable like the
     * other lookups.
     */
    public ResultSet get_api_steps(String sce_id, String step_id)
    {
        String sce_exe_lst = "select * from API where SCN_ID = ? and STEP_ID = ?";
        PreparedStatement st = null;
        try
        {
        	st = dbRepository.conn.prepareStatement(sce_exe_lst, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
        	st.setString(1, sce_id);
        	st.setString(2, step_id);
        }
        catch (SQLException sqlEx)
        {
            sqlEx.printStackTrace();
        }
        ResultSet rs = null;
        try {
        	rs = st.executeQuery();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return rs;

    }

    /**
     * Upserts one run-time variable, keyed by scenario, variable name, executor, dataset ID, run
     * name and iteration: a COUNT(*) on those six columns chooses UPDATE when a row exists and
     * INSERT otherwise. The value is trimmed before storing, and the executor, run name and flags
     * come from driverTest. All three statements are prepared up front and closed together by the
     * try-with-resources.
     */
    public void insert_run_data(String scn_id, String variable_name, String data, int iteration) {
        String selectQuery = "SELECT COUNT(*) FROM RUN_TIME_DATA WHERE SCN_ID = ? AND VARIABLE_NAME = ? AND EXECUTED_BY = ? AND DATASET_ID = ? AND RUN_NAME = ? AND ITERATION = ?";
        String insertQuery = "INSERT INTO RUN_TIME_DATA (SCN_ID, VARIABLE_NAME, DATA, EXECUTED_BY, DATASET_ID, RUN_NAME, ITERATION, IS_EXECUTION, DO_NOT_DELETE, EXECUTED_DATE) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, SYSTIMESTAMP)";
        String updateQuery = "UPDATE RUN_TIME_DATA SET DATA = ?, IS_EXECUTION = ?, DO_NOT_DELETE = ?, EXECUTED_DATE = SYSTIMESTAMP WHERE SCN_ID = ? AND VARIABLE_NAME = ? AND EXECUTED_BY = ? AND DATASET_ID = ? AND RUN_NAME = ? AND ITERATION = ?";
        
        executedBy = driverTest.executedBy;
        // Only the exact lowercase string "true" maps to Y; "TRUE" or "yes" both store N.
        String isExecution = driverTest.isExecution.equals("true") ? "Y" : "N";
        String doNotDelete = driverTest.isDelete.equals("true") ? "Y" : "N";

        try (
                PreparedStatement selectStatement = dbRepository.conn.prepareStatement(selectQuery);
                PreparedStatement insertStatement = dbRepository.conn.prepareStatement(insertQuery);
                PreparedStatement updateStatement = dbRepository.conn.prepareStatement(updateQuery)
        ) {
            selectStatement.setString(1, scn_id);
            selectStatement.setString(2, variable_name);
            selectStatement.setString(3, executedBy);
            selectStatement.setString(4, dataSetID);
            selectStatement.setString(5, driverTest.runName);
            selectStatement.setInt(6, iteration);

            ResultSet resultSet = selectStatement.executeQuery();
            // A count of 1 or more picks the update; since COUNT(*) always returns one row, next()
            // is true whenever the query succeeds.
            if (resultSet.next() && resultSet.getInt(1) > 0) {
                // Record exists, perform update
            	updateStatement.setString(1, data.trim());
                updateStatement.setString(2, isExecution);
                updateStatement.setString(3,doNotDelete);
                updateStatement.setString(4, scn_id);
                updateStatement.setString(5, variable_name);
                updateStatement.setString(6, executedBy);
                updateStatement.setString(7, dataSetID);
                updateStatement.setString(8, driverTest.runName);
                updateStatement.setInt(9, iteration);

                updateStatement.executeUpdate();
            } else {
                // Record does not exist, perform insertion
                insertStatement.setString(1, scn_id);
                insertStatement.setString(2, variable_name);
                insertStatement.setString(3, data.trim());
                insertStatement.setString(4, executedBy);
                insertStatement.setString(5, dataSetID);
                insertStatement.setString(6, driverTest.runName);
                insertStatement.setInt(7, iteration);
                insertStatement.setString(8, isExecution);
                insertStatement.setString(9,doNotDelete);

                insertStatement.executeUpdate();
            }

        } catch (SQLException e) {
            e.printStackTrace();
            // The caller must not go on as if the value were stored.
            throw new RuntimeException(e);
        }
    }


    /**
     * Creates a customer on the second connection from four caller values and the run's branch
     * date, filling address fields with random data. It returns "Warning" when the customer number
     * already exists, "Success" when a row was inserted and "Fail" otherwise, including when the
     * insert throws. The list must hold at least four entries, in the order number, type, name,
     * short name, and the scenario's run data must contain "brdate", or parsing fails.
     */
    public String insert_extCustomer(String sce_id, List<String> variableValues) throws SQLException {
        // Configuration is reloaded on every call so prop is set even when init_execution was not
        // run first.
        configReaderLoader = new configReader();
        prop=configReaderLoader.init_prop();

        String successQuery = "Fail";

        // Gets the variable data from run_time_data using scn_id, Executed_by and dataset_id
        Map<String, String> runData = get_run_data(sce_id);

        DateTimeFormatter inputFormatter = DateTimeFormatter.ofPattern("MMMM d, yyyy");
        DateTimeFormatter outputFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");

        // Stores the values to the corresponding variables
        String dCustNo = variableValues.get(0);
        String dCustType = variableValues.get(1);
        String dCustName = variableValues.get(2);
        String dCustShortName = variableValues.get(3);
        // brDate must be a full month name, a day, a comma and a four-digit year, matching
        // inputFormatter; it is then converted to the yyyy-MM-dd form that Date.valueOf needs.
        String brDate = runData.get("brdate");

        // change customer type to C/I/B
        if(dCustType.toUpperCase().equals("CORPORATE")){
            // Matching ignores case, so "corporate" also becomes C; any other type text is stored
            // unchanged.
            dCustType = "C";
        }
        else if(dCustType.toUpperCase().equals("INDIVIDUAL")) {
            dCustType = "I";
        }
        else if(dCustType.toUpperCase().equals("BANKS")){
            dCustType = "B";
        }

        // Parse the string into a LocalDate object
        LocalDate localDate = LocalDate.parse(brDate, inputFormatter);

        // Format the LocalDate to the output pattern
        String formattedDate = localDate.format(outputFormatter);

        // The same user ID is stored as both maker and checker of the new row.
        String userId = configReader.prop.getProperty("elcm_userId").toString();

        // Create a Faker instance with Indian locale
        Locale indiaLocale = new Locale("en-IND");
        Faker faker = new Faker(indiaLocale);

        // Create a FakeValuesService with Indian locale
        FakeValuesService fakeValuesService = new FakeValuesService(indiaLocale, new RandomService());

        // Generate required data randomly
        String streetAddress = faker.address().streetAddress();
        String secondaryAddress = faker.address().secondaryAddress();
        String city = faker.address().city();
        faker.address().state();
        // Six random digits, for example 482913.
        String postalCode = fakeValuesService.regexify("[0-9]{6}");

        // The second connection is opened lazily and reused while it stays open.
        if (dbRepository.conn2 == null || dbRepository.conn2.isClosed()) {
            dbRepository.init_elcmDbConnection(prop);
        }

        // Check if the customer data already exists in the database table
        if (customerExistsInTable(dCustNo)) {
            // Customer data already exists, print a warning and return without inserting
            System.out.println("Warning: Customer already exists. Insertion skipped.");
            return "Warning"; // Indicate failure due to existing data
        } else {
            // Thirty-one placeholders are bound by position below; adding or removing a column
            // means renumbering every later set call.
            String query = "INSERT INTO STZM_CORE_CUSTOMER (SOURCE_SYSTEM, SOURCE_SYSTEM_CUST_NO, CUSTOMER_NO, HOST_CODE, CUSTOMER_TYPE, CUSTOMER_NAME1, SHORT_NAME, ADDRESS_LINE1, ADDRESS_LINE2, ADDRESS_LINE3, ADDRESS_LINE4, PINCODE, COUNTRY, LANGUAGE, NATIONALITY, DECEASED, FROZEN, WHEREABOUTS_UNKNOWN, RM_ID, SANCTIONS_CHECKS_REQUIRED, RECORD_STAT, AUTH_STAT, MOD_NO, MAKER_ID, MAKER_DT_STAMP, CHECKER_ID, CHECKER_DT_STAMP, ONCE_AUTH, ACCESS_GROUP, IS_FORGOTTEN, STAFF) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

            try (PreparedStatement statement = dbRepository.conn2.prepareStatement(query)) {
                statement.setString(1, "ELCM");
                statement.setString(2, dCustNo);
                statement.setString(3, dCustNo);
                statement.setString(4, "HOST1");
                statement.setString(5, dCustType);
                statement.setString(6, dCustName);
                statement.setString(7, dCustShortName);
                statement.setString(8, streetAddress);
                statement.setString(9, secondaryAddress);
                // Columns 10, 19 and 29 are written as NULL.
                statement.setNull(10, Types.NULL);
                statement.setString(11, city);
                statement.setString(12, postalCode);
                statement.setString(13, "IN");
                statement.setString(14, "ENG");
                statement.setString(15, "IN");
                statement.setString(16, "N");
                statement.setString(17, "N");
                statement.setString(18, "N");
                statement.setNull(19, Types.NULL);
                statement.setString(20, "N");
                // From here to the end every value is a fixed literal except the user ID and the
                // branch date.
                statement.setString(21, "O");
                statement.setString(22, "A");
                statement.setInt(23, 1);
                statement.setString(24, userId);
                // Both maker and checker stamps use the branch date, not the current time.
                statement.setDate(25, Date.valueOf(formattedDate));
                statement.setString(26, userId);
                statement.setDate(27, Date.valueOf(formattedDate));
                statement.setString(28, "Y");
                statement.setNull(29, Types.NULL);
                statement.setString(30, "N");
                statement.setString(31, "N");

                System.out.println("SQL: " + statement);

                int rowsInserted = statement.executeUpdate();
                // An executeUpdate result of 0 leaves the result at "Fail".
                if (rowsInserted > 0) {
                    successQuery = "Success";
                    System.out.println("External customer - " + dCustNo + " is inserted successfully.");
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return successQuery;
    }


    // Method to check if the customer data already exists in the database table
    private boolean customerExistsInTable(String dCustNo) throws SQLException {
        // Queries the second connection, so conn2 must be open; insert_extCustomer opens it before
        // calling.
        String query = "SELECT COUNT(*) FROM STZM_CORE_CUSTOMER WHERE CUSTOMER_NO = ?";

        try (PreparedStatement statement = dbRepository.conn2.prepareStatement(query)) {
            statement.setString(1, dCustNo);
            ResultSet resultSet = statement.executeQuery();
            if (resultSet.next()) {
                int count = resultSet.getInt(1);
                return count > 0; // Return true if data exists, false otherwise
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return false; // Return false in case of any issues
    }

    // Method to get the run-time variable data stored for the given sce_id
    public Map<String, String> get_run_data(String sce_id) {
        // An empty map is returned when nothing matches or when the statement fails, so callers
        // never get null.
        Map<String, String> variableValues = new HashMap<>();

        executedBy = driverTest.executedBy;
        System.out.println("Inside get_run_data :" + executedBy+ " - " + dataSetID);
        // Define the query to retrieve data from the table
        String sce_exe_lst = "select * from RUN_TIME_DATA where SCN_ID = ? AND EXECUTED_BY = ? AND DATASET_ID = ?";
        PreparedStatement st = null;
        try
        {
        	// Only scenario, executor and dataset are filtered, so rows from different run names
        	// or iterations with the same variable name fall into one map key; the last row read
        	// wins, and with no ORDER BY the database decides which is last.
        	st = dbRepository.conn.prepareStatement(sce_exe_lst, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
        	st.setString(1, sce_id);
        	st.setString(2, executedBy);
        	st.setString(3, dataSetID);
        }
        catch (SQLException sqlEx)
        {
            sqlEx.printStackTrace();
            return variableValues;
        }
        ResultSet rs = null;
        // Closing the statement also closes its result set, so no cursor stays open.
        try (PreparedStatement query = st) {
        	rs = st.executeQuery();

            while (rs.next()) {
                String variableName = rs.getString("VARIABLE_NAME");
                String variableValue = rs.getString("DATA");
                variableValues.put(variableName, variableValue);
            }
            return variableValues;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return variableValues;
    }


    /**
     * Reads one variable's DATA for the current executor and dataset as a scrollable result set;
     * run name and iteration are not filtered, so several rows can come back.
     */
    public ResultSet select_run_data(String sce_id, String var_name) {
        executedBy = driverTest.executedBy;
        System.out.println("Inside get_run_data :" + executedBy + " - " + dataSetID);
        String exec = "SELECT DATA FROM RUN_TIME_DATA WHERE SCN_ID = ? AND VARIABLE_NAME = ? AND EXECUTED_BY = ? AND DATASET_ID = ?";
        PreparedStatement st = null;
        try
        {
        	st = dbRepository.conn.prepareStatement(exec, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
        	st.setString(1, sce_id);
        	st.setString(2, var_name);
        	st.setString(3, executedBy);
        	st.setString(4, dataSetID);
        }
        catch(SQLException sqlEx)
        {
            sqlEx.printStackTrace();
        }

        ResultSet rs = null;
        try {
        	rs = st.executeQuery();
        }
        catch(SQLException e)
        {
            e.printStackTrace();
        }

        return rs;
    }

    /**
     * Looks up a shared value by name in COMMON_DATA, not tied to scenario, executor or dataset.
     */
    public ResultSet select_common_data(String var_name)
    {
        String exec = "SELECT DATA FROM COMMON_DATA WHERE VARIABLE_NAME = ?";
        PreparedStatement st = null;
        try
        {
        	st = dbRepository.conn.prepareStatement(exec, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
        	st.setString(1, var_name);
        }
        catch(SQLException sqlEx)
        {
            sqlEx.printStackTrace();
        }
        ResultSet rs = null;
        try {
			rs = st.executeQuery();
		} catch (SQLException e) {
			e.printStackTrace();
		}
        return rs;
    }


    public WebDriver launch_Browser()
    {
        // Alias that delegates to launchBrowser.
        return launchBrowser();
    }

    public WebDriver launchBrowser(){
        // The browser name is read from the configReader properties under the key "browser" and
        // passed to a fresh driverFactory.
        String browserName = configReader.prop.getProperty("browser");
        driverFactory = new driverFactory();
        return driverFactory.init_driver(browserName);
    }

    public void quitBrowser(WebDriver driver){
        // Ends the session of the driver passed in, which need not be the driver field.
        driver.quit();
    }

    /**
     * Builds a new ExtentReports with a Spark HTML reporter writing under
     * logs/Scenario_Wise_Reports in the working directory.
     */
    public ExtentReports create_new_report()
    {
        testReport = new ExtentReports();
        String basePath = System.getProperty("user.dir");
        // Epoch seconds make the file name unique per second, e.g. 1700000000 gives
        // testReport_1700000000.html; two calls within the same second target the same file.
        long timeStmp = Instant.now().getEpochSecond();
        sparkReport = new ExtentSparkReporter(basePath + "/logs/Scenario_Wise_Reports/testReport_"+timeStmp+".html");
        testReport.attachReporter(sparkReport);
        return testReport;
    }

}

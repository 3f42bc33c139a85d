package reusableLibrary;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Opens the JDBC connections named in testConfig.properties: conn for the automation tables and
 * conn2 for the ELCM customer database.
 */
public class dbRepository {

	/** Connection to the automation tables (RUNCHART, SCN_STEPS_AUTOMATION, API, RUN_TIME_DATA, COMMON_DATA). */
	public static Connection conn;

	/** Connection to the ELCM customer database (STZM_CORE_CUSTOMER). */
	public static Connection conn2;

	public void init_dbConnection(Properties prop) {
		conn = connect(prop, "db_url", "db_user", "db_password");
	}

	public static void init_elcmDbConnection(Properties prop) {
		conn2 = connect(prop, "elcm_db_url", "elcm_db_user", "elcm_db_password");
	}

	// A failed connection is printed and left null.
	private static Connection connect(Properties prop, String url, String user, String password) {
		try {
			return DriverManager.getConnection(prop.getProperty(url), prop.getProperty(user), prop.getProperty(password));
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}
}

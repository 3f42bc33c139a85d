package reusableLibrary;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * Finds testConfig.properties, first next to the code location, then in the working directory, and
 * loads it into the static prop read by other classes.
 */
public class configReader {

	public static Properties prop;
	private String configFilePath;

	/**
	 * This method is used to initialize properties file
	 * 
	 * @return prop (Properties object)
	 */
	public Properties init_prop() {
		// Every call replaces the static prop with a new object. References taken earlier keep the
		// old values.
		prop = new Properties();

		try {
			// Check if running from a JAR
			Path jarFolder = getJarFolder();

			if (jarFolder != null) {
				// Check if testConfig.properties exists in the Jar folder
				Path jarConfigPath = jarFolder.resolve("testConfig.properties");
				if (Files.exists(jarConfigPath)) {
					configFilePath = jarConfigPath.toString();
				}
			}

			// If not found in Jar, check in the Eclipse project root
			if (configFilePath == null) {
				Path eclipseConfigPath = Paths.get(System.getProperty("user.dir"), "testConfig.properties");
				if (Files.exists(eclipseConfigPath)) {
					configFilePath = eclipseConfigPath.toString();
				}
			}

			// If no file is found, an empty Properties is returned, not null.
			if (configFilePath != null) {
				System.out.println("Loading properties from: " + configFilePath);
				try (FileInputStream ip = new FileInputStream(configFilePath)) {
					prop.load(ip);
				}
			} else {
				System.err.println("[ERROR] testConfig.properties not found in both 'Jar' folder and project root.");
			}
		} catch (IOException e) {
			System.err.println("[ERROR] Failed to load properties file: " + configFilePath);
			e.printStackTrace();
		}

		return prop;
	}

	/**
	 * This method returns the directory containing the running code location.
	 * 
	 * @return Path of the JAR folder or null if the location cannot be resolved.
	 */
	private Path getJarFolder() {
		try {
			File jarFile = new File(
					configReader.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			// For a jar this is the folder holding it. When running from a classes directory, it
			// is that directory's parent.
			return jarFile.getParentFile().toPath(); // Returns the folder where JAR is located
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return null;
	}


	/**
	 * Overwrites testConfig.properties in the working directory with comma-separated key=value
	 * pairs. Entries that do not split into exactly two parts are dropped, e.g. "a=b,c,d=e=f"
	 * stores only a=b.
	 */
	static void generatePropertyFile(String args) {
		// Create a new Properties object
		Properties properties = new Properties();
		try (OutputStream outputStream = new FileOutputStream(System.getProperty("user.dir") + "/testConfig.properties")) {

			String[] proparr = args.split(","); // comma separated key=value pairs
			for (String propEntry : proparr) {
				String[] keyValue = propEntry.split("=");
				if (keyValue.length == 2) {
					properties.setProperty(keyValue[0], keyValue[1]);
				}
			}

			// Store the properties in the file
			properties.store(outputStream, null);
		} catch (IOException e) {
			System.err.println("[ERROR] Failed to generate properties file.");
			e.printStackTrace();
		}
	}
}

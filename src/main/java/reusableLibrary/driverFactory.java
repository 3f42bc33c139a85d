package reusableLibrary;

import java.time.Duration;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.edge.EdgeDriver;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.ie.InternetExplorerDriver;

/**
 * Factory responsible for initializing WebDriver instances based on the
 * requested browser.
 */
public class driverFactory {

	/** WebDriver used for executing test cases. */
	public WebDriver tlDriver;

	/** Page load timeout in seconds from test configuration. */
	private int pageloadtimeout;

	/** Implicit wait timeout in seconds from test configuration. */
	private int implicitlywait;

	/**
	 * Constructor initializes timeouts from the test configuration.
	 */
	public driverFactory() {
		// configReader.init_prop must have run first. A missing key or a non-integer value throws
		// here. Both values are in seconds.
		this.pageloadtimeout = Integer.parseInt(configReader.prop.getProperty("pageLoadTimeout"));
		this.implicitlywait = Integer.parseInt(configReader.prop.getProperty("implicitlyWait"));
	}

	/**
	 * Initializes a WebDriver based on the input browser name.
	 *
	 * @param browser browser name (chrome, firefox, ie, edge)
	 * @return initialized WebDriver instance
	 */
	public WebDriver init_driver(String browser) {

		System.out.println("Selected browser is " + browser);

		// Selecting the ChromeDriver configuration.
		switch (browser) {
		case "chrome": {
			ChromeOptions options = new ChromeOptions();
			options.setAcceptInsecureCerts(true);
			// Only the "chrome" case adds this argument; the default case does not.
			options.addArguments("--remote-allow-origins=*");

			// The driver path is relative to the working directory.
			System.setProperty("webdriver.chrome.driver", "./web_drivers/chromedriver.exe");
			tlDriver = new ChromeDriver(options);
		}
			break;
		case "firefox":
			System.setProperty("webdriver.gecko.driver", "./web_drivers/geckodriver.exe");
			tlDriver = new FirefoxDriver();
			break;
		case "ie":
			System.setProperty("webdriver.ie.driver", "./web_drivers/IEDriverServer.exe");
			tlDriver = new InternetExplorerDriver();
			break;
		case "edge":
			System.setProperty("webdriver.edge.driver", "./web_drivers/msedgedriver.exe");
			tlDriver = new EdgeDriver();
			break;
		// Any other browser name falls back to Chrome.
		default: {
			ChromeOptions options = new ChromeOptions();
			options.setAcceptInsecureCerts(true);
			System.setProperty("webdriver.chrome.driver", "./web_drivers/chromedriver.exe");
			tlDriver = new ChromeDriver(options);
		}
		}

		// General options are set in this method.
		tlDriver.manage().deleteAllCookies();
		tlDriver.manage().window().maximize();
		tlDriver.manage().timeouts().pageLoadTimeout(Duration.ofSeconds(pageloadtimeout));
		// The implicit wait applies to every element lookup made through this driver.
		tlDriver.manage().timeouts().implicitlyWait(Duration.ofSeconds(implicitlywait));
		tlDriver.manage().timeouts().getPageLoadTimeout();

		return tlDriver;
	}
}

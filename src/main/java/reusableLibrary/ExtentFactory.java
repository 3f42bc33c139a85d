package reusableLibrary;

import com.aventstack.extentreports.ExtentTest;

/**
 * One shared instance that hands each scenario thread its own ExtentTest.
 */
public class ExtentFactory {

	private static final ExtentFactory instance = new ExtentFactory();

	// With parallel execution two scenario threads log at once, so each keeps its own test.
	private final ThreadLocal<ExtentTest> extent = new ThreadLocal<ExtentTest>();

	private ExtentFactory() {
	}

	public static ExtentFactory getInstance() {
		return instance;
	}

	public ExtentTest getExtent() {
		return extent.get();
	}

	public void setExtent(ExtentTest scenarioTest) {
		extent.set(scenarioTest);
	}
}

package jp.co.dradania.EXILIMRemoteCore;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs a test in the golf variant: the same app installed as jp.co.dradania.exilimremoteforgolf.
 * Robolectric reads the resources file whose manifest the pom's aapt step renamed to that package
 * (golf_test_config.properties, written next to test_config.properties).
 */
public class GolfTestRunner extends RobolectricTestRunner {
	public GolfTestRunner(Class<?> inTestClass) throws InitializationError {
		super(inTestClass);
	}

	@Override
	protected Properties getBuildSystemApiProperties() {
		Properties theProperties = new Properties();
		try (InputStream theStream = getClass().getResourceAsStream("/com/android/tools/golf_test_config.properties")) {
			theProperties.load(theStream);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return theProperties;
	}
}

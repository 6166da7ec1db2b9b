package race;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * The racing configuration, read from a properties file such as torcs.properties.
 */
public class TorcsConfiguration {
	private static final TorcsConfiguration INSTANCE = new TorcsConfiguration();

	private Properties properties = new Properties();

	public static TorcsConfiguration getInstance() {
		return INSTANCE;
	}

	public void initialize(File file) {
		properties = new Properties();
		try (FileInputStream in = new FileInputStream(file)) {
			properties.load(in);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public String getProperty(String key) {
		return properties.getProperty(key);
	}
}

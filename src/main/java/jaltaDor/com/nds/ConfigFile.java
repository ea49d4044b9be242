package jaltaDor.com.nds;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 读取配置文件 nds.properties
 * The file is read from the class path the first time a value is asked for, so it works before
 * any Context exists.
 */
public class ConfigFile {

	private static final String CONFIG_NAME = "/nds.properties";

	private static Properties props;

	/**
	 * Returns the value of the key, or null when the key (or the whole file) is missing.
	 */
	public static String getValue(String key) {
		return getProperties().getProperty(key);
	}

	private static synchronized Properties getProperties() {
		if (props == null) {
			Properties p = new Properties();
			InputStream in = null;
			try {
				in = ConfigFile.class.getResourceAsStream(CONFIG_NAME);
				if (in != null) {
					p.load(in);
				} else {
					System.err.println("ConfigFile: " + CONFIG_NAME + " not found on the class path");
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			props = p;
		}
		return props;
	}

}

package de.calrinor.wep.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Utils {

	private static Logger logger = LogManager.getLogger(Utils.class);

	/**
	 * Reads a properties file. A file that can't be read is logged and gives empty properties.
	 */
	public static Properties readProperties(String file) {
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			props.load(in);
		} catch (IOException e) {
			logger.error("Couldn't read properties file " + file + ": " + e);
		}
		return props;
	}
}

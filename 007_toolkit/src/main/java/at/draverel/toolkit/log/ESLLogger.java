package at.draverel.toolkit.log;

import java.io.IOException;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Logging of the ESL programs, on log4j 1.2 loggers named after the class. Messages are printf-style
 * format strings; a message given without arguments is logged as it is.
 */
public class ESLLogger {

	private static final String PATTERN = "%d{yyyy-MM-dd HH:mm:ss,SSS} %-5p [%t] %c{1} - %m%n";

	static final String LOG_FILE = "esl.log";

	private final Logger logger;

	private ESLLogger(Logger logger) {
		this.logger = logger;
	}

	public static ESLLogger getLogger(Class<?> clazz) {
		return new ESLLogger(Logger.getLogger(clazz));
	}

	/**
	 * Sets up the root logger at INFO level, writing to the console if asked to.
	 */
	public static void initLogger(boolean logToConsole) {
		initLogger(logToConsole, false);
	}

	/**
	 * Sets up the root logger at INFO level, writing to the console and to the file esl.log in the
	 * working directory as asked to.
	 */
	public static void initLogger(boolean logToConsole, boolean logToFile) {
		Logger root = Logger.getRootLogger();
		root.removeAllAppenders();
		root.setLevel(Level.INFO);
		PatternLayout layout = new PatternLayout(PATTERN);
		if(logToConsole) {
			root.addAppender(new ConsoleAppender(layout));
		}
		if(logToFile) {
			try {
				root.addAppender(new FileAppender(layout, LOG_FILE, true));
			} catch(IOException exc) {
				System.err.println("Could not open log file " + LOG_FILE + ": " + exc.getMessage());
			}
		}
	}

	private static String format(String format, Object... args) {
		return args == null || args.length == 0 ? format : String.format(format, args);
	}

	public void trace(String format, Object... args) {
		if(logger.isTraceEnabled()) {
			logger.trace(format(format, args));
		}
	}

	public void debug(String format, Object... args) {
		if(logger.isDebugEnabled()) {
			logger.debug(format(format, args));
		}
	}

	public void info(String format, Object... args) {
		if(logger.isInfoEnabled()) {
			logger.info(format(format, args));
		}
	}

	public void warn(String format, Object... args) {
		logger.warn(format(format, args));
	}

	public void error(String format, Object... args) {
		logger.error(format(format, args));
	}

	public boolean isDebugEnabled() {
		return logger.isDebugEnabled();
	}

	public boolean isInfoEnabled() {
		return logger.isInfoEnabled();
	}

	/**
	 * Logs the exception with its stack trace as an error.
	 */
	public void logException(Throwable exc) {
		logger.error(String.valueOf(exc.getMessage()), exc);
	}

	/**
	 * Logs the stack trace of the exception when debug logging is on; callers log the message themselves.
	 */
	public void logExceptionIfDebugEnabled(Throwable exc) {
		if(logger.isDebugEnabled()) {
			logger.debug(String.valueOf(exc.getMessage()), exc);
		}
	}
}

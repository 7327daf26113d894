package jp.co.evnotra.XMLSim.util;

/**
 * Checked exception for a configuration file that cannot be read; the original exception is kept
 * as the cause.
 */
public class ConfigException extends Exception {

	public ConfigException(String arg0, Throwable arg1) {
		super(arg0, arg1);
	}

}

// Stand-in for the maker's logging framework, which can't be had: it hands on to java.util.logging.
package caldalia.framework.logging;

import java.util.logging.Logger;

public class CaldaliaLogger {

	public static Logger getLogger(String name) {
		return Logger.getLogger(name);
	}
}

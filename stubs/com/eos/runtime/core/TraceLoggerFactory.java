// Stand-in for the EOS runtime's logger factory: hands out loggers over java.util.logging.
package com.eos.runtime.core;

import com.eos.system.logging.Logger;

public class TraceLoggerFactory {
	public static Logger getLogger(Class<?> clazz){
		return new Logger(java.util.logging.Logger.getLogger(clazz.getName()));
	}
}

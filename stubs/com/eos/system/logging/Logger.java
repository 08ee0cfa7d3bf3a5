// Stand-in for the EOS runtime's logger: errors go to java.util.logging at SEVERE, traces at FINEST.
package com.eos.system.logging;

import java.text.MessageFormat;
import java.util.logging.Level;

public class Logger {
	private final java.util.logging.Logger log;
	
	public Logger(java.util.logging.Logger log){
		this.log = log;
	}
	
	public boolean isErrorEnabled(){
		return log.isLoggable(Level.SEVERE);
	}
	
	public boolean isTraceEnabled(){
		return log.isLoggable(Level.FINEST);
	}
	
	public void error(String message, Throwable e){
		log.log(Level.SEVERE, message, e);
	}
	
	public void error(String message, Object[] args, Throwable e){
		log.log(Level.SEVERE, MessageFormat.format(message, args), e);
	}
	
	public void trace(String message, Throwable e){
		log.log(Level.FINEST, message, e);
	}
}

/*
 * Pairs a handler with its id, its ordering index and the XML element it was read from, all set
 * once in the constructor.
 */
package com.peldelia.ptp.runtime.core.spi.handler;

import org.w3c.dom.Element;

public class HandlerModel<H> {
	private String id;
	private H handler;
	private int index;
	private Element element;
	
	public HandlerModel(String id, H handler, int index, Element element){
		this.id = id;
		this.handler = handler;
		this.index = index;
		// The element may be null, as for models built in code.
		this.element = element;
	}
	
	public String getId(){
		return id;
	}
	
	public int getIndex(){
		return index;
	}
	
	public H getHandler(){
		return handler;
	}
}

/*
 * Builds an index-ordered set of handler objects from XML configuration and hides any handler
 * whose id is listed as invalid. load reads the files that match a given name in a config
 * directory, then optionally every same-named resource under META-INF on the class loader. Each
 * document goes through parseDocument, which records the root's invalid ids and creates one
 * handler per matching element. Registration is deduplicated by id, so the first source read keeps
 * its entry. The effective getters apply the invalid set only when read, so an id disabled in any
 * file is hidden however early it was registered.
 */
package com.peldelia.ptp.runtime.core.spi.handler;

import com.eos.runtime.core.TraceLoggerFactory;
import com.eos.system.logging.Logger;
import com.eos.system.utility.IOUtil;
import com.eos.system.utility.XmlUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class HandlerRegistry<H> {
	private static Logger logger = TraceLoggerFactory.getLogger(HandlerRegistry.class);
	
	private static final String INVALID_HANDLERS_ATTR_NAME = "invalid-handlers";
	
	/**
	 * Sorted ascending by index and unique by id; registerHandler is the only method here that
	 * adds to it.
	 */
	private List<HandlerModel<H>> handlerModelList = new ArrayList<HandlerModel<H>>();
	/**
	 * Trimmed ids; they hide matching handlers from the effective getters but never remove them
	 * from the list.
	 */
	private Set<String> invalidHandlerIds = new HashSet<String>();
	
	/**
	 * Blank or null ids are ignored, and surrounding spaces are dropped, so " a" and "a" count as
	 * the same id.
	 */
	public void registerInvalidHandler(String handlerId){
		if(handlerId == null || handlerId.trim().length() == 0){
			return;
		}
		invalidHandlerIds.add(handlerId.trim());
	}
	
	public void registerHandler(HandlerModel<H> handlerModel){
		if (handlerModel == null) {
			return;
		}
		// If the id is already present the new model is dropped, so the first registration wins.
		if(!isRegistered(handlerModel)){
			// keep the list ordered by index, inserting before the first larger one
			boolean inserted = false;
			for (int i = 0; i < handlerModelList.size(); i++) {
				// The test is strictly greater, so equal indexes keep registration order: with
				// indexes [1,5,5], a new 5 goes to the end and a new 3 goes to position 1.
				if (handlerModelList.get(i).getIndex() > handlerModel.getIndex()) {
					handlerModelList.add(i, handlerModel);
					inserted = true;
					break;
				}
			}
			if (!inserted) {
				handlerModelList.add(handlerModel);
			}
		}
	}
	
	private boolean isRegistered(HandlerModel<H> handlerModel){
		try{
			Iterator<HandlerModel<H>> iterator = handlerModelList.iterator();
			while(iterator.hasNext()){
				HandlerModel<H> hm = iterator.next();
				// Matching uses the id alone; index and handler are not compared.
				if(handlerModel.getId().equals(hm.getId())){
					return true;
				}
			}
			return false;
		}catch(Throwable ignore){
			return false;
		}
	}
	
	/**
	 * Returns a new list in index order, leaving out handlers whose id is in the invalid set.
	 */
	public List<H>  getEffectiveHandlers(){
		List<H> effectivehandlers = new ArrayList<H>();
		for (int i = 0; i < handlerModelList.size(); i++) {
			if(!invalidHandlerIds.contains(handlerModelList.get(i).getId())){
				effectivehandlers.add(handlerModelList.get(i).getHandler());
			}
		}
		return effectivehandlers;
	}
	
	public List<HandlerModel<H>>  getEffectiveHandlerModels(){
		List<HandlerModel<H>> effectivehandlerModels = new ArrayList<HandlerModel<H>>();
		for (int i = 0; i < handlerModelList.size(); i++) {
			if(!invalidHandlerIds.contains(handlerModelList.get(i).getId())){
				effectivehandlerModels.add(handlerModelList.get(i));
			}
		}
		return effectivehandlerModels;
	}
	
	public static <T> HandlerRegistry<T> load(final ClassLoader classLoader,
											  final File configDir, 
											  final String handlerFileName, 
											  Class<T> handlerClass,
											  String handlerElemTagName,
											  String idAttrName,
											  String handlerClassAttrName,
											  String indexAttrName,
											  int defaultIndex,
											  boolean isLoadClasspath){
		HandlerRegistry<T> handlerRegistry = new HandlerRegistry<T>();
		// A blank file name or a missing directory returns an empty registry, and the classpath is
		// not searched in that case.
		if(handlerFileName == null || handlerFileName.trim().length() == 0){
			return handlerRegistry;
		}
		
		if(configDir == null || !configDir.exists()){
			return handlerRegistry;
		}
		
		 // Accepts only regular files whose name equals handlerFileName exactly.
		 FileFilter fileFilter = new FileFilter() {
            public boolean accept(File pathname) {
                return pathname.isFile() && pathname.getName().equals(handlerFileName);
            }
        };
        
        File[] handlerConfigFiles = IOUtil.listFiles(configDir, fileFilter);
        // A file that fails to parse is logged and skipped, and the remaining files are still
        // read.
        for(File handlerConfigFile : handlerConfigFiles){
        	try{
        		Document doc = XmlUtil.parseFile(handlerConfigFile.getAbsolutePath());
        		parseDocument(handlerRegistry, classLoader, doc, handlerClass, handlerElemTagName, idAttrName, handlerClassAttrName, indexAttrName, defaultIndex);
        	}catch(Throwable e){
        		if (logger.isErrorEnabled()) {
        			logger.error("Handler file '" + handlerFileName + "' parse error. ", e);
                }
        	}
        }
        
        // Classpath resources are read after the directory files, so for a duplicate id the
        // directory entry wins.
        if(isLoadClasspath){        
	        loadFromClasspath(handlerRegistry, classLoader, "META-INF/" + handlerFileName, handlerClass, handlerElemTagName, idAttrName, handlerClassAttrName, indexAttrName, defaultIndex);
        }
		return handlerRegistry;
	}
	
	
	private static void loadFromClasspath(HandlerRegistry handlerRegistry, ClassLoader classLoader, 
										  String handlerFileName, 
										  Class handlerClass,
										  String handlerElemTagName,
										  String idAttrName,
										  String handlerClassAttrName,
										  String indexAttrName,
										  int defaultIndex) {
		Enumeration<URL> enm = null;
		try{
			// If the lookup fails, enm stays null and nothing is loaded from the classpath.
			enm = classLoader.getResources(handlerFileName);
		}catch(IOException e){
			if (logger.isTraceEnabled()) {
				logger.trace("Load file " + handlerFileName + " error.", e);
            }		
		}
		
		if (enm != null) {
			while (enm.hasMoreElements()) {
				URL url = enm.nextElement();
				InputStream inp = null;
				try {
					
					inp = url.openStream();
					Document doc = XmlUtil.parseStream(inp);
					parseDocument(handlerRegistry, classLoader, doc, handlerClass, handlerElemTagName, idAttrName, handlerClassAttrName, indexAttrName, defaultIndex);
					
				} catch (Exception e) {
					logger.error("Parse the loader URL " + url + " error", e);
				} finally {
					// The stream is closed after each resource, whether or not parsing succeeded;
					// a failure to close is ignored.
					if (null != inp) {
						try {
							inp.close();
						} catch (IOException e) {
						}
					}
				}
			}
		}
	}
	
	private static void parseDocument(HandlerRegistry handlerRegistry, ClassLoader classLoader,  
									  Document doc, 
									  Class handlerClass,
									  String handlerElemTagName,
									  String idAttrName,
									  String handlerClassAttrName,
									  String indexAttrName,
									  int defaultIndex){
		Element rootElement = doc.getDocumentElement();
		
		//获取无效handler
		String invalidHandlers = rootElement.getAttribute(INVALID_HANDLERS_ATTR_NAME);
		if(invalidHandlers != null && invalidHandlers.trim().length()>0){
			// A value such as "a, b" splits into "a" and " b", and registerInvalidHandler trims
			// the second to "b".
			String[] ids = invalidHandlers.split(",");
			for(String invalidHandlerId : ids){
				handlerRegistry.registerInvalidHandler(invalidHandlerId);
			}
		}
		
		// getElementsByTagName matches elements at any depth below the root, not only its direct
		// children.
		NodeList nodeList = rootElement.getElementsByTagName(handlerElemTagName);
		for (int i = 0; i < nodeList.getLength(); i++) {
			Element handlerElem = (Element) nodeList.item(i);
			String handlerId = handlerElem.getAttribute(idAttrName);
			String handlerClassName =  handlerElem.getAttribute(handlerClassAttrName).trim();
			String order = handlerElem.getAttribute(indexAttrName);
			try {
				Object obj = null;
				// With no class loader, no instance is created, and the model is still registered
				// with a null handler.
				if (classLoader != null) {
					Class clazz = classLoader.loadClass(handlerClassName);
					obj = clazz.newInstance();
				}

				// An absent or blank index attribute falls back to defaultIndex.
				int orderIndex = defaultIndex;
				if (order != null && order.trim().length() > 0) {
					orderIndex = Integer.parseInt(order);
				}
				// without an explicit id, the simple class name is used
				if (handlerId == null || handlerId.trim().length() == 0) {
					// For example, "com.x.FooHandler" becomes "FooHandler"; a class name with no
					// dot is used whole.
					handlerId = handlerClassName;
					int index = handlerClassName.lastIndexOf('.');
					if (index != -1) {
						handlerId = handlerClassName.substring(index + 1);
					}
				}

				HandlerModel handlerModel = new HandlerModel(handlerId, obj, orderIndex, handlerElem);
				handlerRegistry.registerHandler(handlerModel);		
			} catch (Throwable e) {
				if (logger.isErrorEnabled()) {
					logger.error("Load the handler[id={0}, handler={1}] error.", new Object[] { handlerId, handlerClassName}, e);
				}
			}
		}
	}
}

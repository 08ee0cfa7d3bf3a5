/*
 * Tests registering handlers in code, including their ordering and filtering, and loading
 * handlers.xml files from a temporary folder tree and from a class loader. The helpers write the
 * files, load them with fixed names and a default index of 50, and turn the results into
 * 'id:index' strings so that each assertion checks order and indices together.
 */
package com.peldelia.ptp.runtime.core.spi.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HandlerRegistryTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	/**
	 * Makes parent folders too, for nested paths such as conf/sub, and returns the folder so that
	 * callers can use it or its parent.
	 */
	private File write(String folder, String xml) throws Exception {
		File dir = new File(tmp.getRoot(), folder);
		dir.mkdirs();
		Files.write(new File(dir, "handlers.xml").toPath(), xml.getBytes("UTF-8"));
		return dir;
	}
	
	private HandlerRegistry<Object> load(ClassLoader classLoader, File dir, String fileName, boolean isLoadClasspath){
		return HandlerRegistry.load(classLoader, dir, fileName, Object.class, "handler", "id", "class", "index", 50, isLoadClasspath);
	}
	
	private static List<String> ids(HandlerRegistry<?> registry){
		List<String> ids = new ArrayList<String>();
		for (HandlerModel<?> model : registry.getEffectiveHandlerModels()) {
			ids.add(model.getId() + ":" + model.getIndex());
		}
		return ids;
	}
	
	@Test
	public void registerKeepsIndexOrderAndSkipsRepeatedIdsAndNull(){
		HandlerRegistry<String> registry = new HandlerRegistry<String>();
		registry.registerHandler(new HandlerModel<String>("a", "A", 2, null));
		registry.registerHandler(new HandlerModel<String>("b", "B", 1, null));
		registry.registerHandler(new HandlerModel<String>("c", "C", 2, null));
		registry.registerHandler(new HandlerModel<String>("a", "A2", 0, null));
		registry.registerHandler(null);
		// B (index 1) comes first, then A and C share index 2 and keep their registration order;
		// the second 'a' is dropped as a repeated id despite its index of 0, and null adds
		// nothing.
		assertEquals(Arrays.asList("B", "A", "C"), registry.getEffectiveHandlers());
	}
	
	@Test
	public void invalidIdsAreTrimmedAndLeftOut(){
		HandlerRegistry<String> registry = new HandlerRegistry<String>();
		registry.registerHandler(new HandlerModel<String>("a", "A", 1, null));
		registry.registerHandler(new HandlerModel<String>("b", "B", 2, null));
		registry.registerInvalidHandler(" a ");
		registry.registerInvalidHandler(" ");
		registry.registerInvalidHandler(null);
		// ' a ' is trimmed to match 'a' and removes it even though 'a' was registered earlier; the
		// blank and null ids change nothing.
		assertEquals(Arrays.asList("B"), registry.getEffectiveHandlers());
		assertEquals(Arrays.asList("b:2"), ids(registry));
	}
	
	@Test
	public void loadReadsEveryFileUnderTheFolder() throws Exception {
		// ' map , x' is split and trimmed, which drops map. The sub-folder file is read too; its
		// entry has no id or index, so it gets the trimmed class's simple name and index 50,
		// sorting after list:9.
		write("conf", "<handlers invalid-handlers=' map , x'><handler id='list' class='java.util.ArrayList' index='9'/>"
				+ "<handler id='map' class='java.util.HashMap' index='1'/></handlers>");
		write("conf/sub", "<handlers><handler class=' java.lang.StringBuilder '/></handlers>");
		HandlerRegistry<Object> registry = load(getClass().getClassLoader(), new File(tmp.getRoot(), "conf"), "handlers.xml", false);
		assertEquals(Arrays.asList("list:9", "StringBuilder:50"), ids(registry));
		assertTrue(registry.getEffectiveHandlers().get(1) instanceof StringBuilder);
	}
	
	@Test
	public void loadReadsTheClassPathOnlyWhenAsked() throws Exception {
		// The parent of cp/META-INF, which is cp, goes on the loader, putting the file at
		// META-INF/handlers.xml there; the empty folder contributes nothing of its own.
		File root = write("cp/META-INF", "<handlers><handler id='list' class='java.util.ArrayList' index='3'/></handlers>").getParentFile();
		ClassLoader classLoader = new URLClassLoader(new URL[] { root.toURI().toURL() }, getClass().getClassLoader());
		File empty = tmp.newFolder("empty");
		assertEquals(Arrays.asList(), ids(load(classLoader, empty, "handlers.xml", false)));
		assertEquals(Arrays.asList("list:3"), ids(load(classLoader, empty, "handlers.xml", true)));
	}
	
	@Test
	public void badClassesAndFilesAreLoggedAndSkipped() throws Exception {
		final List<String> logged = new ArrayList<String>();
		// Records each log message with the simple name of the thrown exception; every record this
		// test expects carries an exception.
		Logger.getLogger(HandlerRegistry.class.getName()).addHandler(new Handler() {
			public void publish(LogRecord record){
				logged.add(record.getMessage() + " " + record.getThrown().getClass().getSimpleName());
			}
			public void flush(){
			}
			public void close(){
			}
		});
		write("bad", "<handlers><handler id='x' class='no.Such'/><handler id='list' class='java.util.ArrayList'/></handlers>");
		write("bad/broken", "<handlers><handler");
		// The unknown class is skipped while list survives with index 50, and the truncated file
		// in bad/broken fails to parse without stopping the load.
		assertEquals(Arrays.asList("list:50"), ids(load(getClass().getClassLoader(), new File(tmp.getRoot(), "bad"), "handlers.xml", false)));
		assertTrue(logged.contains("Load the handler[id=x, handler=no.Such] error. ClassNotFoundException"));
		assertTrue(logged.contains("Handler file 'handlers.xml' parse error.  SAXParseException"));
	}
	
	@Test
	public void blankNameOrMissingFolderGivesEmptyRegistry() throws Exception {
		write("conf", "<handlers><handler class='java.util.ArrayList'/></handlers>");
		ClassLoader classLoader = getClass().getClassLoader();
		// A blank file name and a folder that does not exist both give no handlers, even though
		// conf holds a valid file.
		assertEquals(Arrays.asList(), ids(load(classLoader, new File(tmp.getRoot(), "conf"), " ", false)));
		assertEquals(Arrays.asList(), ids(load(classLoader, new File(tmp.getRoot(), "none"), "handlers.xml", false)));
	}
}

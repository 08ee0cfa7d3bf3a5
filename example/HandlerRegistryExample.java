/*
 * Loads handlers named in handlers.xml files from the folder given as the first argument and from
 * the class path, then prints each effective handler's id, index and class.
 */
import com.peldelia.ptp.runtime.core.spi.handler.HandlerModel;
import com.peldelia.ptp.runtime.core.spi.handler.HandlerRegistry;

import java.io.File;

public class HandlerRegistryExample {
	public static void main(String[] args){
		// args[0] must be supplied; 100 is the index given to entries without one.
		HandlerRegistry<Object> registry = HandlerRegistry.load(HandlerRegistryExample.class.getClassLoader(),
				new File(args[0]), "handlers.xml", Object.class, "handler", "id", "class", "index", 100, true);
		for (HandlerModel<Object> model : registry.getEffectiveHandlerModels()) {
			System.out.println(model.getId() + " " + model.getIndex() + " " + model.getHandler().getClass().getName());
		}
	}
}

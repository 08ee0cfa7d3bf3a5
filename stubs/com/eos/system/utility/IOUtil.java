// Stand-in for the EOS runtime's IOUtil: lists the files under a folder, at any depth.
package com.eos.system.utility;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IOUtil {
	public static File[] listFiles(File dir, FileFilter filter){
		List<File> found = new ArrayList<File>();
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				if (filter.accept(child)) {
					found.add(child);
				}
				if (child.isDirectory()) {
					found.addAll(Arrays.asList(listFiles(child, filter)));
				}
			}
		}
		return found.toArray(new File[0]);
	}
}

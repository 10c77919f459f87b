package gartavia.tibcheck.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The design-time libraries a project lists in its .designtimelibs file, with the archive paths
 * that the cfg file gives them and the entry names inside those archives.
 */
public class DesignTimeLibs {
	private final TreeMap<String, String> designtimelibs = new TreeMap<String, String>();
	private final HashMap<String, HashSet<String>> designtimelibContents = new HashMap<String, HashSet<String>>();
	
	/**
	 * Reads both files and every archive with a path. A project without .designtimelibs has no
	 * libraries.
	 */
	public DesignTimeLibs(String projectDir, String cfgFilePath) throws IOException {
		Properties cfg = load(new File(cfgFilePath));
		File libsFile = new File(projectDir, ".designtimelibs");
		if (!libsFile.exists()) {
			return;
		}
		
		// Each value is the alias, optionally followed by "=" and more.
		for (Object value : load(libsFile).values()) {
			String alias = value.toString();
			if (alias.contains("=")) {
				alias = alias.substring(0, alias.indexOf("="));
			}
			designtimelibs.put(alias, cfg.getProperty(alias, ""));
		}
		
		for (String alias : designtimelibs.keySet()) {
			if (!designtimelibs.get(alias).isEmpty()) {
				HashSet<String> contents = new HashSet<String>();
				ZipFile zipFile = new ZipFile(designtimelibs.get(alias));
				try {
					Enumeration<? extends ZipEntry> entries = zipFile.entries();
					while (entries.hasMoreElements()) {
						contents.add(entries.nextElement().getName());
					}
				} finally {
					zipFile.close();
				}
				designtimelibContents.put(alias, contents);
			}
		}
	}
	
	private static Properties load(File file) throws IOException {
		Properties properties = new Properties();
		InputStream in = new FileInputStream(file);
		try {
			properties.load(in);
		} finally {
			in.close();
		}
		return properties;
	}
	
	public TreeMap<String, String> getDesigntimelibs() {
		return designtimelibs;
	}
	
	public HashMap<String, HashSet<String>> getDesigntimelibContents() {
		return designtimelibContents;
	}
}

/*
 * Reads each .process file as plain text and reports problems in it. It collects xmlns prefixes
 * from the ProcessDefinition line, checks every xsd and wsdl import for a location and an existing
 * file, and scans the other lines to see which prefixes are used. Design-time libs from the
 * optional cfg file are loaded first into a field, which checkProcessFile reads to let schema
 * files missing from the project pass. The problems for each process and a final count are printed
 * to standard output.
 */
package gartavia.tibcheck;

import gartavia.tibcheck.utils.DesignTimeLibs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class GenericBWProcessChecker_old {
	/**
	 * Namespaces skipped only on an exact match.
	 */
	private static final String[] defaultIgnoredNamespaces = { 
		"http://www.w3.org/1999/XSL/Transform", 
		"http://schemas.xmlsoap.org/soap/envelope/",
		"http://schemas.xmlsoap.org/wsdl/" }; 
	
	/**
	 * Namespaces are skipped when they start with any of these strings.
	 */
	private static final String[] defaultIgnoredNamespacePrefixes = { 
		"java://", 
		"http://xmlns.tibco.com/",
		"http://www.w3.org/2001/XMLSchema",
		"http://www.tibco.com/",
		"http://schemas.tibco.com/",
		"www.tibco.com/" }; 
	
	/**
	 * Null until checkProject loads a cfg file; checkProcessFile treats null as having no libs.
	 */
	DesignTimeLibs designTimeLibs;
	
	/**
	 * Recursive walk that returns the absolute paths of ".process" files and throws
	 * FileNotFoundException for any directory in the tree that cannot be listed.
	 */
	private static List<String> getProcessFileList (File projectDir) throws FileNotFoundException {
		List<String> result = new ArrayList<String>();

		File[] files = projectDir.listFiles();
		// Null when the path is not a directory or cannot be read.
		if (files == null) {
			throw new FileNotFoundException("Not a readable directory: " + projectDir);
		}
		for (File currentFileOrDir : Arrays.asList(files)) {
			if (currentFileOrDir.isFile() && currentFileOrDir.getName().endsWith(".process")) {
				result.add(currentFileOrDir.getAbsolutePath());
			}
			// is directory, call recursively
			if (currentFileOrDir.isDirectory()) {
				List<String> childList = getProcessFileList(currentFileOrDir);
				result.addAll(childList);
			}
		}
		
		return result;
	}
	
	private boolean ignoreDefaultNamespaces = true;
	private final String cfgFilePath;
	
	public GenericBWProcessChecker_old(String cfgFilePath) {
		this.cfgFilePath = cfgFilePath;
	}
	
	/**
	 * True for an exact match in the first list or a prefix match in the second; nothing in this
	 * class turns the filtering off.
	 */
	private boolean checkIgnoreNamespace(String namespace) {
		if (ignoreDefaultNamespaces) {
			if (Arrays.asList(defaultIgnoredNamespaces).contains(namespace)) {
				return true;
			}
			
			for (String prefix: defaultIgnoredNamespacePrefixes) {
				if (namespace.startsWith(prefix)) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Returns the messages for one file; the import checks only know prefixes declared on a
	 * ProcessDefinition line read before the import.
	 */
	private ArrayList<String> checkProcessFile (String processFilePath, String ProjectDirString) throws IOException {
		BufferedReader br = null;
		try {
			InputStreamReader isr = new InputStreamReader(new FileInputStream(processFilePath), "UTF-8");
			br = new BufferedReader(isr, 8192);
						
			ArrayList<String> errorList = new ArrayList<String>();
			HashMap<String, String> unusedNamespaces = new HashMap<String, String>();
			HashMap<String, String> allNamespaces = new HashMap<String, String>();
			HashMap<String, String> fileList = new HashMap<String, String>();
			
			
			String line = br.readLine();
			while (line != null) {
				
				if (line.contains("<xsd:import namespace=") || line.contains("<xs:import xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" namespace=\"")) {
					if (!line.contains("schemaLocation=\"")) {
						String namespace = line.substring(line.indexOf("namespace=\"")+11, line.lastIndexOf("\""));
						errorList.add("ERROR! Imported namespace does not have associated file location: " + namespace);
					} else {
						// For schemaLocation="/x.xsd" this gives "x.xsd" once the leading slash is
						// dropped; 16 is the length of schemaLocation=".
						String schemaLocation = line.substring(line.indexOf("schemaLocation=\"")+16, line.lastIndexOf("\""));
						if (schemaLocation.startsWith("/")) {
							schemaLocation = schemaLocation.replaceFirst("/", "");
						}
						
						// The -2 steps back over the quote and the space before schemaLocation.
						String namespace = line.substring(line.indexOf("namespace=\"")+11, line.indexOf("schemaLocation=\"")-2);
						
						if (!new File(ProjectDirString + "/" + schemaLocation).exists()) {
							boolean foundFile = false;
							// A missing file still passes when any design-time lib lists it under
							// the slash-free path.
							if (designTimeLibs != null && designTimeLibs.getDesigntimelibContents() != null) {
								for (HashSet<String> projlibFiles: designTimeLibs.getDesigntimelibContents().values()) {
									if (projlibFiles.contains(schemaLocation)) {
										foundFile = true;
										fileList.put(schemaLocation, namespace);
									} 
								}
							} 
							if (!foundFile) {
								errorList.add("ERROR! File Not Found: " + schemaLocation);
							} 
						} else if (allNamespaces.containsValue(namespace) || namespace.contains("tibco.com/")) {
							fileList.put(schemaLocation, namespace);
						} else {
							errorList.add("WARNING! File does not have associated prefix: " + schemaLocation);
						}
					}
				} else if (line.contains("<wsdl:import namespace=")) {
					if (!line.contains("location=\"")) {
						String namespace = line.substring(line.indexOf("namespace=\"")+11, line.lastIndexOf("\""));
						errorList.add("ERROR! Imported namespace does not have associated file location: " + namespace);
					} else {
						// 10 is the length of location="; wsdl files are not looked up in
						// design-time libs.
						String schemaLocation = line.substring(line.indexOf("location=\"")+10, line.lastIndexOf("\""));
						if (schemaLocation.startsWith("/")) {
							schemaLocation = schemaLocation.replaceFirst("/", "");
						}
						
						String namespace = line.substring(line.indexOf("namespace=\"")+11, line.indexOf("location=\"")-2);
						
						if (!new File(ProjectDirString + "/" + schemaLocation).exists()) {
							errorList.add("ERROR! File Not Found: " + schemaLocation);
						} else if (allNamespaces.containsValue(namespace) || namespace.contains("tibco.com/")) {
							fileList.put(schemaLocation, namespace);
						} else {
							errorList.add("WARNING! File does not have associated prefix: " + schemaLocation);
						}
					}
				} else if (line.contains("<pd:ProcessDefinition ")) {
					// Splitting on the tag text as well gives the first attribute after the tag a
					// token of its own, such as xmlns:pfx="urn:a, which yields prefix "pfx" for
					// "urn:a".
					String[] splitLine = line.split("\" |<pd:ProcessDefinition ");
					for (String token : splitLine) {
						if (token.startsWith("xmlns:")) {
							String namespace;
							if (token.lastIndexOf("\"")==token.indexOf("\"")) {
								namespace = token.substring(token.indexOf("\"")+1);
							} else {
								namespace = token.substring(token.indexOf("\"")+1, token.lastIndexOf("\""));
							}
							if (!checkIgnoreNamespace(namespace)) {
								allNamespaces.put(token.substring(6, token.indexOf("=")), namespace);
								unusedNamespaces.put(token.substring(6, token.indexOf("=")), namespace);
							} 
						}
					}
				} else if (unusedNamespaces.isEmpty()) {
					// no unused namespaces, doesn't make sense to keep trying to remove unused namespaces
				} else {
					// The map is non-empty here, so the seed array never adds an empty prefix.
					String[] prefixList = {""};
					prefixList = unusedNamespaces.keySet().toArray(prefixList);
					for (int i=0; i<prefixList.length; i++) {
						// Plain containment: "pfx:" anywhere on the line, even inside a longer
						// word, marks the prefix as used.
						if (line.contains(prefixList[i]+":")) {
							unusedNamespaces.remove(prefixList[i]);
						}
					}
				}
				
				line = br.readLine();// read next line
			}
			
			if (!unusedNamespaces.isEmpty()) {
				for (Map.Entry<String, String> prefix : unusedNamespaces.entrySet()) {
					errorList.add("WARNING! UnusedPrefix: " + prefix.getKey() + " => " + prefix.getValue());
				}
			}

	
			for (String namespace : allNamespaces.values()) {
				// Namespaces that are used but that no import tied to a file are flagged as
				// possible errors.
				if (!fileList.containsValue(namespace) && !unusedNamespaces.containsValue(namespace)) {
					errorList.add("POSSIBLE ERROR! Namespace does not have associated file: " + namespace);
				}
			}
	
			return errorList;
		} finally {
			if (br != null) {
				br.close();
			}
		}
	}
	
	public void checkProject (String projectDirString) throws IOException {
		System.out.println("Processing project " + projectDirString);
		
		// Libs are loaded before the project path is checked, using the path as given rather than
		// its absolute form.
		if (!cfgFilePath.isEmpty()) {
			designTimeLibs = new DesignTimeLibs(projectDirString, cfgFilePath);
			if (designTimeLibs.getDesigntimelibs() != null && !designTimeLibs.getDesigntimelibs().keySet().isEmpty()) {
				System.out.println("");
				System.out.println("Using configuration file " + cfgFilePath);
				if (!designTimeLibs.getDesigntimelibs().keySet().isEmpty()) {
					System.out.println("Found designtimelibs: ");
					for (String key: designTimeLibs.getDesigntimelibs().keySet()) {
						if (designTimeLibs.getDesigntimelibs().get(key).isEmpty()) {
							System.out.println (key + ": Path not defined in cfg file");
						} else {
							System.out.println(key + ": " + designTimeLibs.getDesigntimelibs().get(key));
						}
					}
					System.out.println("");
				}
			}
		}
		
		File projectDir = new File(projectDirString);
		
		
		if (projectDir.exists()) {
			List<String> fileList = getProcessFileList(projectDir);
			System.out.println ("Number of processes found: " + fileList.size());
			int numFoundErrors = 0;
			// Made absolute to match the absolute paths from the walk, since its length is cut
			// from each file path in the report header.
			projectDirString = projectDir.getAbsolutePath();
			
			for (String file : fileList) {
				ArrayList<String> errorList = checkProcessFile(file, projectDirString);
				if (!errorList.isEmpty()) {
					// Warnings are counted together with errors.
					numFoundErrors += errorList.size();
					System.out.println();
					System.out.println ("**************************************");
					System.out.println ("***** " + file.substring(projectDirString.length())
										.replace('\\', '/'));
					for (String error: errorList) {
						System.out.println(error);
					}
					System.out.println ("**************************************");
				}
			}
			System.out.println();
			System.out.println ("Done. Found "  + numFoundErrors + " Errors/Warnings.");
		} else {
			System.out.println();
			System.out.println ("ERROR: Project not Found!");
		}
	}
}

/*
 * Finds every .process file under a project directory, wraps each in a BwProcess held by a shared
 * BwProject, and prints, for each process, the problems found in its namespace declarations and
 * imports. checkProject must fill the project's process list and, when a cfg path is given, its
 * design-time libs before it calls checkProcessFile, which reads both. The libs let schema files
 * missing from the project pass, and the process list lets namespaces declared by called processes
 * pass. checkProcessFile combines data parsed by BwProcess with a line scan of the file body that
 * finds which declared prefixes are used. Results go to standard output, ending with a total count
 * of errors and warnings.
 */
package gartavia.tibcheck;

import gartavia.tibcheck.bw.BwProcess;
import gartavia.tibcheck.bw.BwProject;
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

public class GenericBWProcessChecker {
	/**
	 * Namespaces that checkIgnoreNamespace skips only on an exact match.
	 */
	private static final String[] defaultIgnoredNamespaces = { 
		"http://www.w3.org/1999/XSL/Transform", 
		"http://schemas.xmlsoap.org/soap/envelope/",
		"http://schemas.xmlsoap.org/wsdl/" }; 
	
	private static final String[] defaultIgnoredNamespacePrefixes = { 
		"java://", 
		"http://xmlns.tibco.com/",
		"http://www.w3.org/2001/XMLSchema",
		"http://www.tibco.com/",
		"http://schemas.tibco.com/",
		"www.tibco.com/" }; 
	
	
	/**
	 * Walks the tree depth-first and returns the absolute paths of regular files whose name ends
	 * in ".process"; a subdirectory's results are appended where it appears in the listing. Any
	 * directory in the tree that cannot be listed throws FileNotFoundException and aborts the
	 * whole walk.
	 */
	private static List<String> getProcessFileList(File projectDir) throws FileNotFoundException {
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
	
	/**
	 * Nothing in this class sets it to false, so default filtering is always on.
	 */
	private boolean ignoreDefaultNamespaces = true;
	private final String cfgFilePath;
	/**
	 * Shared between checkProject, which fills it, and checkProcessFile, which reads it.
	 */
	private BwProject project;
	
	public GenericBWProcessChecker(String cfgFilePath) {
		this.cfgFilePath = cfgFilePath;
		project = new BwProject();
	}
	
	/**
	 * True for an exact match in the first list or a prefix match in the second; with filtering
	 * off, nothing is ignored. A null namespace that is not in the exact list throws
	 * NullPointerException at startsWith.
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
	 * Line-by-line variant that parses the import and ProcessDefinition lines from the raw text
	 * itself instead of using the data parsed by BwProcess.
	 */
	private ArrayList<String> checkProcessFile_old (String processFilePath, String ProjectDirString) throws IOException {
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
						// 11 is the length of namespace=" and the value runs to the last quote on
						// the line.
						String namespace = line.substring(line.indexOf("namespace=\"")+11, line.lastIndexOf("\""));
						errorList.add("ERROR! Imported namespace does not have associated file location: " + namespace);
					} else {
						// For <xsd:import namespace="urn:a" schemaLocation="/x.xsd"/> this yields
						// "/x.xsd", then "x.xsd" once the leading slash is dropped, so it can be
						// joined with "/" and looked up in the lib contents; 16 is the length of
						// schemaLocation=".
						String schemaLocation = line.substring(line.indexOf("schemaLocation=\"")+16, line.lastIndexOf("\""));
						if (schemaLocation.startsWith("/")) {
							schemaLocation = schemaLocation.replaceFirst("/", "");
						}
						
						// The -2 stops before the closing quote and the space that come before
						// schemaLocation, giving "urn:a" in the example above.
						String namespace = line.substring(line.indexOf("namespace=\"")+11, line.indexOf("schemaLocation=\"")-2);
						
						if (!new File(ProjectDirString + "/" + schemaLocation).exists()) {
							boolean foundFile = false;
							// A file missing from the project still passes when any design-time
							// lib lists it, and each matching lib records it again.
							if (project.getDesignTimeLibs() != null && project.getDesignTimeLibs().getDesigntimelibContents() != null) {
								for (HashSet<String> projlibFiles: project.getDesignTimeLibs().getDesigntimelibContents().values()) {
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
						// Same extraction as in the schema case, with 10 being the length of
						// location="; wsdl imports are not looked up in design-time libs.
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
					// Attributes are split on a closing quote followed by a space, so a token
					// looks like xmlns:pfx="urn:a. With one quote the value runs to the end of the
					// token; with two it ends at the last quote.
					String[] splitLine = line.split("\" ");
					for (String token : splitLine) {
						if (token.startsWith("xmlns:")) {
							String namespace;
							if (token.lastIndexOf("\"")==token.indexOf("\"")) {
								namespace = token.substring(token.indexOf("\"")+1);
							} else {
								namespace = token.substring(token.indexOf("\"")+1, token.lastIndexOf("\""));
							}
							if (!checkIgnoreNamespace(namespace)) {
								// 6 skips "xmlns:", so the example token gives prefix "pfx" mapped
								// to "urn:a".
								allNamespaces.put(token.substring(6, token.indexOf("=")), namespace);
								unusedNamespaces.put(token.substring(6, token.indexOf("=")), namespace);
							} 
						}
					}
				} else if (unusedNamespaces.isEmpty()) {
					// no unused namespaces, doesn't make sense to keep trying to remove unused namespaces
				} else {
					// This branch runs only when the map is non-empty, so the one-slot seed array
					// is either filled or replaced and never leaves an empty prefix behind.
					String[] prefixList = {""};
					prefixList = unusedNamespaces.keySet().toArray(prefixList);
					for (int i=0; i<prefixList.length; i++) {
						// Any occurrence of the prefix followed by a colon counts as use, even
						// inside a longer word.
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

	
			// Flags namespaces that are declared and used but that no import tied to a file.
			for (String namespace : allNamespaces.values()) {
				if (!fileList.containsValue(namespace) && !unusedNamespaces.containsValue(namespace)) {
					errorList.add("POSSIBLE ERROR! Namespace does not have associated file: " + namespace);
				}
			}
	
			return errorList;
		} finally {
			// br is null only when opening the file failed; closing it also closes the file
			// stream.
			if (br != null) {
				br.close();
			}
		}
	}
	
	/**
	 * Reports, for one parsed process, imports without a location, imported schema files found
	 * neither in the project nor in any design-time lib, declared prefixes never used in the body,
	 * and namespaces without an imported file that no called process declares.
	 */
	private ArrayList<String> checkProcessFile (BwProcess bwProcess, String ProjectDirString) throws IOException {
		BufferedReader br = null;
		try {
			InputStreamReader isr = new InputStreamReader(new FileInputStream(bwProcess.getFileLocation()), "UTF-8");
			br = new BufferedReader(isr, 8192);
						
			ArrayList<String> errorList = new ArrayList<String>();
			// Works on a copy, so the process's own prefix map is not changed by the removals
			// below.
			HashMap<String, String> unusedNamespaces = new HashMap<String, String>(bwProcess.getNamespacePrefixes());
			
			//remove ignored namespaces
			ArrayList<String> keyList = new ArrayList<String>(unusedNamespaces.keySet());
			for (String key: keyList){
				if (checkIgnoreNamespace(unusedNamespaces.get(key))) {
					unusedNamespaces.remove(key);
				}
			}
			
			//report imported namespaces without file location
			for (String namespace: bwProcess.getErrorImportWithoutLocation()) {
				if (!checkIgnoreNamespace(namespace)) {
					errorList.add("ERROR! Imported namespace does not have associated file location: " + namespace);
					// Removes every prefix bound to this namespace through the values view, so it
					// is not also reported as unused.
					unusedNamespaces.values().removeAll(Arrays.asList(namespace));
				}
			}
			
			//look for unavailable imported schema files
			for (String schemaLocation: bwProcess.getImportedSchemaFiles().keySet()) {	
				// Keys are joined to the project path with no separator and lose their first
				// character for the lib lookup, so they are expected to start with a slash; an
				// empty key would throw StringIndexOutOfBoundsException at substring.
				if (!new File(ProjectDirString + schemaLocation).exists()) {
					boolean foundFile = false;
					if (project.getDesignTimeLibs() != null && project.getDesignTimeLibs().getDesigntimelibContents() != null) {
						for (HashSet<String> projlibFiles: project.getDesignTimeLibs().getDesigntimelibContents().values()) {
							if (projlibFiles.contains(schemaLocation.substring(1))) {
								foundFile = true;
							} 
						}
					} 
					if (!foundFile) {
						errorList.add("ERROR! File Not Found: " + schemaLocation);
					} 
				} 
			}			
			
			String line = br.readLine();
			// Leading lines that hold an import or the ProcessDefinition tag are skipped; the
			// first other line ends the header and is not itself scanned for prefixes.
			boolean passedHeader = false;
			while (line != null) {
				if (!passedHeader) {
					// header lines (imports and process definition) are skipped
					if (!(line.contains("<xsd:import namespace=") 
						|| line.contains("<xs:import xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" namespace=\"")
						|| line.contains("<wsdl:import namespace=") 
						|| line.contains("<pd:ProcessDefinition "))
					) {
						passedHeader = true;
					}
				} else {
					// no unused namespaces, doesn't make sense to keep trying to remove unused namespaces
					if (unusedNamespaces.isEmpty()) {
						// Stops reading early once every remaining prefix has been seen.
						break;
					}
					
					keyList = new ArrayList<String>(unusedNamespaces.keySet());
					for (String key: keyList) {
						// The prefix must follow a non-alphanumeric character, so "pfx" matches in
						// <pfx:item> but not in abcpfx: or at the very start of a line.
						if (line.matches(".*[^a-zA-Z0-9]+" + key + ":.*")) {
							unusedNamespaces.remove(key);
						}
					}
				}
				
				line = br.readLine();// read next line
			}
			
			if (!unusedNamespaces.isEmpty()) {
				for (String prefix : unusedNamespaces.keySet()) {
					if (!checkIgnoreNamespace(unusedNamespaces.get(prefix))) {
						errorList.add("WARNING! UnusedPrefix: " + prefix + " => " + unusedNamespaces.get(prefix));
					}
				}
			}

			// The candidates are all declared namespaces, minus those bound to an imported schema
			// file and those left unused; ignored namespaces drop out at the final check.
			HashSet<String> namespaceList = new HashSet<String>(bwProcess.getNamespacePrefixes().values());
			namespaceList.removeAll(bwProcess.getImportedSchemaFiles().values());
			namespaceList.removeAll(unusedNamespaces.values());
			for (String namespace : namespaceList) {
				boolean foundCalledProcessNamespace = false;
				
				for (String calledProcess: bwProcess.getCalledProcesses()) {
					// Called-process paths are joined to the project path in the same way as
					// schema locations.
					File calledProcessFile = new File(ProjectDirString + calledProcess);
					
					if (calledProcessFile.exists() && calledProcessFile.isFile()) {
						for (BwProcess calledBwProcess: project.getProcessList()) {
							// File.compareTo compares abstract paths, so both paths must be built
							// in the same form to match; the break leaves only the inner loop.
							if (calledProcessFile.compareTo(calledBwProcess.getFile()) == 0) {
								if (calledBwProcess.getNamespacePrefixes().containsValue(namespace)) {
									foundCalledProcessNamespace = true;
									break;
								}
							}
						}
					}
				}

				if (!checkIgnoreNamespace(namespace) && !foundCalledProcessNamespace) {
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
	
	/**
	 * Runs the whole check for one project directory and prints the report. A path that does not
	 * exist only prints an error; one that exists but is not a readable directory throws
	 * FileNotFoundException from the walk.
	 */
	public void checkProject (String projectDirString) throws IOException {
		System.out.println("Processing project " + projectDirString);
		
		File projectDir = new File(projectDirString);
		
		if (projectDir.exists()) {
			List<String> fileList = getProcessFileList(projectDir);
			System.out.println ("Number of processes found: " + fileList.size());
			// The walk returned absolute paths, so the project path is made absolute too; it is
			// cut from the front of each process location in the report and joined with relative
			// locations in checkProcessFile.
			projectDirString = projectDir.getAbsolutePath();
			
			ArrayList<BwProcess> bwProcessList = new ArrayList<BwProcess> ();
			for (String file : fileList) {
				bwProcessList.add(new BwProcess(file)); 
			}
			
			// Must be set before the check loop, because checkProcessFile looks up called
			// processes in this list.
			project.setProcessList(bwProcessList);
			
			// An empty path means there is no cfg file, and the project then keeps no design-time
			// libs.
			if (!cfgFilePath.isEmpty()) {
				DesignTimeLibs designTimeLibs = new DesignTimeLibs(projectDirString, cfgFilePath);
				if (designTimeLibs.getDesigntimelibs() != null && !designTimeLibs.getDesigntimelibs().keySet().isEmpty()) {
					System.out.println("");
					System.out.println("Using configuration file " + cfgFilePath);
					if (!designTimeLibs.getDesigntimelibs().keySet().isEmpty()) {
						System.out.println("Found designtimelibs: ");
						for (String key: designTimeLibs.getDesigntimelibs().keySet()) {
							// An empty entry means the cfg file named the lib without giving a
							// path.
							if (designTimeLibs.getDesigntimelibs().get(key).isEmpty()) {
								System.out.println (key + ": Path not defined in cfg file");
							} else {
								System.out.println(key + ": " + designTimeLibs.getDesigntimelibs().get(key));
							}
						}
						System.out.println("");
					}
				}
				// Stored even when no libs were found; checkProcessFile then gets past its null
				// checks only if the lib contents are non-null.
				project.setDesignTimeLibs(designTimeLibs);
			}

			int numFoundErrors = 0;
			for (BwProcess bwProcess : project.getProcessList()) {
				ArrayList<String> errorList = checkProcessFile(bwProcess, projectDirString);
				if (!errorList.isEmpty()) {
					// Warnings are counted together with errors.
					numFoundErrors += errorList.size();
					System.out.println();
					System.out.println ("**************************************");
					System.out.println ("***** " + bwProcess.getFileLocation().substring(projectDirString.length())
											.replace('\\', '/'));
					for (String error: errorList) {
						System.out.println(error);
					}
					System.out.println ("**************************************");
				}
			}

			System.out.println();
			System.out.println ("Done. Found " + numFoundErrors + " Errors/Warnings.");
		} else {
			System.out.println();
			System.out.println ("ERROR: Project not Found!");
		}
	}
	
	/**
	 * Checks the project in args[0], with the design-time libs of the cfg file in args[1] if
	 * given.
	 */
	public static void main(String[] args) throws IOException {
		if (args.length == 0) {
			System.out.println("Usage: java -jar tibcheck.jar <projectDir> [cfgFile]");
			return;
		}
		// An empty cfg path tells checkProject to skip design-time libs.
		new GenericBWProcessChecker(args.length > 1 ? args[1] : "").checkProject(args[0]);
	}
}

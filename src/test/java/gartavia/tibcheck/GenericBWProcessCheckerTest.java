/*
 * Writes small projects into a temporary folder, runs GenericBWProcessChecker.main or the old
 * checker's checkProject on them, and asserts on what they print. captureOut redirects System.out
 * into a buffer before each test and restoreOut puts it back. output() reads that buffer with line
 * endings normalised to \n. process builds the XML, write places any file, and
 * writeProjectWithLibrary builds the fixture that both library tests share.
 */
package gartavia.tibcheck;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs both checkers on small projects written into a temporary folder and reads what they print.
 */
public class GenericBWProcessCheckerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private PrintStream originalOut;
	
	@Before
	public void captureOut() {
		originalOut = System.out;
		System.setOut(new PrintStream(out, true));
	}
	
	@After
	public void restoreOut() {
		System.setOut(originalOut);
	}
	
	private String output() {
		// Folds Windows line endings so that expected strings written with \n still match.
		return out.toString().replace("\r\n", "\n");
	}
	
	private String path(String relativePath) {
		return new File(folder.getRoot(), relativePath).getPath();
	}
	
	private void write(String relativePath, String content) throws IOException {
		File file = new File(folder.getRoot(), relativePath);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
	}
	
	/** A process file: the xmlns declarations on its root line, then the given lines. */
	private static String process(String declarations, String... lines) {
		// Every root declares pd; declarations is pasted into the tag as given, which is how tests
		// add the prefixes that the checks look at.
		StringBuilder text = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<pd:ProcessDefinition xmlns:pd=\"http://xmlns.tibco.com/bw/process/2003\" " + declarations + ">\n");
		for (String line : lines) {
			text.append("    ").append(line).append("\n");
		}
		return text.append("</pd:ProcessDefinition>\n").toString();
	}
	
	@Test
	public void mainReportsEachProcessOfTheProject() throws IOException {
		String ns = "http://example.com/";
		write("demo/Schemas/Order.xsd", "");
		write("demo/Schemas/Sub.xsd", "");
		// One case per message: ord is used and Order.xsd exists, cus points at a missing file,
		// inv has no location, sub is used only in the bindings, and old is never used.
		write("demo/Processes/Main.process", process("xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:ord=\"" + ns + "order\" "
				+ "xmlns:cus=\"" + ns + "customer\" xmlns:inv=\"" + ns + "invoice\" xmlns:sub=\"" + ns + "sub\" xmlns:old=\"" + ns + "old\"",
				"<xsd:import namespace=\"" + ns + "order\" schemaLocation=\"/Schemas/Order.xsd\"/>",
				"<xsd:import namespace=\"" + ns + "customer\" schemaLocation=\"/Schemas/Missing.xsd\"/>",
				"<xsd:import namespace=\"" + ns + "invoice\"/>",
				"<pd:startType ref=\"ord:Order\"/> <pd:endType ref=\"cus:Customer\"/>",
				"<pd:activity name=\"Call Sub\">",
				"<pd:type>com.tibco.pe.core.CallProcessActivity</pd:type>",
				"<config><processName>/Processes/Sub.process</processName></config>",
				"<pd:inputBindings><inv:Invoice><sub:Item/></inv:Invoice></pd:inputBindings>",
				"</pd:activity>"));
		// Sub.process uses xsd:import without declaring xsd; BwProcess parses without namespace
		// awareness, so the element name is matched as written.
		write("demo/Processes/Sub.process", process("xmlns:sub=\"" + ns + "sub\"",
				"<xsd:import namespace=\"" + ns + "sub\" schemaLocation=\"/Schemas/Sub.xsd\"/>",
				"<pd:startType ref=\"sub:Item\"/>"));
		write("demo/Processes/Util/Log.process", process("xmlns:tmp=\"" + ns + "tmp\"", "<pd:name>Log</pd:name>"));
		
		GenericBWProcessChecker.main(new String[] { path("demo") });
		
		String output = output();
		// Three includes Util/Log.process, so processes in subfolders must be found.
		assertTrue(output, output.contains("Number of processes found: 3\n"));
		// Headings give the process path relative to the project folder, and messages are expected
		// in this order: missing locations, missing files, unused prefixes, then namespaces
		// without a file.
		assertTrue(output, output.contains("***** /Processes/Main.process\n"
				+ "ERROR! Imported namespace does not have associated file location: " + ns + "invoice\n"
				+ "ERROR! File Not Found: /Schemas/Missing.xsd\n"
				+ "WARNING! UnusedPrefix: old => " + ns + "old\n"
				+ "POSSIBLE ERROR! Namespace does not have associated file: " + ns + "invoice\n"
				+ "**************************************\n"));
		assertTrue(output, output.contains("***** /Processes/Util/Log.process\n"
				+ "WARNING! UnusedPrefix: tmp => " + ns + "tmp\n"));
		assertFalse(output, output.contains("Sub.process"));
		// Five is the four messages under Main.process plus one under Log.process; Sub.process
		// yields none, which is why its name may not appear anywhere.
		assertTrue(output, output.endsWith("Done. Found 5 Errors/Warnings.\n"));
	}
	
	@Test
	public void wsdlAndXsImportsAreChecked() throws IOException {
		// svc comes in through wsdl:import with a location that does not exist, and typ through
		// xs:import with no location at all.
		write("p/Processes/Ws.process", process("xmlns:svc=\"urn:svc\" xmlns:typ=\"urn:typ\"",
				"<wsdl:import namespace=\"urn:svc\" location=\"/Services/Svc.wsdl\"/>",
				"<xs:import xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" namespace=\"urn:typ\"/>",
				"<pd:startType ref=\"svc:In\"/> <pd:endType ref=\"typ:Out\"/>"));
		
		GenericBWProcessChecker.main(new String[] { path("p") });
		
		String output = output();
		assertTrue(output, output.contains("ERROR! Imported namespace does not have associated file location: urn:typ\n"
				+ "ERROR! File Not Found: /Services/Svc.wsdl\n"
				+ "POSSIBLE ERROR! Namespace does not have associated file: urn:typ\n"));
		assertTrue(output, output.endsWith("Done. Found 3 Errors/Warnings.\n"));
	}
	
	@Test
	public void missingProjectAndMissingArgumentAreReported() throws IOException {
		// Neither call throws: a missing folder and an empty argument list only print a message,
		// and the usage line must come last.
		GenericBWProcessChecker.main(new String[] { path("nowhere") });
		GenericBWProcessChecker.main(new String[0]);
		
		String output = output();
		assertTrue(output, output.contains("ERROR: Project not Found!\n"));
		assertTrue(output, output.endsWith("Usage: java -jar tibcheck.jar <projectDir> [cfgFile]\n"));
		
		write("notADirectory.txt", "");
		try {
			// A path that exists but is a file must raise FileNotFoundException naming it, rather
			// than print a message.
			GenericBWProcessChecker.main(new String[] { path("notADirectory.txt") });
			fail("expected a FileNotFoundException");
		} catch (FileNotFoundException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("notADirectory.txt"));
		}
	}
	
	@Test
	public void malformedProcessEndsTheRunNamingTheFile() throws IOException {
		// The root is never closed, so the parse fails; BwProcess rethrows that failure as an
		// IOException prefixed with the file location.
		write("p/Processes/Broken.process", "<pd:ProcessDefinition xmlns:pd=\"urn:pd\">\n");
		try {
			GenericBWProcessChecker.main(new String[] { path("p") });
			fail("expected an IOException");
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Broken.process"));
		}
	}
	
	/** A project whose only schema lives in Common.projlib, and a cfg file that gives its path. */
	private String writeProjectWithLibrary() throws IOException {
		// In a properties file \= is an escaped equals sign, so the values read Common.projlib=
		// and Other.projlib=, which DesignTimeLibs cuts at the = to get each alias.
		write("p/.designtimelibs", "#libs\n0=Common.projlib\\=\n1=Other.projlib\\=\n");
		write("p/Processes/Uses.process", process("xmlns:com=\"urn:common\"",
				"<xsd:import namespace=\"urn:common\" schemaLocation=\"/Schemas/Common.xsd\"/>",
				"<pd:startType ref=\"com:Thing\"/>"));
		// The archive holds only Schemas/Common.xsd; the project has no Schemas folder, so the
		// import can resolve only through the library.
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(path("Common.projlib")));
		zip.putNextEntry(new ZipEntry("Schemas/Common.xsd"));
		zip.close();
		// Backslashes become slashes because Properties would read a Windows backslash as an
		// escape and drop it.
		write("libs.cfg", "Common.projlib=" + path("Common.projlib").replace('\\', '/') + "\n");
		return path("libs.cfg");
	}
	
	@Test
	public void mainFindsSchemasInDesignTimeLibraries() throws IOException {
		String cfg = writeProjectWithLibrary();
		
		GenericBWProcessChecker.main(new String[] { path("p"), cfg });
		
		String output = output();
		// Other.projlib has no cfg entry, so DesignTimeLibs stores an empty path for it, opens no
		// archive, and the expected output reports it as undefined.
		assertTrue(output, output.contains("Using configuration file " + cfg + "\nFound designtimelibs: \n"
				+ "Common.projlib: " + path("Common.projlib").replace('\\', '/') + "\n"
				+ "Other.projlib: Path not defined in cfg file\n"));
		assertTrue(output, output.endsWith("Done. Found 0 Errors/Warnings.\n"));
	}
	
	@Test
	public void oldCheckerFindsSchemasInDesignTimeLibraries() throws IOException {
		String cfg = writeProjectWithLibrary();
		
		// The old checker takes the cfg path in its constructor and the project in checkProject,
		// and must reach the same zero count.
		new GenericBWProcessChecker_old(cfg).checkProject(path("p"));
		
		String output = output();
		assertTrue(output, output.contains("Other.projlib: Path not defined in cfg file\n"));
		assertTrue(output, output.endsWith("Done. Found 0 Errors/Warnings.\n"));
	}
}

/*
 * Runs AutoPdfConverter end to end, one test for each menu number, always in the same order: a new
 * instance, then init with a properties file, then service with the number. The properties file is
 * the shipped conf/converter.properties, with every "target/" rewritten to the temporary folder
 * and any per-test overrides laid on top. Each test then reads the outputs back, checking PDF text
 * and encryption, image sizes and file names, JSON fields and XHTML. The last test drives main
 * through replaced standard streams to check the console menu loop.
 */
package com.ralbefen.converter.tool;

import static com.ralbefen.converter.PdfTestSupport.assertNeedsPassword;
import static com.ralbefen.converter.PdfTestSupport.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.itextpdf.text.pdf.PdfReader;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each menu number run through init and service on the shipped properties file, with its outputs
 * moved into a temporary folder.
 */
class AutoPdfConverterTest {
	@TempDir
	Path dir;

	/**
	 * Writes conf/converter.properties with "target/" outputs under dir and the given key, value
	 * pairs on top, and returns its path.
	 */
	private String properties(String... keyValues) throws Exception {
		Properties props = new Properties();
		try (InputStream in = new FileInputStream("conf/converter.properties")) {
			props.load(in);
		}
		for (String key : props.stringPropertyNames()) {
			// The rewrite applies to every value that contains "target/", not only output keys;
			// for example "target/html.pdf" becomes "<dir>/html.pdf".
			props.setProperty(key, props.getProperty(key).replace("target/", dir + "/"));
		}
		// The arguments must come in key, value pairs; an odd count throws
		// ArrayIndexOutOfBoundsException on the last key.
		for (int i = 0; i < keyValues.length; i += 2) {
			// Overrides are set after the rewrite, so a path given here is used exactly as
			// written.
			props.setProperty(keyValues[i], keyValues[i + 1]);
		}
		File file = dir.resolve("test.properties").toFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			props.store(out, null);
		}
		return file.getPath();
	}

	private void run(int serviceNo, String... keyValues) throws Exception {
		AutoPdfConverter converter = new AutoPdfConverter();
		converter.init(properties(keyValues));
		converter.service(serviceNo);
	}

	private String out(String name) {
		return dir.resolve(name).toString();
	}

	@Test
	void htmlToPdfWithoutFontFolder() throws Exception {
		run(1);
		assertTrue(text(out("html.pdf")).contains("Hello from the HTML converter."));
	}

	@Test
	void htmlToPdfWithFontFolderAndPassword() throws Exception {
		// fc-match prints the file of the font that fontconfig picks for "sans", and its parent
		// folder serves as the font folder; the test needs fontconfig installed.
		Process fcMatch = new ProcessBuilder("fc-match", "-f", "%{file}", "sans").start();
		String fontFolder = new File(new String(fcMatch.getInputStream().readAllBytes())).getParent();
		run(1, "html.font.path", fontFolder, "html.security.password", "secret");
		assertNeedsPassword(out("html.pdf"));
		assertTrue(text(out("html.pdf"), "secret").contains("Sample Invoice"));
	}

	@Test
	void formToPdfFillsAndFlattens() throws Exception {
		run(2);
		String text = text(out("form.pdf"));
		assertTrue(text.contains("Hong Gildong") && text.contains("Busan"));
		PdfReader reader = new PdfReader(out("form.pdf"));
		assertTrue(reader.getAcroFields().getFields().isEmpty());
		reader.close();
	}

	@Test
	void jrxmlToPdfWithPassword() throws Exception {
		run(3, "jrxml.security.password", "secret");
		assertNeedsPassword(out("report.pdf"));
		String text = text(out("report.pdf"), "secret");
		assertTrue(text.contains("Customer Report") && text.contains("Hong Gildong") && text.contains("Busan"));
		// The run must leave no "report_copy.pdf" in the output folder.
		assertFalse(new File(out("report_copy.pdf")).exists());
	}

	@Test
	void jrxmlToImageOnePerRecordPage() throws Exception {
		run(4, "jrxml.img.quality", "2", "jrxml.img.extension", "png");
		// The sample report starts a page for each record, so the two records of the JSON give two.
		assertFalse(new File(out("report.png")).exists());
		// Page indices start at 0, so two pages give "report_0.png" and "report_1.png" and never a
		// name without an index or a "report_2.png".
		assertFalse(new File(out("report_2.png")).exists());
		BufferedImage image = ImageIO.read(new File(out("report_1.png")));
		assertEquals(840, image.getWidth());
		assertEquals(600, image.getHeight());
		assertTrue(new File(out("report_0.png")).exists());
		// The first page's write fails, and that error, not one from the cleanup, reaches the caller.
		assertThrows(FileNotFoundException.class, () -> run(4, "jrxml.img.output.path", out("missing/report")));
	}

	/** The number of this process's open handles on the file, from /proc/self/fd. */
	private static long openHandles(String path) throws Exception {
		// Entries in /proc/self/fd link to absolute paths, so the path is made absolute before
		// comparing.
		Path file = Path.of(path).toAbsolutePath();
		try (Stream<Path> handles = Files.list(Path.of("/proc/self/fd"))) {
			return handles.filter(handle -> {
				try {
					return Files.readSymbolicLink(handle).equals(file);
				} catch (Exception e) {
					// An entry that closes between listing and reading, or cannot be read, counts
					// as no match.
					return false;
				}
			}).count();
		}
	}

	@Test
	void formFieldsAsJson() throws Exception {
		// Counting the handles before and after the run checks that menu 5 leaves no handle on the
		// form open.
		long handles = openHandles("conf/sample/form.pdf");
		run(5);
		Map<?, ?> fields = new ObjectMapper().readValue(new File(out("form-fields.json")), Map.class);
		assertEquals(Map.of("name", "", "city", "Seoul"), fields);
		assertEquals(handles, openHandles("conf/sample/form.pdf"));
	}

	@Test
	void htmlMarkupCheckKeepsLines() throws Exception {
		run(6);
		String xhtml = Files.readString(dir.resolve("markup.xhtml"));
		assertTrue(xhtml.contains("XHTML 1.0 Transitional"));
		assertTrue(xhtml.contains("<p>Hello world</p>"));
		assertTrue(xhtml.contains("class=\"x\""));
	}

	@Test
	void mainMenuLoop() throws Exception {
		// Pointing field extraction at a file that does not exist makes menu choice 5 fail, which
		// puts the "[ERROR] - " line into the log.
		String properties = properties("get.field.input", out("missing.pdf"));
		InputStream stdin = System.in;
		PrintStream stdout = System.out, stderr = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream capture = new PrintStream(printed, true);
		try {
			// Standard input feeds 9 (an unsupported number), then 5 (which fails), then 0, which
			// ends the loop with "Ok bye...".
			System.setIn(new ByteArrayInputStream("9\n5\n0\n".getBytes()));
			System.setOut(capture);
			System.setErr(capture);
			// With no arguments main prints the usage line about the configuration file path.
			AutoPdfConverter.main(new String[0]);
			AutoPdfConverter.main(new String[] { properties });
		} finally {
			System.setIn(stdin);
			System.setOut(stdout);
			System.setErr(stderr);
		}
		String log = printed.toString(StandardCharsets.UTF_8);
		assertTrue(log.contains("Input Parameter is Converter Configration File Path"));
		assertTrue(log.contains("[6]: HTML MarkUp Validation Check"));
		assertTrue(log.contains("Not Supported Number"));
		assertTrue(log.contains("[ERROR] - "));
		assertTrue(log.contains("Ok bye..."));
	}
}

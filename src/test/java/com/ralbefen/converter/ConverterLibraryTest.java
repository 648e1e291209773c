/*
 * Runs the PDF and image converters and ConverterUtils the way a calling program would, on the
 * sample form and report, with every output written into a JUnit temporary folder. Each converter
 * test takes an instance from a factory by type string, gives it source and output paths through
 * setInfo, adds data through setMap or setJson, and calls convert. The result is then read back
 * through PdfTestSupport to check its text, its encryption and any form fields left. The remaining
 * tests check which inputs merge and toByteArray delete, and what htmlMarkupCheck returns.
 */
package com.ralbefen.converter;

import static com.ralbefen.converter.PdfTestSupport.assertNeedsPassword;
import static com.ralbefen.converter.PdfTestSupport.text;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.itextpdf.text.pdf.PdfReader;
import com.ralbefen.converter.image.ImageConverter;
import com.ralbefen.converter.image.ImageConverterFactory;
import com.ralbefen.converter.pdf.PdfConverter;
import com.ralbefen.converter.pdf.PdfConverterFactory;
import com.ralbefen.converter.util.ConverterUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The converters and ConverterUtils as another program uses them, on the shipped samples.
 */
class ConverterLibraryTest {
	/**
	 * The sample paths are relative, so the tests must run with the project root as the working
	 * directory.
	 */
	private static final String FORM = "conf/sample/form.pdf";
	private static final String REPORT = "conf/sample/report.jrxml";

	/**
	 * JUnit gives each test a fresh folder and removes it afterwards, so tests can reuse output
	 * names such as "a.pdf".
	 */
	@TempDir
	Path dir;

	private String out(String name) {
		return dir.resolve(name).toString();
	}

	private String copyOfForm(String name) throws Exception {
		// Without REPLACE_EXISTING the copy throws if the name already exists, so each name is
		// copied once per test; the tests change or delete only these copies, never the shipped
		// form.
		return Files.copy(Path.of(FORM), dir.resolve(name)).toString();
	}

	@Test
	void securePdfFlattensAndEncrypts() throws Exception {
		PdfConverter converter = PdfConverterFactory.getClass("PDF");
		converter.setInfo(FORM, out("secure.pdf"));
		converter.convert("secret");
		assertNeedsPassword(out("secure.pdf"));
		PdfReader reader = new PdfReader(out("secure.pdf"), "secret".getBytes());
		// An empty field map shows the form was flattened, while the next check shows its values
		// stay on the page as text.
		assertTrue(reader.getAcroFields().getFields().isEmpty());
		reader.close();
		assertTrue(text(out("secure.pdf"), "secret").contains("Seoul"));
	}

	@Test
	void formJsonValuesReplaceMapEntries() throws Exception {
		Map<String, String> map = new HashMap<>(Map.of("name", "Map Name", "city", "Map City"));
		PdfConverter converter = PdfConverterFactory.getClass("FORM");
		converter.setInfo(FORM, out("form.pdf"));
		converter.setMap(map);
		// The JSON sets only "name", so it overrides the map's name and the map's city still
		// reaches the page.
		converter.setJson("{\"name\":\"Json Name\"}");
		converter.convert();
		String text = text(out("form.pdf"));
		assertTrue(text.contains("Json Name") && text.contains("Map City"));
		assertFalse(text.contains("Map Name"));

		converter = PdfConverterFactory.getClass("FORM");
		converter.setInfo(FORM, out("typed.pdf"));
		// Non-string JSON values, such as the number 1234 and the boolean true, must still be
		// written into the fields as text.
		converter.setJson("{\"name\":1234,\"city\":true}");
		converter.convert();
		text = text(out("typed.pdf"));
		assertTrue(text.contains("1234") && text.contains("true"));
	}

	@Test
	void jrxmlMapSetsReportParameters() throws Exception {
		PdfConverter converter = PdfConverterFactory.getClass("JRXML");
		converter.setInfo(REPORT, out("report.pdf"));
		converter.setMap(new HashMap<>(Map.of("title", "Monthly Report")));
		converter.convert();
		assertTrue(text(out("report.pdf")).contains("Monthly Report"));
	}

	@Test
	void unknownTypesAndUnsupportedSettersThrow() throws Exception {
		assertThrows(Exception.class, () -> PdfConverterFactory.getClass("DOCX"));
		assertThrows(Exception.class, () -> PdfConverterFactory.getClass(null));
		assertThrows(Exception.class, () -> ImageConverterFactory.getClass("HTML"));
		// Each converter rejects a setter it has no use for by throwing, rather than ignoring the
		// call.
		assertThrows(Exception.class, () -> PdfConverterFactory.getClass("FORM").setFont("fonts"));
		assertThrows(Exception.class, () -> PdfConverterFactory.getClass("HTML").setJson("{}"));
		assertThrows(Exception.class, () -> PdfConverterFactory.getClass("PDF").setMap(new HashMap<>()));
	}

	@Test
	void onePageImageHasNoIndex() throws Exception {
		ImageConverter converter = ImageConverterFactory.getClass("JRXML");
		// The output path has no extension, and a one-page result comes back as "one.jpg" with no
		// page index.
		converter.setInfo(REPORT, out("one"));
		converter.setJson("[{\"name\":\"Lee\",\"city\":\"Daegu\"}]");
		String[] images = converter.convert();
		assertArrayEquals(new String[] { out("one.jpg") }, images);
		assertTrue(new File(images[0]).length() > 0);
	}

	@Test
	void mergeWithAndWithoutPassword() throws Exception {
		String first = copyOfForm("a.pdf"), second = copyOfForm("b.pdf");
		// The merge writes into the first path and deletes the rest, so two copies of the one-page
		// form give 2 pages in "a.pdf".
		ConverterUtils.merge(new String[] { first, second });
		assertFalse(new File(second).exists());
		assertEquals(2, new PdfReader(first).getNumberOfPages());

		String third = copyOfForm("c.pdf");
		// Merging the 2-page "a.pdf" with another copy gives 3 pages, this time encrypted with the
		// given password.
		ConverterUtils.merge("secret", new String[] { first, third });
		assertFalse(new File(third).exists());
		assertNeedsPassword(first);
		assertEquals(3, new PdfReader(first, "secret".getBytes()).getNumberOfPages());

		// A source that is not a PDF fails the merge, and no source is deleted.
		String broken = Files.writeString(dir.resolve("broken.pdf"), "not a pdf").toString();
		String fourth = copyOfForm("d.pdf");
		assertThrows(Exception.class, () -> ConverterUtils.merge(new String[] { fourth, broken }));
		assertTrue(new File(fourth).exists() && new File(broken).exists());
	}

	@Test
	void toByteArrayDeletesUnlessTold() throws Exception {
		String pdf = copyOfForm("a.pdf");
		byte[] expected = Files.readAllBytes(Path.of(FORM));
		// With false the file stays; the one-argument form reads the same bytes and then deletes
		// it.
		assertArrayEquals(expected, ConverterUtils.toByteArray(pdf, false));
		assertTrue(new File(pdf).exists());
		assertArrayEquals(expected, ConverterUtils.toByteArray(pdf));
		assertFalse(new File(pdf).exists());
	}

	@Test
	void blankMarkupGivesNull() {
		// Blank markup gives null, while an unclosed fragment comes back with its tag closed.
		assertNull(ConverterUtils.htmlMarkupCheck(" "));
		assertTrue(ConverterUtils.htmlMarkupCheck("<p>Hi").contains("<p>Hi</p>"));
	}
}

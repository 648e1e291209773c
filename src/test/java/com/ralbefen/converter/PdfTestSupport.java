package com.ralbefen.converter;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.itextpdf.text.exceptions.BadPasswordException;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

/**
 * Reads back the PDFs that the tests write.
 */
public class PdfTestSupport {
	public static String text(String path) throws Exception {
		return text(path, null);
	}

	/**
	 * The text of every page; a password opens an encrypted file.
	 */
	public static String text(String path, String password) throws Exception {
		PdfReader reader = password == null ? new PdfReader(path) : new PdfReader(path, password.getBytes());
		StringBuilder text = new StringBuilder();
		for (int i = 1; i <= reader.getNumberOfPages(); i++) {
			text.append(PdfTextExtractor.getTextFromPage(reader, i)).append('\n');
		}
		reader.close();
		return text.toString();
	}

	public static void assertNeedsPassword(String path) {
		assertThrows(BadPasswordException.class, () -> new PdfReader(path));
	}
}

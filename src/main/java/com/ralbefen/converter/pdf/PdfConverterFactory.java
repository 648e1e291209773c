package com.ralbefen.converter.pdf;

public class PdfConverterFactory {

	/**
	 * "HTML", "FORM", "JRXML" and "PDF" are accepted; any other type, including null, throws.
	 */
	public static PdfConverter getClass(String type) throws Exception {
		PdfConverter converter = null;

		if ("HTML".equals(type)) {
			converter = new HtmlToPdfConverter();
		} else if ("FORM".equals(type)) {
			converter = new FormToPdfConverter();
		} else if ("JRXML".equals(type)) {
			converter = new JrxmlToPdfConverter();
		} else if ("PDF".equals(type)) {
			converter = new PdfToSecurePdfConverter();
		} else {
			throw new Exception("Type is miss match");
		}

		return converter;
	}
}

/*
 * Returns a new converter for a type name. Only "JRXML" is recognised; any other value, including
 * null, throws.
 */
package com.ralbefen.converter.image;

public class ImageConverterFactory {

	public static ImageConverter getClass(String type) throws Exception {
		ImageConverter converter = null;

		if ("JRXML".equals(type)) {
			converter = new JrxmlToImageConverter();
		} else {
			throw new Exception("Type is miss match");
		}

		return converter;
	}
}

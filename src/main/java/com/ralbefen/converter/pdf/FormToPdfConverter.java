/*
 * Fills the AcroForm fields of an existing PDF and writes a flattened copy, optionally encrypted
 * with a user password. makePdf opens convertItem through a stamper that writes to convertPdf and
 * sets any encryption. It then calls setField, which merges paramJson into paramMap and sets each
 * entry as a field value. Finally it flattens the form and closes the stamper to write the file.
 * The stamper, reader and form are held in fields only for one call and are nulled in finally.
 */
package com.ralbefen.converter.pdf;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfWriter;
import com.ralbefen.common.io.IOUtil;
import com.ralbefen.common.util.StringUtil;

import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FormToPdfConverter extends PdfConverter {
	private static final Logger logger = LoggerFactory.getLogger(FormToPdfConverter.class);
	private PdfReader reader;
	private PdfStamper pdfStamper;
	private AcroFields form;
	private ObjectMapper objectMapper;

	public void makePdf(String pw) throws Exception {
		printLogger(logger, "[FormToPdfConverter] - PDF MAKE START", logTrace);
		FileOutputStream out = null;
		try {
			reader = new PdfReader(convertItem);
			out = new FileOutputStream(convertPdf);
			pdfStamper = new PdfStamper(reader, out);
			pdfStamper.setFullCompression();

			form = pdfStamper.getAcroFields();

			if (StringUtil.isNotBlank(pw)) {
				printLogger(logger, "[FormToPdfConverter] - Start Protected PDF", logTrace);
				String userPassword = pw, ownerPassword = "";
				// With a password, the document is AES-256 encrypted, metadata stays unencrypted,
				// the owner password is empty and printing is the only permission granted.
				pdfStamper.setEncryption(PdfWriter.ENCRYPTION_AES_256 | PdfWriter.DO_NOT_ENCRYPT_METADATA, userPassword, ownerPassword, PdfWriter.ALLOW_PRINTING);
				printLogger(logger, "[FormToPdfConverter] - End Protected PDF", logTrace);
			}

			setField(form);

			// Appearances are generated for the new values before flattening turns the fields into
			// static page content.
			form.setGenerateAppearances(true);
			pdfStamper.setFormFlattening(true);

			pdfStamper.close();
			reader.close();
			printLogger(logger, "[FormToPdfConverter] - PDF MAKE END", logTrace);
		} catch (Exception e) {
			throw e;
		} finally {
			// After a failure the stamper is never closed, so the output stream and the reader are
			// released here.
			IOUtil.closeQuietly(out);
			if (reader != null) reader.close();
			form = null;
			pdfStamper = null;
			reader = null;
		}
	}


	private void setField(AcroFields form) throws Exception {
		printLogger(logger, "[FormToPdfConverter] - Start Field Setting", logTrace);

		printLogger(logger, "[FormToPdfConverter] - JSON PARAM SET : " + paramJson, logTrace);
		if (StringUtil.isNotBlank(paramJson)) {
			Map jsonMap = null;

			// The mapper is built once per instance and kept, since clear does not reset it.
			if (objectMapper == null) {
				objectMapper = new ObjectMapper();
				objectMapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true);
				objectMapper.configure(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER, true);
			}
			jsonMap = objectMapper.readValue(paramJson, Map.class);
			if (paramMap != null) {
				// JSON entries are added into the map passed to setMap, so the caller's map is
				// changed and JSON wins on duplicate keys. For example, map {name=A} with JSON
				// {"name":"B","age":3} gives name=B and age=3.
				paramMap.putAll(jsonMap);
			} else {
				paramMap = jsonMap;
			}
		}

		if (paramMap != null) {
			Iterator<String> it = paramMap.keySet().iterator();
			String keyName = null;
			while (it.hasNext()) {
				keyName = it.next();
				// A number, boolean or nested object from the JSON is set as its text. The result of
				// setField is not checked, so keys with no matching field are ignored.
				form.setField(keyName, Objects.toString(paramMap.get(keyName), null));
			}
		}
		printLogger(logger, "[FormToPdfConverter] - End Field Setting", logTrace);
	}

	public void setMap(Map map) throws Exception {
		paramMap = map;
	}

	public void setJson(String json) throws Exception {
		paramJson = json;
	}
}

/*
 * Rewrites an existing PDF from convertItem to convertPdf with full compression and flattened form
 * fields, encrypting it when a non-blank password is given. Without a password the output is still
 * a compressed, flattened copy. The reader and stamper live in fields only for one call and are
 * nulled in finally.
 */
package com.ralbefen.converter.pdf;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfWriter;
import com.ralbefen.common.io.IOUtil;
import com.ralbefen.common.util.StringUtil;

import java.io.FileOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PdfToSecurePdfConverter extends PdfConverter {
	private static final Logger logger = LoggerFactory.getLogger(PdfToSecurePdfConverter.class);
	private PdfReader reader;
	private PdfStamper pdfStamper;

	public void makePdf(String pw) throws Exception {
		printLogger(logger, "[PdfToSecurePdfConverter] - SECURE PDF MAKE START", logTrace);
		FileOutputStream out = null;
		try {
			reader = new PdfReader(convertItem);
			out = new FileOutputStream(convertPdf);
			pdfStamper = new PdfStamper(reader, out);
			pdfStamper.setFullCompression();

			if (StringUtil.isNotBlank(pw)) {
				printLogger(logger, "[PdfToSecurePdfConverter] - Start Protected PDF", logTrace);
				String userPassword = pw, ownerPassword = "";
				// AES-256 with metadata left unencrypted, an empty owner password and printing as
				// the only permission allowed.
				pdfStamper.setEncryption(PdfWriter.ENCRYPTION_AES_256 | PdfWriter.DO_NOT_ENCRYPT_METADATA, userPassword, ownerPassword, PdfWriter.ALLOW_PRINTING);
				printLogger(logger, "[PdfToSecurePdfConverter] - End Protected PDF", logTrace);
			}

			pdfStamper.setFormFlattening(true);

			// Closing the stamper writes the output file; the reader is closed only after that.
			pdfStamper.close();
			reader.close();

			printLogger(logger, "[PdfToSecurePdfConverter] - SECURE PDF MAKE END", logTrace);
		} catch (Exception e) {
			throw e;
		} finally {
			// After a failure the stamper is never closed, so the output stream and the reader are
			// released here.
			IOUtil.closeQuietly(out);
			if (reader != null) reader.close();
			pdfStamper = null;
			reader = null;
		}
	}
}

/*
 * Renders a JasperReports JRXML template to a PDF file and, if a password is given, encrypts that
 * file in place. makePdf compiles convertItem once per instance and fills the report with paramMap
 * as parameters and paramJson as the JSON data source. It exports straight to convertPdf, then,
 * for encryption, rewrites that file from a temporary copy. jasperPrint is nulled in finally, so
 * no filled report stays on the instance.
 */
package com.ralbefen.converter.pdf;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfWriter;
import com.ralbefen.common.io.IOUtil;
import com.ralbefen.common.util.FileUtil;
import com.ralbefen.common.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.data.JsonDataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JrxmlToPdfConverter extends PdfConverter {
	private static final Logger logger = LoggerFactory.getLogger(JrxmlToPdfConverter.class);
	private JasperPrint jasperPrint;

	public void makePdf(String pw) throws Exception {
		printLogger(logger, "[JrxmlToPdfConverter] - PDF MAKE START", logTrace);
		try {
			// clear does not reset jasperReport, so a reused instance keeps the first compiled
			// template and ignores a new convertItem.
			if (jasperReport == null) {
				printLogger(logger, "[JrxmlToPdfConverter] - Jrxml Compile Start ", logTrace);
				jasperReport = JasperCompileManager.compileReport(convertItem);
				printLogger(logger, "[JrxmlToPdfConverter] - Jrxml Compile End ", logTrace);
			}
			printLogger(logger, "[JrxmlToPdfConverter] - Start Make JasperPrint & JSON PARAM SET : " + paramJson, logTrace);
			// A blank paramJson is replaced by "{}", so the report is filled from an empty JSON
			// object.
			jasperPrint = JasperFillManager.fillReport(jasperReport, paramMap, new JsonDataSource(new ByteArrayInputStream((StringUtil.isNotBlank(paramJson) ? paramJson : "{}").getBytes("UTF-8"))));
			printLogger(logger, "[JrxmlToPdfConverter] - End Make JasperPrint & JSON PARAM SET", logTrace);

			JasperExportManager.exportReportToPdfFile(jasperPrint, convertPdf);

			if (StringUtil.isNotBlank(pw)) {
				printLogger(logger, "[JrxmlToPdfConverter] - Start Protected PDF", logTrace);
				PdfStamper pdfStamper = null;
				PdfReader pdfReader = null;
				FileOutputStream pdfOs = null;
				File copyFile = null;
				try {
					// The copy is read while the original path is overwritten with the encrypted
					// version. The copy's name cuts the path at the last ".pdf" in any case and
					// adds "_copy.pdf", so "out/Report.PDF" gives "out/Report_copy.pdf". A path
					// without ".pdf" makes lastIndexOf return -1, and substring then throws.
					copyFile = new File(convertPdf.substring(0, convertPdf.toLowerCase().lastIndexOf(".pdf")) + "_copy.pdf");
					FileUtil.copyFile(new File(convertPdf), copyFile);
					pdfReader = new PdfReader(copyFile.getAbsolutePath());
					pdfOs = new FileOutputStream(convertPdf);
					pdfStamper = new PdfStamper(pdfReader, pdfOs);
					// AES-256 with unencrypted metadata, an empty owner password and printing as
					// the only permission.
					pdfStamper.setEncryption(PdfWriter.ENCRYPTION_AES_256 | PdfWriter.DO_NOT_ENCRYPT_METADATA, pw, "", PdfWriter.ALLOW_PRINTING);
					pdfStamper.close();
					pdfReader.close();
				} catch (Exception e) {
					throw e;
				} finally {
					// After a failure the stamper is never closed, so the output stream and the
					// reader of the copy are released here.
					IOUtil.closeQuietly(pdfOs);
					if (pdfReader != null) pdfReader.close();
					// The temporary copy is deleted whether encryption succeeded or failed.
					if (copyFile != null) {
						copyFile.delete();
					}
					copyFile = null;
					pdfOs = null;
					pdfStamper = null;
					pdfReader = null;
				}
			}
			printLogger(logger, "[JrxmlToPdfConverter] - End Protected PDF....", logTrace);
		} catch (Exception e) {
			throw e;
		} finally {
			jasperPrint = null;
		}
		printLogger(logger, "[JrxmlToPdfConverter] - PDF MAKE END", logTrace);
	}

	public void setMap(Map map) throws Exception {
		paramMap = map;
	}

	public void setJson(String json) throws Exception {
		paramJson = json;
	}
}

/*
 * Base for converters that write a PDF file. A caller sets the input and output paths and optional
 * JSON, map or font parameters, then calls convert. convert times the subclass's makePdf and
 * resets the per-conversion fields in finally. Setters that a subtype does not support throw.
 * fontProvider and jasperReport are left out of clear, so a font set once or a compiled report
 * stays for later conversions on the same instance.
 */
package com.ralbefen.converter.pdf;

import com.itextpdf.tool.xml.XMLWorkerFontProvider;

import java.util.Map;

import net.sf.jasperreports.engine.JasperReport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PdfConverter {
	private static final Logger logger = LoggerFactory.getLogger(PdfConverter.class);
	protected String convertItem;
	protected String convertPdf;
	protected boolean logTrace;
	protected String paramJson;
	protected Map paramMap;
	protected XMLWorkerFontProvider fontProvider;
	protected JasperReport jasperReport;

	public void setLogTrace(boolean isTrace) {
		this.logTrace = isTrace;
	}

	public void setInfo(String in, String out) {
		this.convertItem = in;
		this.convertPdf = out;
		// Logs only when setLogTrace(true) came first; clear sets logTrace back to false after
		// every convert.
		if (logTrace) logger.info("[PdfConverter] - setInfo(" + convertItem + ", " + convertPdf + ")");
	}

	public void setJson(String json) throws Exception {
		throw new Exception("The setJson Method that is not supported by the current Type.");
	}

	public void setMap(Map map) throws Exception {
		throw new Exception("The setMap Method that is not supported by the current Type.");
	}

	public void setFont(String font) throws Exception {
		throw new Exception("The setFont Method that is not supported by the current Type.");
	}

	public void convert() throws Exception {
		// Passes no password, so the subclass writes an unencrypted PDF.
		convert(null);
	}

	public void convert(String pw) throws Exception {
		try {
			long startTime = System.currentTimeMillis();
			makePdf(pw);
			long endTime = System.currentTimeMillis();
			printLogger(logger, "[PdfConverter] - convert Time : " + ((endTime - startTime) / 1000.0F) + " sec", logTrace);
		} catch (Exception e) {
			throw e;
		} finally {
			clear();
		}
	}

	protected abstract void makePdf(String pw) throws Exception;

	protected void clear() {
		convertItem = null;
		convertPdf = null;
		logTrace = false;
		paramJson = null;
		paramMap = null;
	}

	protected void printLogger(Logger logger, String msg, boolean isTrace) {
		if (isTrace) logger.info(msg);
	}
}

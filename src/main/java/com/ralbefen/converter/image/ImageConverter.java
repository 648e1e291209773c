/*
 * Base for converters that turn an input into one or more image files. A caller sets the input and
 * output names, options and parameters, then calls convert. convert times the subclass's makeImage
 * and resets the per-conversion fields in finally, whether or not it succeeded. Because of that
 * reset, setLogTrace, setInfo and the other setters must be called again before each conversion on
 * a reused instance. jasperReport is left out of clear, so a subclass can keep a compiled report
 * between conversions.
 */
package com.ralbefen.converter.image;

import java.util.Map;

import net.sf.jasperreports.engine.JasperReport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ImageConverter {
	private static final Logger logger = LoggerFactory.getLogger(ImageConverter.class);
	protected String convertItem;
	protected String convertImage;
	protected boolean logTrace;
	protected String paramJson;
	protected Map paramMap;
	/**
	 * clear restores these defaults, quality 1 and extension "jpg", after every conversion.
	 */
	protected int quality = 1;
	protected String extension = "jpg";
	protected JasperReport jasperReport;

	public void setLogTrace(boolean isTrace) {
		this.logTrace = isTrace;
	}

	/**
	 * Logs only if setLogTrace(true) was called first, since logTrace starts false and clear sets
	 * it back to false.
	 */
	public void setInfo(String in, String out) {
		this.convertItem = in;
		this.convertImage = out;
		printLogger(logger, "[ImageConverter] - setInfo(" + convertItem + ", " + convertImage + ")", logTrace);
	}

	public void setQuality(int quality) {
		this.quality = quality;
		printLogger(logger, "[ImageConverter] - setQuality(" + quality + ")", logTrace);
	}

	public void setExtension(String extension) {
		this.extension = extension;
		printLogger(logger, "[ImageConverter] - setExtension(" + extension + ")", logTrace);
	}

	/**
	 * Subclasses that take JSON or map parameters override these two setters; the base versions
	 * reject the call.
	 */
	public void setJson(String json) throws Exception {
		throw new Exception("The setJson Method that is not supported by the current Type.");
	}

	public void setMap(Map map) throws Exception {
		throw new Exception("The setMap Method that is not supported by the current Type.");
	}

	public String[] convert() throws Exception {
		String[] images = null;
		try {
			long startTime = System.currentTimeMillis();
			images = makeImage();
			long endTime = System.currentTimeMillis();
			printLogger(logger, "[ImageConverter] - convert Time : " + ((endTime - startTime) / 1000.0F) + " sec", logTrace);
		} catch (Exception e) {
			throw e;
		} finally {
			clear();
		}
		return images;
	}

	protected abstract String[] makeImage() throws Exception;

	protected void clear() {
		convertItem = null;
		convertImage = null;
		logTrace = false;
		paramJson = null;
		paramMap = null;
		quality = 1;
		extension = "jpg";
	}

	protected void printLogger(Logger logger, String msg, boolean isTrace) {
		if (isTrace) logger.info(msg);
	}
}

/*
 * Renders a JasperReports JRXML template to one image file per page. makeImage compiles the
 * template from convertItem once per instance. It fills the report with paramMap as parameters and
 * paramJson as the JSON data source, then writes each page through ImageIO in the configured
 * extension. If any step fails, the image files already started are deleted before the exception
 * is passed on.
 */
package com.ralbefen.converter.image;

import com.ralbefen.common.io.IOUtil;
import com.ralbefen.common.util.StringUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.imageio.ImageIO;

import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperPrintManager;
import net.sf.jasperreports.engine.data.JsonDataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JrxmlToImageConverter extends ImageConverter {
	private static final Logger logger = LoggerFactory.getLogger(JrxmlToImageConverter.class);
	private JasperPrint jasperPrint;

	public String[] makeImage() throws Exception {
		printLogger(logger, "[JrxmlToImageConverter] - IMAGES MAKE START", logTrace);
		String[] images = null;
		int pages = 0;
		try {
			// clear does not reset jasperReport, so a later conversion on this instance reuses
			// this report and ignores a new convertItem.
			if (jasperReport == null) {
				printLogger(logger, "[JrxmlToImageConverter] - Jrxml Compile Start ", logTrace);
				jasperReport = JasperCompileManager.compileReport(convertItem);
				printLogger(logger, "[JrxmlToImageConverter] - Jrxml Compile End ", logTrace);
			}

			printLogger(logger, "[JrxmlToImageConverter] - Start Make JasperPrint & JSON PARAM SET : " + paramJson, logTrace);
			// A blank paramJson is replaced by "{}", so the report is still filled, from an empty
			// JSON object.
			jasperPrint = JasperFillManager.fillReport(jasperReport, paramMap, new JsonDataSource(new ByteArrayInputStream((StringUtil.isNotBlank(paramJson) ? paramJson : "{}").getBytes("UTF-8"))));
			printLogger(logger, "[JrxmlToImageConverter] - End Make JasperPrint & JSON PARAM SET", logTrace);

			pages = jasperPrint.getPages().size();
			images = new String[pages];

			OutputStream out = null;
			for (int i = 0; i < pages; i++) {
				// Example with convertImage "out/page" and extension "png": one page gives
				// "out/page.png"; three pages give "out/page_0.png", "out/page_1.png" and
				// "out/page_2.png".
				String filePath = this.convertImage + (pages == 1 ? ("." + this.extension) : ("_" + i + "." + this.extension));
				// The path is recorded before the file is opened, so the cleanup in the catch
				// block also removes a file left half-written.
				images[i] = filePath;
				try {
					out = new FileOutputStream(filePath);
					// quality is passed as the zoom factor for the page image; the default 1 means
					// no scaling.
					BufferedImage image = (BufferedImage) JasperPrintManager.printPageToImage(jasperPrint, i, this.quality);
					ImageIO.write(image, this.extension, out);
				} catch (Exception e) {
					throw e;
				} finally {
					IOUtil.closeQuietly(out);
				}
				printLogger(logger, "[JrxmlToImageConverter] - Images Make... (" + (i + 1) + "/" + pages + ")", logTrace);
			}
			printLogger(logger, "[JrxmlToImageConverter] - IMAGES MAKE END", logTrace);
		} catch (Exception e) {
			// Only the pages reached before the failure have a path; the loop stops at the first
			// entry that was never set.
			for (int i = 0; i < pages && images[i] != null; i++) {
				new File(images[i]).delete();
			}
			throw e;
		} finally {
			jasperPrint = null;
		}
		return images;
	}

	public void setMap(Map map) throws Exception {
		paramMap = map;
	}

	public void setJson(String json) throws Exception {
		paramJson = json;
	}
}

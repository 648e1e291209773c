/*
 * Renders HTML to an A4 PDF with iText XML Worker, optionally encrypted with a user password.
 * makePdf opens a document that writes to convertPdf. It parses convertItem through a chain of CSS
 * resolution, HTML tag processing and an element handler that collects the resulting iText
 * elements in a list. It then adds those elements to the document and closes it to write the file.
 * All pipeline objects live in fields only for one call and are nulled in finally; only
 * fontProvider, set by setFont, survives between conversions.
 */
package com.ralbefen.converter.pdf;

import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.tool.xml.ElementList;
import com.itextpdf.tool.xml.XMLWorker;
import com.itextpdf.tool.xml.XMLWorkerFontProvider;
import com.itextpdf.tool.xml.XMLWorkerHelper;
import com.itextpdf.tool.xml.css.StyleAttrCSSResolver;
import com.itextpdf.tool.xml.html.CssAppliers;
import com.itextpdf.tool.xml.html.CssAppliersImpl;
import com.itextpdf.tool.xml.html.Tags;
import com.itextpdf.tool.xml.parser.XMLParser;
import com.itextpdf.tool.xml.pipeline.css.CSSResolver;
import com.itextpdf.tool.xml.pipeline.css.CssResolverPipeline;
import com.itextpdf.tool.xml.pipeline.end.ElementHandlerPipeline;
import com.itextpdf.tool.xml.pipeline.html.HtmlPipeline;
import com.itextpdf.tool.xml.pipeline.html.HtmlPipelineContext;
import com.ralbefen.common.io.IOUtil;
import com.ralbefen.common.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HtmlToPdfConverter extends PdfConverter {
	private static final Logger logger = LoggerFactory.getLogger(HtmlToPdfConverter.class);
	private PdfWriter writer;
	private Document document;
	private ElementList elements;
	private ElementHandlerPipeline elementHandler;
	private CSSResolver cssResolver;
	private CssAppliers cssAppliers;
	private HtmlPipelineContext htmlContext;
	private HtmlPipeline html;
	private CssResolverPipeline css;
	private XMLWorker worker;
	private XMLParser parser;
	private PdfPTable table;

	public void makePdf(String pw) throws Exception {
		printLogger(logger, "[HtmlToPdfConverter] - PDF MAKE START", logTrace);
		FileOutputStream out = null;
		try {
			// A4 page with margins of 30 points on each side.
			document = new Document(PageSize.A4, 30, 30, 30, 30);

			out = new FileOutputStream(convertPdf);
			writer = PdfWriter.getInstance(document, out);
			writer.setInitialLeading(12.5f);
			writer.setViewerPreferences(PdfWriter.PageModeUseOutlines);
			writer.createXmpMetadata();

			if (StringUtil.isNotBlank(pw)) {
				printLogger(logger, "[HtmlToPdfConverter] - Start Protected PDF", logTrace);
				byte[] userPassword = pw.getBytes(), ownerPassword = "".getBytes();
				// Encryption is set before document.open, since PdfWriter accepts it only before
				// the document is opened; the owner password is empty.
				writer.setEncryption(userPassword, ownerPassword, -17, PdfWriter.ENCRYPTION_AES_256);
				printLogger(logger, "[HtmlToPdfConverter] - End Protected PDF", logTrace);
			}

			document.open();

			// CSS
			elements = new ElementList();
			elementHandler = new ElementHandlerPipeline(elements, null);
			cssResolver = new StyleAttrCSSResolver();
			// XML Worker's default CSS is the base stylesheet, and inline style attributes are
			// resolved on top of it.
			cssResolver.addCss(XMLWorkerHelper.getInstance().getDefaultCSS());
			// fontProvider is null unless setFont was called earlier, and then XML Worker's default
			// fonts are used. clear does not reset it, so it carries over to later conversions.
			cssAppliers = fontProvider != null ? new CssAppliersImpl(fontProvider) : new CssAppliersImpl();
			htmlContext = new HtmlPipelineContext(cssAppliers);
			htmlContext.setTagFactory(Tags.getHtmlTagProcessorFactory());
			html = new HtmlPipeline(htmlContext, elementHandler);
			css = new CssResolverPipeline(cssResolver, html);
			// Stages run in this order: the parser feeds the worker, the worker feeds the CSS
			// pipeline, that feeds the HTML pipeline, and the HTML pipeline hands finished
			// elements to elementHandler and so into elements.
			worker = new XMLWorker(css, true);
			parser = new XMLParser(worker);
			// A value ending in ".html" is read as a file path; anything else is taken as the
			// markup itself, in the platform default charset. For example, "a.html" is read as a
			// file, while "<p>Hi</p>" and "a.HTML" are both parsed as markup, because the check is
			// case-sensitive.
			parser.parse(convertItem.endsWith(".html") ? new FileInputStream(convertItem) : new ByteArrayInputStream(convertItem.getBytes()));

			for (Element e : elements) {
				if (e instanceof PdfPTable) {
					table = (PdfPTable) e;
					// A row that does not fit in the space left on a page is moved to the next
					// page before it is split.
					table.setSplitLate(true);
					document.add(table);
				} else {
					document.add(e);
				}
			}

			document.close();
			printLogger(logger, "[HtmlToPdfConverter] - PDF MAKE END", logTrace);
		} catch (Exception e) {
			throw e;
		} finally {
			// After a failure the document is never closed, so its output stream is released here.
			IOUtil.closeQuietly(out);
			writer = null;
			document = null;
			elements = null;
			elementHandler = null;
			cssResolver = null;
			cssAppliers = null;
			htmlContext = null;
			html = null;
			css = null;
			worker = null;
			parser = null;
			table = null;
		}
	}

	public void setFont(String font) throws Exception {
		// Only the first non-blank font given to an instance takes effect; later calls are ignored
		// because fontProvider is then already set.
		if (this.fontProvider == null && StringUtil.isNotBlank(font)) {
			printLogger(logger, "[HtmlToPdfConverter] - Make FontProvider Strat", logTrace);
			fontProvider = new XMLWorkerFontProvider(font);
			printLogger(logger, "[HtmlToPdfConverter] - Make FontProvider End", logTrace);
		}
	}
}

package com.ralbefen.converter.tool;

import com.ralbefen.common.util.StringUtil;
import com.ralbefen.converter.image.ImageConverter;
import com.ralbefen.converter.image.ImageConverterFactory;
import com.ralbefen.converter.pdf.PdfConverter;
import com.ralbefen.converter.pdf.PdfConverterFactory;
import com.ralbefen.converter.util.ConverterUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Properties;
import java.util.Scanner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Interactive PDF / Image Converter
 * </p>
 * <p>
 * Called Main Method
 * </p>
 * 
 */
public class AutoPdfConverter {
	/** Logger */
	private static final Logger logger = LoggerFactory.getLogger(AutoPdfConverter.class);
	
	String logOutputPath;
	String logPropertiesPath;
			
	String htmlInputPath;
	String htmlOutputPath;
	String htmlFontPath;
	String htmlSecurityPassword;
	
	String formInputPath;
	String formOutputPath;
	String formJsonPath;
	String formSecurityPassword;
	
	String jrxmlInputPath;
	String jrxmlOutputPath;
	String jrxmlJsonPath;
	String jrxmlSecurityPassword;

	String jrxmlImgInputPath;
	String jrxmlImgOutputPath;
	String jrxmlImgJsonPath;
	String jrxmlImgQuality;
	String jrxmlImgExtension;
	
	String getFieldInput;
	String getFieldOutput;
	
	String htmlChkInput;
	String htmlChkOutput;
	String htmlChkCharset;
	
	/**
	 * Loads every setting from the properties file. A missing key becomes an empty string, except
	 * image quality ("1"), image extension ("jpg") and the markup-check charset ("UTF-8"). main
	 * calls this again before each menu choice, so it must stay free of side effects beyond
	 * reassigning fields.
	 */
	public void init(String propertiesPath) throws Exception {
		FileInputStream fis = new FileInputStream(propertiesPath);
		Properties props = new Properties();
 		props.load(new BufferedInputStream(fis));
 		fis.close();
 		
 		logOutputPath = props.getProperty("log.output.path", "");
 		logPropertiesPath = props.getProperty("log.properties.path", "");
 		
 		htmlInputPath = props.getProperty("html.input.path", "");
 		htmlOutputPath = props.getProperty("html.output.path", "");
 		htmlFontPath = props.getProperty("html.font.path", "");
 		htmlSecurityPassword = props.getProperty("html.security.password", "");
 		
 		formInputPath = props.getProperty("form.input.path", "");
 		formOutputPath = props.getProperty("form.output.path", "");
 		formJsonPath =  props.getProperty("form.json.path", "");
 		formSecurityPassword = props.getProperty("form.security.password", "");
	
 		jrxmlInputPath = props.getProperty("jrxml.input.path", "");
 		jrxmlOutputPath = props.getProperty("jrxml.output.path", "");
 		jrxmlJsonPath =  props.getProperty("jrxml.json.path", "");
 		jrxmlSecurityPassword = props.getProperty("jrxml.security.password", "");
 		
 		jrxmlImgInputPath = props.getProperty("jrxml.img.input.path", "");
 		jrxmlImgOutputPath = props.getProperty("jrxml.img.output.path", "");
 		jrxmlImgJsonPath =  props.getProperty("jrxml.img.json.path", "");
 		jrxmlImgQuality = props.getProperty("jrxml.img.quality", "1");
 		jrxmlImgExtension = props.getProperty("jrxml.img.extension", "jpg");
 		
 		getFieldInput =  props.getProperty("get.field.input", "");
 		getFieldOutput =  props.getProperty("get.field.output", "");
 		
		htmlChkInput = props.getProperty("html.chk.input", "");
 		htmlChkOutput = props.getProperty("html.chk.output", "");
 		htmlChkCharset = props.getProperty("html.chk.charset", "UTF-8");
	}
	
	/**
	 * <p>
	 * Call create Converter Method 
	 * </p>
	 * 
	 * @param serviceNo
	 * @throws Exception
	 * <div>Call create Converter Method </div>
	 */
	public void service(int serviceNo) throws Exception {
		// Choice 0 only logs here; main's loop ends on 0. An unknown number is logged rather than
		// thrown, so the menu keeps prompting.
		switch(serviceNo) {
		case 0:
			logger.info("[INFO] Ok bye...");
			break;
		case 1:
			this.htmlToPdf();
			break;
		case 2:
			this.formToPdf();
			break;
		case 3:
			this.jrxmlToPdf();
			break;
		case 4:
			this.jrxmlToImg();
			break;
		case 5:
			this.getFormField();
			break;
		case 6:
			this.getHtmlMarkupCheck();
			break;
		default:
			logger.info("Not Supported Number");
		}
	}

	/**
	 * <p>
	 * HTML To Pdf File Convert - PdfConverter Factory Method
	 * </p>
	 * 
	 * @throws Exception
	 * <div>Call PdfConverter Factory HTML Converter</div>
	 */
	private void htmlToPdf() throws Exception {
		PdfConverter converter = PdfConverterFactory.getClass("HTML");
		converter.setLogTrace(true);
		converter.setInfo(htmlInputPath, htmlOutputPath);
		converter.setFont(htmlFontPath);
		converter.convert(htmlSecurityPassword);
	}
	
	/**
	 * <p>
	 * Form To Pdf File Convert - PdfConverter Factory Method
	 * </p>
	 * 
	 * @throws Exception
	 * <div>Call PdfConverter Factory Form Converter</div>
	 */
	private void formToPdf() throws Exception {
		PdfConverter converter = PdfConverterFactory.getClass("FORM");
		converter.setLogTrace(true);
		converter.setInfo(formInputPath, formOutputPath);
		// readFile returns null for a blank form.json.path, so setJson can receive null.
		converter.setJson(this.readFile(formJsonPath));
		converter.convert(formSecurityPassword);
	}
	
	/**
	 * <p>
	 * JasperReport jrxml To Pdf File Convert - PdfConverter Factory Method
	 * </p>
	 * 
	 * @throws Exception
	 * <div>Call PdfConverter Factory JrXML Converter</div>
	 */
	private void jrxmlToPdf() throws Exception {
		PdfConverter converter = PdfConverterFactory.getClass("JRXML");
		converter.setLogTrace(true);
		converter.setInfo(jrxmlInputPath, jrxmlOutputPath);
		// A blank jrxml.json.path passes null to setJson, as in formToPdf.
		converter.setJson(this.readFile(jrxmlJsonPath));
		converter.convert(jrxmlSecurityPassword);
	}
	
	/**
	 * <p>
	 * JasperReport jrxml To Image File Convert - ImageConverter Factory Method 
	 * </p>
	 * 
	 * @throws Exception
	 * <div>Call ImageConverter Factory JrXML Converter</div>
	 */
	private void jrxmlToImg() throws Exception {
		ImageConverter converter = ImageConverterFactory.getClass("JRXML");
		converter.setLogTrace(true);
		converter.setInfo(jrxmlImgInputPath, jrxmlImgOutputPath);
		// A quality value that is not an integer throws NumberFormatException, which main's loop
		// catches and logs.
		converter.setQuality(Integer.parseInt(jrxmlImgQuality));
		converter.setExtension(jrxmlImgExtension);
		converter.setJson(this.readFile(jrxmlImgJsonPath));
		
		converter.convert();
	}
	
	/**
	 * <p>
	 * Read Json or Form FileName - Default Character Encoding (UTF-8)
	 * </p>
	 * 
	 * @param jsonFilePath
	 * @return String value
	 * @throws IOException
	 * <div>Read Json or Form FileName - Default Character Encoding (UTF-8)</div>
	 */
	private String readFile(String jsonFilePath) throws IOException {
		// UTF-8 is the fixed charset for the form and jrxml JSON files.
		return readFile(jsonFilePath, "UTF-8");
	}
	
	/**
	 * <p>
	 * Read Json or Form FileName - Character Encoding
	 * </p>
	 * 
	 * @param jsonFilePath
	 * @return String value
	 * @throws IOException
	 * <div>Read Json or Form FileName - Character Encoding</div>
	 */
	private String readFile(String jsonFilePath, String charset) throws IOException {
		// A blank path yields null, not an empty string, so callers must accept null.
		if(StringUtil.isBlank(jsonFilePath)) return null;
		
		BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(jsonFilePath), charset)); 
		String data = ""; 
		String line = null; 
		
		// readLine strips line terminators, so each line gets its "\n" back: a tag or text written
		// over two lines stays intact.
		while((line = br.readLine()) != null) { 
			data = data + line + "\n"; 
		} 
		br.close();
		br = null; 
		return data;
	}
	
	/**
	 * <p>
	 * get AcroForm - Json Field
	 * </p>
	 * 
	 * @throws Exception
	 * <div>get AcroForm - Json Field</div>
	 */
	private void getFormField() throws Exception {
		// get.field.input is the PDF to read. The result is a JSON object of field name to value.
		String field = ConverterUtils.getFormJson(getFieldInput);
		// With no output path, the JSON goes to the log instead of a file.
		if(StringUtil.isNotBlank(getFieldOutput)) {
			BufferedWriter bw = new BufferedWriter(new FileWriter(getFieldOutput));
			bw.write(field);
			bw.flush();
			bw.close();
			bw = null;
			logger.info("[INFO] FormField : " + getFieldOutput);
		} else {
			logger.info("[INFO] FormField : " + field);
		}
	}
	/**
	 * <p>
	 * get HTML MarkUp Validation Check (XHTML 1.0 Transitional)
	 * </p>
	 * 
	 * @throws Exception
	 * <div>get HTML MarkUp Validation Check (XHTML 1.0 Transitional)</div>
	 */
	private void getHtmlMarkupCheck() throws Exception {
		// The input is read with the configured charset, and the same charset is passed on so
		// decoding and Tidy's encoding agree. The output file is written in it too.
		String html = this.readFile(this.htmlChkInput, htmlChkCharset);
		String valiHtml = ConverterUtils.htmlMarkupCheck(html, htmlChkCharset);
		
		if(StringUtil.isNotBlank(htmlChkOutput)) {
			BufferedWriter bw = new BufferedWriter(new FileWriter(htmlChkOutput, Charset.forName(htmlChkCharset)));
			bw.write(valiHtml);
			bw.flush();
			bw.close();
			logger.info("[INFO] MarkUpCheck HTML : " + htmlChkOutput);
		} else {
			logger.info("[INFO] MarkUpCheck HTML START");
			logger.info(valiHtml);
			logger.info("[INFO] MarkUpCheck HTML END");
		}
	}
	
	/**
	 * <p>
	 * Main Method
	 * </p>
	 * 
	 * @param args converter configuration file path
	 * @throws Exception
	 * <div>Converter Service Number Choice</div>
	 */
	public static void main(String[] args) throws Exception {
		// Exactly one argument, the properties path, is required; anything else prints usage and
		// exits.
		if(args.length != 1) {
			System.out.println("Input Parameter is Converter Configration File Path");
			return;
		}
		
		// Starts at -1 so the loop runs at least once; only 0 ends it.
		int serviceNo = -1;
		Scanner scan = new Scanner(System.in);
		AutoPdfConverter converter = new AutoPdfConverter();
		// This first load is outside the try, so a missing or unreadable properties file ends the
		// program before the menu is shown.
		converter.init(args[0]);
		
		logger.info("#######################################################");
		logger.info("#                Auto Converter ver.3                 #");
		logger.info("#######################################################");
		logger.info("[0]: EXIT");
		logger.info("[1]: HTML TO PDF");
		logger.info("[2]: FORM TO PDF");
		logger.info("[3]: JRXML TO PDF");
		logger.info("[4]: JRXML TO Image");
		logger.info("[5]: Get JsonField from FORM_PDF");
		logger.info("[6]: HTML MarkUp Validation Check");
		logger.info("[INFO] Please, Choice Converter Type");
		
		while(serviceNo != 0 ) {
			System.out.print("[CHOICE] NUMBER : ");
			
			// scan.next reads one whitespace-delimited token. Parsing it is outside the try, so
			// non-numeric input ends the program instead of re-prompting.
			serviceNo = Integer.parseInt(scan.next());
			logger.info("[INFO] CHOICE NUMBER: " + serviceNo);
			
			// Failures in reloading or in a conversion are printed and logged, and the prompt
			// repeats.
			try {
				// reload the configuration so edits take effect without restarting
				converter.init(args[0]);
				converter.service(serviceNo);
		    } catch (Exception e)
		    { 
		    	e.printStackTrace();
		    	logger.error("[ERROR] - "+ e.getMessage());
		    }
		}	
    }
}

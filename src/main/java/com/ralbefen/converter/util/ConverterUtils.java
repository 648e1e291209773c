package com.ralbefen.converter.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfCopy;
import com.itextpdf.text.pdf.PdfImportedPage;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfWriter;
import com.ralbefen.common.io.IOUtil;
import com.ralbefen.common.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.tidy.Tidy;

/**
 * Converter utility methods.
 */
public class ConverterUtils {
	/**
	 * Merge PDFs into the first path (source files are deleted)
	 * @param mergePdfPaths PDF paths to merge
	 * @throws Exception
	 */
	public static void merge(String... mergePdfPaths) throws Exception
    {
        // A null password means the merged file is written unencrypted.
        merge(null, mergePdfPaths);
    }
	
	/**
	 * Merge PDFs into the first path (source files are deleted)
	 * @param password owner-less user password, encryption is skipped when blank
	 * @param mergePdfPaths PDF paths to merge
	 * @throws Exception
	 */
    public static void merge(String password, String... mergePdfPaths) throws Exception
    {
        String mergeFilePath = null;
        String firstPdfPath = null;

        // At least one path is required; the merged result replaces this first file.
        firstPdfPath = mergePdfPaths[0];
        // Only "/" is treated as a separator: "/data/a.pdf" gives "/data/merge_a.pdf", and "a.pdf"
        // gives "merge_a.pdf" in the working directory.
        mergeFilePath = firstPdfPath.substring(0, firstPdfPath.lastIndexOf("/") + 1)
            + "merge_" + firstPdfPath.substring(firstPdfPath.lastIndexOf("/") + 1);
        
        PdfReader reader = null;
        Document document = new Document();
        FileOutputStream mergeOs = new FileOutputStream(mergeFilePath);
        PdfCopy copy = new PdfCopy(document, mergeOs);
        // Encryption has to be set on the PdfCopy before document.open, which iText requires.
        if(StringUtil.isNotBlank(password)) {
        	copy.setEncryption(
        			password.getBytes(), 
        			"".getBytes(), 
					PdfWriter.ALLOW_PRINTING, 
					PdfWriter.ENCRYPTION_AES_256 | PdfWriter.DO_NOT_ENCRYPT_METADATA
					);
        }
        document.open();
        boolean merged = false;

        try
        {
            int numberOfPages = 0;
            PdfImportedPage page = null;

            for (int i = 0; i < mergePdfPaths.length; i++)
            {
                reader = new PdfReader(mergePdfPaths[i]);
                numberOfPages = reader.getNumberOfPages();
                // PDF page numbers are 1-based; the pre-increment asks for pages 1 through
                // numberOfPages.
                for (int page_i = 0; page_i < numberOfPages;)
                {
                    page = copy.getImportedPage(reader, ++page_i);
                    copy.addPage(page);
                }

                // Releases the copy's data for this reader before the reader is closed and the
                // next file is read.
                copy.freeReader(reader);
                reader.close();
            }

            document.close();
            merged = true;
        }
        catch (Exception e)
        { 
            // The merge_ file's stream and the current reader are released before the error is
            // passed on.
            IOUtil.closeQuietly(mergeOs);
            if (reader != null) reader.close();
            throw e; 
        }
        finally
        {
            // The source files are deleted only after a successful merge. When merging failed
            // they stay, the rename below is not reached, and the merge_ file may remain.
            File deleteFile = null;
            for (String pdfPath : mergePdfPaths)
            {
                deleteFile = new File(pdfPath);
                if (merged && deleteFile.exists() && deleteFile.canRead())
                {
                    deleteFile.delete();
                }
            }
        }

        // The merged file takes the first source's name, which the deletion above has freed.
        new File(mergeFilePath).renameTo(new File(mergePdfPaths[0]));
    }
    
    /**
     * Reads the AcroForm field values of a PDF as Json
     * @param pdfPath
     * @return Json
     * @throws IOException
     * @throws DocumentException
     */
	public static String getFormJson(String pdfPath) throws IOException, DocumentException {
        String keyName;
		PdfReader reader = new PdfReader(pdfPath);
	    // The stamper writes to a discarded in-memory stream; it is only used to reach the
	    // AcroFields, and the input PDF is not modified.
	    PdfStamper pdfStamper = new PdfStamper(reader, new ByteArrayOutputStream());
	    AcroFields fields = pdfStamper.getAcroFields();
		// A HashMap gives no fixed key order in the resulting JSON.
		Map<String, String> keyMap = new HashMap<String, String>();
        for (Iterator<String> keys = fields.getFields().keySet().iterator(); keys.hasNext(); ) {
        	keyName = keys.next(); 
        	keyMap.put(keyName, fields.getField(keyName));
        }
        // Closing the stamper and the reader releases the input file.
        pdfStamper.close();
        reader.close();
        
        return new ObjectMapper().writeValueAsString(keyMap);
    }

	
	/**
	 * toByteArray (file is deleted after reading)
	 * @param fileName
	 * @return byte Array
	 * @throws IOException
	 */
	public static byte[] toByteArray(String fileName) throws IOException {
		return toByteArray(fileName, true);
	}
	
	/**
	 * toByteArray (Auto File Delete option)
	 * @param fileName
	 * @param isDelete
	 * @return byte Array
	 * @throws IOException
	 */
	public static byte[] toByteArray(String fileName, boolean isDelete) throws IOException {
		BufferedInputStream in = new BufferedInputStream(new FileInputStream(fileName));	        
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        
        byte[] buf = new byte[1024];
	    int	count = 0;

	    // count starts at 0, so the first write is empty; the loop stops at -1 before writing it.
	    while (count != -1) {
	        out.write(buf, 0, count);
	        count = in.read(buf);
	    }
	    
	    IOUtil.closeQuietly(in);
	    
	    // Deletion happens after the input stream is closed. With the single-argument overload,
	    // the file is always removed.
	    if (isDelete)
	    {
	        new File(fileName).delete();
	    }

	    return out.toByteArray();

	}
	
	/**
	 * htmlMarkupCheck (xhtml1.0 validation check)
	 * @param htmlSource
	 * @return cleaned XHTML, or null when the source is blank or fails to parse
	 */
	public static String htmlMarkupCheck(String htmlSource) {
		return htmlMarkupCheck(htmlSource, "UTF-8");
	}
	
	/**
     * htmlMarkupCheck (xhtml1.0 validation check)
     * @param htmlSource
     * @param charset
     * @return cleaned XHTML, or null when the source is blank or fails to parse
     */
	public static String htmlMarkupCheck(String htmlSource, String charset) {
		String returnStr = null;

		// Blank input yields null, not an empty string.
		if(StringUtil.isBlank(htmlSource)) return null;
		
		InputStream is = null;
		ByteArrayOutputStream out = null;
		
		try {
			is = new ByteArrayInputStream(htmlSource.getBytes(charset));
			
			Tidy tidy = new Tidy();
	    	tidy.setXHTML(true);
	    	tidy.setDocType("\"-//W3C//DTD XHTML 1.0 Transitional//EN\"");
	    	tidy.setInputEncoding(charset);
	    	tidy.setOutputEncoding(charset);
	    	tidy.setQuiet(true);
	    	tidy.setShowWarnings(false);
	    	tidy.setIndentContent(true);
	    	tidy.setSmartIndent(true);
	    	tidy.setIndentAttributes(true);
	    	// A wrap length of 0 turns off line wrapping, so long lines and attributes stay
	    	// unbroken.
	    	tidy.setWraplen(0);
	    	out = new ByteArrayOutputStream();
	    	tidy.parse(is, out);

        	// The output is decoded with the same charset Tidy was told to write.
        	returnStr = out.toString(charset);
        } catch(Exception e) {
        	e.printStackTrace();
        } finally {
        	IOUtil.closeQuietly(out);
        	IOUtil.closeQuietly(is);
        }
        
        return returnStr;
    }
}

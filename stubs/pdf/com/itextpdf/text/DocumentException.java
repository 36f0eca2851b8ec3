// Stand-in for the iText 5 API over OpenPDF (com.lowagie.text), which writes the PDF.
package com.itextpdf.text;

public class DocumentException extends com.lowagie.text.DocumentException {
	public DocumentException(String message) {
		super(message);
	}
}

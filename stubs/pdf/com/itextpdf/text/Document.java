// Stand-in for the iText 5 API over OpenPDF (com.lowagie.text), which writes the PDF.
package com.itextpdf.text;

import com.lowagie.text.Rectangle;

public class Document extends com.lowagie.text.Document {
	public Document(Rectangle pageSize) {
		super(pageSize);
	}

	public Document(Rectangle pageSize, float marginLeft, float marginRight, float marginTop, float marginBottom) {
		super(pageSize, marginLeft, marginRight, marginTop, marginBottom);
	}
}

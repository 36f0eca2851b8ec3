// Stand-in for the iText 5 API over OpenPDF (com.lowagie.text), which writes the PDF.
package com.itextpdf.text;

public class Phrase extends com.lowagie.text.Phrase {
	public Phrase(String string, Font font) {
		super(string, font);
	}

	public Phrase(Chunk chunk) {
		super(chunk);
	}
}

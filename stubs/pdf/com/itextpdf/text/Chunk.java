// Stand-in for the iText 5 API over OpenPDF (com.lowagie.text), which writes the PDF.
package com.itextpdf.text;

public class Chunk extends com.lowagie.text.Chunk {
	public Chunk(String content) {
		super(content);
	}

	public Chunk(String content, Font font) {
		super(content, font);
	}
}

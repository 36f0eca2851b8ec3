// Stand-in for the iText 5 API over OpenPDF (com.lowagie.text), which writes the PDF.
package com.itextpdf.text;

public class Font extends com.lowagie.text.Font {
	public enum FontFamily {
		HELVETICA(com.lowagie.text.Font.HELVETICA);

		final int id;

		FontFamily(int id) {
			this.id = id;
		}
	}

	public Font(FontFamily family, float size, int style) {
		super(family.id, size, style);
	}
}

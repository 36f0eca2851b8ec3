// Stand-in for the iText 5 API over OpenPDF (com.lowagie.text), which writes the PDF.
package com.itextpdf.text;

public interface Element extends com.lowagie.text.Element {
}

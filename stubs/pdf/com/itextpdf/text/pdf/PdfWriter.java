// Stand-in for the iText 5 API over OpenPDF (com.lowagie.text), which writes the PDF.
package com.itextpdf.text.pdf;

public class PdfWriter extends com.lowagie.text.pdf.PdfWriter {
}

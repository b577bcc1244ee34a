/*
 * Connects text2barcode templates to the pdflabelcut library. It finds a `PdfTemplate` by an id
 * taken from a template's name or its PDF printer field, loads the PDF, lays its pages out on a
 * panel and saves the cut pages. `templates` lists the stored templates and returns an empty list
 * when the DAO fails.
 */
package text2barcode.utils;

import java.io.File;
import java.util.List;

import pdflabelcut.components.PDPanelView;
import pdflabelcut.model.PdfTemplate;
import pdflabelcut.utils.pdf.PdfFileDoc;

import text2barcode.model.T2bTemplate;
import text2barcode.db.Jsons;

public class PdfLabelCut {

  public static List<PdfTemplate> templates() {
    try {
      return PdfTemplate.dao.all();
    } catch (Exception e) {
      Log.e(e);
      return Jsons.asList(new PdfTemplate[0]);
    }
  }

  public static boolean cutPdf(T2bTemplate t2bTemplate, File pdfFile) throws Exception {
    // The id is the text after the last " : "; "Labels : abc123" gives "abc123". With no separator
    // the whole string is used.
    String pdf_uuid = t2bTemplate.name;
    // tipo de impresora PDF
    if (t2bTemplate.printerType == 4) {
      pdf_uuid = t2bTemplate.printerPdf;
    }
    final int index = pdf_uuid.lastIndexOf(" : ");
    int start;
    // Requiring `start` below the length keeps a trailing " : " from producing an empty id.
    if (index != -1 && (start = index + 3) < pdf_uuid.length()) {
      pdf_uuid = pdf_uuid.substring(start);
    }
    return cutPdf(pdf_uuid, pdfFile);
  }

  public static boolean cutPdf(String uid, File pdfFile) throws Exception {
    Log.d("PdfLabelCut.cutPdf '%s' => '%s'", uid, pdfFile);
    // An unknown id returns false before any PDF is opened.
    final PdfTemplate plantilla = PdfTemplate.dao.find(uid);
    if (plantilla == null) {
      return false;
    }
    try {
      plantilla.leerPdf(pdfFile);
      final PDPanelView pdfPanel = new PDPanelView();
      plantilla.crearPaguinas(pdfPanel);

      final PdfFileDoc doc = new PdfFileDoc(plantilla);
      // Pages are cut in trial-restricted mode when the app is neither activated nor still within
      // its trial.
      doc.validVersionPrueba = !KeyGen.get().canTry();
      return doc.cutPagesAndSave(pdfPanel.pages());
    } finally {
      plantilla.cerrarPdf();
    }
  }
}

/*
 * Drop target that accepts move, copy or link drops and hands the payload to overridable hooks. A
 * file list goes to dropFiles, which calls dropFile once per file; failing that, text goes to
 * dropString. Both hooks are empty here, so a subclass supplies the real handling.
 */
package text2barcode.components;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.util.List;

public class DragAndDrop extends DropTargetAdapter {

    @Override
    public void drop(DropTargetDropEvent evento) {

        try {
            // A drop with any other action is neither accepted nor rejected; the method falls
            // through without calling dropComplete.
            if (evento.getDropAction() == DnDConstants.ACTION_MOVE
                    || evento.getDropAction() == DnDConstants.ACTION_COPY
                    || evento.getDropAction() == DnDConstants.ACTION_LINK) {

                evento.acceptDrop(evento.getDropAction());
                Transferable tran = evento.getTransferable();

                if (tran.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                    // Data in javaFileListFlavor is a java.util.List of File, so the cast matches
                    // the flavor checked just above.
                    dropFiles((List<File>) tran.getTransferData(DataFlavor.javaFileListFlavor));
                }
                // Si no son archivos, se recibe el contenido arrastrado como texto
                else if (tran.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                    String cadena = (String) tran.getTransferData(DataFlavor.stringFlavor);
                    dropString(cadena);
                }

                // Reported as a success even when neither flavor matched and no hook ran.
                evento.dropComplete(true);
                return;
            }
        } catch (Exception e) {
            // Any failure while accepting, reading the data or inside a hook marks the drop as
            // failed.
            evento.dropComplete(false);
        }

    }

    public void dropFiles(List<File> list) {
        for (File file : list) {
            dropFile(file);
        }
    }

    public void dropFile(File file) {

    }

    public void dropString(String cadena) {
    }

}

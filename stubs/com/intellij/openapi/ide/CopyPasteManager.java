/* Stand-in for the IDE clipboard: keeps the last contents and prints their text as the host shows what the plug-in does. */
package com.intellij.openapi.ide;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

public class CopyPasteManager {
    private static final CopyPasteManager INSTANCE = new CopyPasteManager();

    private Transferable contents;

    public static CopyPasteManager getInstance() {
        return INSTANCE;
    }

    public void setContents(Transferable content) {
        contents = content;
        String text;
        try {
            text = String.valueOf(content.getTransferData(DataFlavor.stringFlavor));
        } catch (Exception e) {
            text = "(" + content.getTransferDataFlavors().length + " flavors)";
        }
        host.Host.print("clipboard", text);
    }

    public Transferable getContents() {
        return contents;
    }
}

/* Stand-in for the IntelliJ Platform's messages/IdeBundle.properties (not in the kotlin-compiler jar): the messages the plug-in reads, as a class bundle. */
package messages;

import java.util.ListResourceBundle;

public class IdeBundle extends ListResourceBundle {
    @Override
    protected Object[][] getContents() {
        return new Object[][] {
            {"undo.command", "Undo {0}"}
        };
    }
}

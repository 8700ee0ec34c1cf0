/* Stand-in for the IntelliJ Platform's FileSaverDescriptor: title, description and the extensions a saved file may have. */
package com.intellij.openapi.fileChooser;

public class FileSaverDescriptor extends FileChooserDescriptor {
    private final String description;

    private final String[] extensions;

    public FileSaverDescriptor(String title, String description, String... extensions) {
        super(true, true, true, true, false, false);
        setTitle(title);
        this.description = description;
        this.extensions = extensions;
    }

    public String getDescription() {
        return description;
    }

    public String[] getFileExtensions() {
        return extensions;
    }
}

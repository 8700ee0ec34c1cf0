/* Stand-in for the IDE's in-memory binary file (a picture opened for preview): a light file holding bytes. */
package com.intellij.testFramework;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class BinaryLightVirtualFile extends LightVirtualFile {
    private final byte[] content;

    public BinaryLightVirtualFile(String name, byte[] content) {
        super(name);
        this.content = content.clone();
    }

    @Override
    public byte[] contentsToByteArray() {
        return content.clone();
    }

    @Override
    public InputStream getInputStream() {
        return new ByteArrayInputStream(content);
    }

    @Override
    public long getLength() {
        return content.length;
    }
}

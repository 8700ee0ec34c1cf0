package com.huawei.localcore.common.xl;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * time stamp service
 *
 */
public class XlContextTimeStampService {
    private static Map<String, Long> timeStamp = new ConcurrentHashMap<>();

    /**
     * updateFileTimeStamp
     *
     * @param document document
     */
    public static void updateFileTimeStamp(Document document) {
        // The edit time is recorded only for documents backed by a file; others are ignored.
        long time = System.currentTimeMillis();
        String filePath = getFilePathFromDocument(document);
        if (filePath != null) {
            timeStamp.put(filePath, time);
        }
    }

    /**
     * If the file has been modified at or after the given time, the return value is False.
     *
     * @param filePath filePath
     * @param time time
     * @return  true if the file has not been modified since the given time
     */
    public static boolean checkValid(String filePath, long time) {
        // Files with no recorded edit always count as valid.
        Long documentTime = timeStamp.getOrDefault(filePath, null);
        if (documentTime != null) {
            // Strictly less, so an edit in the same millisecond as the resolve still invalidates
            // the entry.
            return documentTime < time;
        }

        //Not yet modified
        return true;
    }

    /**
     * get file path method
     *
     * @param doc doc
     * @return  filePath or null
     */
    public static String getFilePathFromDocument(Document doc) {
        VirtualFile vf = FileDocumentManager.getInstance().getFile(doc);
        return vf != null ? vf.getPath() : null;
    }
}

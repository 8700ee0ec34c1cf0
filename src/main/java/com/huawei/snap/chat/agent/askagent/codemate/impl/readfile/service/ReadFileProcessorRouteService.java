package com.huawei.snap.chat.agent.askagent.codemate.impl.readfile.service;

import com.huawei.snap.chat.agent.askagent.codemate.core.ToolErrorType;
import com.huawei.snap.chat.agent.askagent.codemate.core.ToolResult;
import com.huawei.snap.chat.agent.askagent.codemate.impl.readfile.enums.ProcessorMappingEnum;
import com.huawei.snap.chat.agent.askagent.codemate.impl.readfile.model.ReadFileRequest;
import com.huawei.snap.chat.agent.askagent.codemate.impl.readfile.model.ReadFileResponse;
import com.huawei.snap.chat.agent.askagent.codemate.impl.readfile.processor.BaseReadFileProcessor;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * route file
 *
 * 根据文件后缀匹配不同处理器
 */
public class ReadFileProcessorRouteService {
    private static final Logger log = LoggerFactory.getLogger(ReadFileProcessorRouteService.class);

    private static final String NAME = "read_file";

    /**
     * Size of the prefix read from the file to guess whether it is binary; a shorter file is
     * judged on the bytes it has.
     */
    private static final int SAMPLE_SIZE = 8192;

    /**
     * A sample counts as binary only when the share of control bytes is strictly above 0.20, e.g.
     * 1639 of 8192 bytes (about 20.007%) is binary, 1638 (about 19.995%) is not.
     */
    private static final double BINARY_BYTE_THRESHOLD = 0.20;

    /**
     * Checked only after no registered processor matches, so a suffix here that is also registered
     * in ProcessorMappingEnum is still read by that processor.
     */
    private static final List<String> BINARY_FILE_LIST = Arrays.asList(
            // 可执行文件和库 (Executables & Libraries)
            // ------------------------------------------------------------------------------
            ".exe",      // Windows Executable
            ".dll",      // Windows Dynamic Link Library
            ".sys",      // Windows System File
            ".msi",      // Windows Installer Package
            ".so",       // Linux/Unix Shared Object
            ".dylib",    // macOS Dynamic Library
            ".a",        // Linux/Unix Static Library
            ".bin",      // Generic Binary File
            ".run",      // Linux Self-extracting archive
            ".app",      // macOS Application Bundle (is actually a folder, but often treated as a file)
            ".apk",      // Android Application Package

            // 压缩和归档文件 (Archives & Compression)
            // ------------------------------------------------------------------------------
            ".jar",      // Java Archive
            ".class",    // Compiled Java Class
            ".zip",      // Zip Compressed Archive
            ".rar",      // WinRAR Compressed Archive
            ".7z",       // 7-Zip Compressed Archive
            ".tar",      // Tarball Archive (uncompressed)
            ".gz",       // Gzip Compressed Archive
            ".bz2",      // Bzip2 Compressed Archive
            ".xz",       // XZ Compressed Archive
            ".dmg",      // macOS Disk Image
            ".iso",      // Optical Disc Image
            ".pkg",      // macOS Installer Package

            // 文档和数据文件 (Documents & Data Files)
            // ------------------------------------------------------------------------------
            ".pdf",      // Portable Document Format
            ".doc",      // Microsoft Word (Legacy)
            ".docx",     // Microsoft Word (Open XML)
            ".xls",      // Microsoft Excel (Legacy)
            ".xlsx",     // Microsoft Excel (Open XML)
            ".ppt",      // Microsoft PowerPoint (Legacy)
            ".pptx",     // Microsoft PowerPoint (Open XML)
            ".odt",      // OpenDocument Text
            ".ods",      // OpenDocument Spreadsheet
            ".odp",      // OpenDocument Presentation

            // 图片和多媒体文件 (Images & Multimedia)
            // ------------------------------------------------------------------------------
            ".jpg",      // JPEG Image
            ".jpeg",     // JPEG Image
            ".png",      // Portable Network Graphics Image
            ".gif",      // Graphics Interchange Format Image
            ".bmp",      // Bitmap Image File
            ".tiff",     // Tagged Image File Format
            ".tif",      // Tagged Image File Format
            ".webp",     // WebP Image
            ".psd",      // Adobe Photoshop Document
            ".ai",       // Adobe Illustrator Document
            ".eps",      // Encapsulated PostScript
            ".ico",      // Icon File

            ".mp3",      // MPEG-1 Audio Layer III
            ".wav",      // Waveform Audio File Format
            ".flac",     // Free Lossless Audio Codec
            ".aac",      // Advanced Audio Coding
            ".ogg",      // Ogg Vorbis Audio (can be binary container)
            ".oga",      // Ogg Audio
            ".m4a",      // MPEG-4 Audio
            ".wma",      // Windows Media Audio
            ".mid",      // MIDI File
            ".midi",     // MIDI File

            ".mp4",      // MPEG-4 Part 14
            ".avi",      // Audio Video Interleave
            ".mov",      // QuickTime File Format
            ".mkv",      // Matroska Video
            ".webm",     // WebM Video
            ".flv",      // Flash Video
            ".wmv",      // Windows Media Video
            ".mpeg",     // MPEG Video
            ".mpg",      // MPEG Video
            ".3gp",      // 3rd Generation Partnership Project A/V format

            // 数据库 (Databases)
            // ------------------------------------------------------------------------------
            ".db",       // Generic Database File
            ".sqlite",   // SQLite Database File
            ".sqlite3",  // SQLite 3 Database File
            ".mdb",      // Microsoft Access Database (Legacy)
            ".accdb",    // Microsoft Access Database
            ".frm",      // MySQL Table Definition Format File
            ".ibd",      // MySQL InnoDB Data File
            ".myd",      // MySQL MyISAM Data File
            ".myi",      // MySQL MyISAM Index File
            ".dbf",      // dBase Database File

            // 编译和构建产物 (Compilation & Build Artifacts)
            // ------------------------------------------------------------------------------
            ".o",        // Compiled Object File (Linux/Unix)
            ".obj",      // Compiled Object File (Windows)
            ".lib",      // Windows Static Library
            ".pyc",      // Compiled Python File
            ".pyo",      // Optimized Compiled Python File
            ".war",      // Web Application Archive
            ".ear",      // Enterprise Application Archive
            ".bin",      // Often used for firmware bootloaders
            ".dat",      // Generic Data File, often binary
            ".pak",      // Common package/resource file for games

            // 字体文件 (Font Files)
            // ------------------------------------------------------------------------------
            ".ttf",      // TrueType Font
            ".otf",      // OpenType Font
            ".woff",     // Web Open Font Format
            ".woff2",    // Web Open Font Format 2

            // 其他特定应用类型 (Other Specific Application Types)
            // ------------------------------------------------------------------------------
            ".blend",    // Blender 3D Scene File
            ".ps",       // PostScript File
            ".torrent",  // BitTorrent Metafile
            ".sav",      // Game Save File (common, but generic)
            ".save",     // Game Save File (common, but generic)
            ".nes",      // Nintendo Entertainment System ROM
            ".smc",      // Super Nintendo Entertainment System ROM
            ".gb",       // Game Boy ROM
            ".gba",      // Game Boy Advance ROM
            ".rom",      // Generic ROM File
            ".vdi",      // VirtualBox Virtual Disk Image
            ".vmdk",     // VMware Virtual Disk
            ".vhd",      // Virtual Hard Disk
            ".vhdx",     // Hyper-V Virtual Hard Disk v2
            ".qcow2",    // QEMU Copy On Write Disk Image
            ".hprof"     // Memory dump of Java process
    );

    /**
     * 缓存处理器
     */
    private static final Map<String, BaseReadFileProcessor> processorFactoryMap = new HashMap<>();

    static {
        // Runs once at class load, so the map is filled before any getProcessor call and is
        // read-only afterwards.
        registryAll();
    }

    /**
     * 注册枚举类中存在的所有后缀处理器
     */
    private static void registryAll() {
        ProcessorMappingEnum[] values = ProcessorMappingEnum.values();
        for (ProcessorMappingEnum processorMappingEnum : values) {
            for (String extension : processorMappingEnum.getExtensions()) {
                // Keys are stored lower-case to match the lower-cased lookup suffix; when two enum
                // entries share an extension, the later one wins.
                processorFactoryMap.put(extension.toLowerCase(Locale.ROOT), processorMappingEnum.getProcessor());
            }
        }
    }

    /**
     * 根据ReadFileRequest返回对应的处理器
     * <br/><br/>
     *
     * @param readRequest 请求结构
     * @return ReadFileResponse
     */
    public static ReadFileResponse getProcessor(ReadFileRequest readRequest) {
        // The suffix comes from the file item's path, while the binary sampling below reads the
        // virtual file's stream.
        String filePath = readRequest.getFileItem().getPath();
        String suffix = extractSuffix(filePath);
        ReadFileResponse.ReadFileResponseBuilder builder = ReadFileResponse.builder();
        // With no suffix there is no extension to check, so content sampling alone decides between
        // an error and the "" processor.
        if (StringUtils.isBlank(suffix)) {
            if (isUnknownBinaryFile(readRequest)) {
                return builder.errorToolResult(ToolResult.error("Unknown binary type, read is not supported!", NAME,
                        ToolErrorType.FILE_READ_FAILURE)).build();
            }
            // Falls back to whatever processor is registered under the empty key; this is null
            // when none is.
            return builder.processor(processorFactoryMap.get("")).build();
        }
        // Lookup is case-insensitive because both keys and the suffix are lower-cased.
        BaseReadFileProcessor readFileProcessor = processorFactoryMap.get(suffix.toLowerCase(Locale.ROOT));
        if (readFileProcessor != null) {
            return builder.processor(readFileProcessor).build();
        }
        // The suffix is already lower-case, so ".PNG" in a path still matches ".png" here.
        if (BINARY_FILE_LIST.contains(suffix)) {
            return builder.errorToolResult(ToolResult.error(suffix + " belong binary type, read is not supported!",
                    NAME, ToolErrorType.FILE_READ_FAILURE)).build();
        }
        // Unlisted, unregistered suffixes are sampled, so a text file with an unusual extension
        // can still be read.
        if (isUnknownBinaryFile(readRequest)) {
            return builder.errorToolResult(ToolResult.error("Unknown binary type, read is not supported!", NAME,
                    ToolErrorType.FILE_READ_FAILURE)).build();
        }
        return builder.processor(processorFactoryMap.get("")).build();
    }

    /**
     * 判断文件是否为二进制文件，依据为抽样字节中控制字符的占比是否超过阈值，抽样大小为SAMPLE_SIZE。
     * <br/><br/>
     *
     * @param readRequest 读取请求
     * @return true -> 二进制文件 false -> 非二进制文件
     */
    private static boolean isUnknownBinaryFile(ReadFileRequest readRequest) {
        byte[] sampleBuffer = new byte[SAMPLE_SIZE];
        try (InputStream inputStream = readRequest.getVirtualFile().getInputStream()) {
            int bytesRead = inputStream.read(sampleBuffer);
            // An empty file or a read that returns nothing is treated as binary, so empty unknown
            // files are rejected.
            if (bytesRead <= 0) {
                return Boolean.TRUE;
            }

            int binaryByteCount = 0;
            for (int i = 0; i < bytesRead; i++) {
                byte b = sampleBuffer[i];
                if (isBinaryByte(b)) {
                    binaryByteCount++;
                }
            }

            double ratio = (double) binaryByteCount / bytesRead;

            log.info("In {} sampled bytes, {} binary bytes found (ratio: {}%). File '{}' is {} binary file.",
                    bytesRead, binaryByteCount, ratio * 100, readRequest.getVirtualFile().getPath(),
                    ratio > BINARY_BYTE_THRESHOLD ? "a" : "not");
            // Only the first read() result is sampled; a stream that returns fewer bytes than are
            // available is judged on that shorter prefix.
            return ratio > BINARY_BYTE_THRESHOLD;
        } catch (IOException e) {
            log.error("IOException: {}", e.getMessage());
        } catch (Exception e) {
            log.error("Unknown Exception: {}", e.getMessage());
        }
        // Any failure to open or read the stream is treated as binary, so unreadable files are
        // rejected.
        return Boolean.TRUE;
    }

    private static boolean isBinaryByte(byte b) {
        // Masking makes bytes 0x80-0xFF non-negative, so UTF-8 multibyte text is never counted as
        // control bytes.
        int unsignedB = b & 0xFF;
        // Bytes below 32 count as binary except tab, line feed and carriage return.
        return (unsignedB < 32 && (unsignedB != 9 && unsignedB != 10 && unsignedB != 13));
    }

    /**
     * 从文件路径中提取后缀名
     * <br/><br/>
     *
     * @return String
     */
    private static String extractSuffix(String filePath) {
        if (filePath == null) {
            return "";
        }

        int lastDotIndex = filePath.lastIndexOf('.');

        // An index of 0 is excluded, so a name like ".env" given as the whole path has no suffix;
        // a dot in a directory name, e.g. "a.b/c", yields "/c".
        if (lastDotIndex > 0) {
            return filePath.substring(lastDotIndex).toLowerCase(Locale.ROOT);
        }
        return "";
    }
}

/*
 * Reports host and process facts as display strings: OS properties come straight from the JVM,
 * memory and CPU figures from OSHI, and the CPU model from the Windows wmic tool. Each OSHI-backed
 * method first calls initIfNeeded. It fills the shared static SystemInfo, OperatingSystem,
 * processor and processor-count fields once. If that fails, the fields stay empty, the method
 * returns its fallback string, and the next call tries again. Units differ by method: some divide
 * by 10^9 for GB, others use binary MB or OSHI's own byte formatting.
 */
package com.huawei.codeelf.common.otlp;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.nio.charset.Charset;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;
import oshi.hardware.GlobalMemory;
import oshi.software.os.OSProcess;
import oshi.software.os.OperatingSystem;
import oshi.util.FormatUtil;

public class SystemInfoUtil {
    private static SystemInfo SYSTEM_INFO = null;

    private static OperatingSystem OS = null;

    private static CentralProcessor CPU = null;

    private static int CPU_PROCESSORS = 0;

    /**
     * Runs only while SYSTEM_INFO is null. On any exception all four fields are reset together, so
     * callers can test any one of them for null or zero to tell that the OSHI data is unavailable.
     */
    private static void initIfNeeded() {
        if (SYSTEM_INFO == null) {
            try {
                SYSTEM_INFO = new SystemInfo();
                OS = SYSTEM_INFO.getOperatingSystem();
                CPU = SYSTEM_INFO.getHardware().getProcessor();
                CPU_PROCESSORS = CPU.getLogicalProcessorCount();
            } catch (Exception e) {
                SYSTEM_INFO = null;
                OS = null;
                CPU = null;
                CPU_PROCESSORS = 0;
            }
        }
    }

    public static String getOSName() {
        return System.getProperty("os.name");
    }

    public static String getOSVersion() {
        return System.getProperty("os.version");
    }

    public static String getOSArchitecture() {
        return System.getProperty("os.arch");
    }

    public static String getTotalMemory() {
        initIfNeeded();
        if (SYSTEM_INFO == null) {
            return "";
        }
        GlobalMemory memory = SYSTEM_INFO.getHardware().getMemory();
        long totalBytes = memory.getTotal();
        // Decimal gigabytes: 17179869184 bytes becomes 17.179869184 and is printed as "17.18 GB".
        double totalGB = totalBytes / 1000000000.0;
        return String.format("%.2f GB", totalGB);
    }

    public static String getIdeMaxMemory() {
        Runtime runtime = Runtime.getRuntime();
        return FormatUtil.formatBytes(runtime.maxMemory());
    }

    public static String getTotalCpuUsage() {
        initIfNeeded();
        if (CPU == null) {
            return "";
        }
        // OSHI samples processor ticks across a 1000 ms delay, so this call blocks for about one
        // second; the 0..1 load is then scaled to a percentage.
        double cpuLoad = CPU.getSystemCpuLoad(1000);
        return String.format("%.2f%%", cpuLoad * 100);
    }

    public static String getUsedMemory() {
        initIfNeeded();
        if (SYSTEM_INFO == null) {
            return "";
        }
        GlobalMemory memory = SYSTEM_INFO.getHardware().getMemory();
        // Used memory is total minus available, formatted by OSHI's formatBytes rather than the
        // decimal GB scale of getTotalMemory.
        return FormatUtil.formatBytes(memory.getTotal() - memory.getAvailable());
    }

    public static String getIdeUsedMemory() {
        MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();
        // Sums this JVM's heap and non-heap usage and prints it on the same decimal GB scale as
        // getTotalMemory.
        long usedBytes = memoryMXBean.getHeapMemoryUsage().getUsed() + memoryMXBean.getNonHeapMemoryUsage().getUsed();
        double usedGB = usedBytes / 1000000000.0;
        return String.format("%.2f GB", usedGB);
    }

    public static String getPluginUsedMemory() {
        return "N/A";
    }

    public static String getIdeUsedCpu() {
        initIfNeeded();
        if (OS == null) {
            return "";
        }
        OSProcess process = OS.getProcess((int) ProcessHandle.current().pid());
        if (process == null) {
            return "";
        }
        // Cumulative load over the process lifetime, not divided by the processor count, so a busy
        // multi-threaded process can show more than 100%.
        double cpuLoad = process.getProcessCpuLoadCumulative();
        return String.format("%.2f%%", cpuLoad * 100);
    }

    public static String getUsedCpuByPid(int pid) {
        initIfNeeded();
        if (pid <= 0 || CPU_PROCESSORS <= 0 || OS == null) {
            return "";
        }

        OSProcess process = OS.getProcess(pid);
        if (process == null) {
            return "";
        }

        // Normalised per logical processor and capped at 1.0: a cumulative load of 3.2 on 8
        // processors gives 0.4, printed as "40.00%".
        double cpuLoad = process.getProcessCpuLoadCumulative() / CPU_PROCESSORS;
        cpuLoad = Math.min(cpuLoad, 1.0);
        return String.format("%.2f%%", cpuLoad * 100);
    }

    public static String getUsedMemoryByPid(int pid) {
        initIfNeeded();
        if (pid <= 0 || OS == null) {
            return "0.00MB";
        }

        OSProcess process = OS.getProcess(pid);
        if (process == null) {
            return "0.00MB";
        }

        // Resident set size in binary megabytes: 52428800 bytes gives "50.00MB". Every failure
        // path here returns "0.00MB" rather than an empty string.
        double memoryMB = process.getResidentSetSize() / 1024.0 / 1024.0;
        return String.format("%.2fMB", memoryMB);
    }

    public static String getPluginUsedCpu() {
        return "N/A";
    }

    public static String getCpuModelWindows() {
        try {
            ProcessBuilder pb = new ProcessBuilder("wmic", "cpu", "get", "name");
            pb.redirectErrorStream(true);
            Process process = pb.start();

            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(),
                    Charset.forName("UTF-8")))) {
                String line;
                // Skips blank lines and the "Name" header and returns the first remaining line,
                // before waitFor is reached. If no such line appears, or any step throws, the
                // result is an empty string.
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.isEmpty()) continue;
                    if (line.equals("Name")) continue;

                    return line.trim();
                }
            }

            process.waitFor();
        } catch (Exception e) {
            // 不处理
        }
        return "";
    }
}

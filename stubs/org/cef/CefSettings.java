/* Stand-in for JCEF (no Chromium here): CEF settings (the console log severity the display handler gets). */
package org.cef;

public class CefSettings {
    public enum LogSeverity { LOGSEVERITY_DEFAULT, LOGSEVERITY_VERBOSE, LOGSEVERITY_INFO, LOGSEVERITY_WARNING, LOGSEVERITY_ERROR, LOGSEVERITY_FATAL, LOGSEVERITY_DISABLE }
}

/* Stand-in for the Copyright plug-in's CopyrightProfile (not in the kotlin-compiler jar): only the members the plug-in calls. */
package com.maddyhome.idea.copyright;

public class CopyrightProfile {
    private final String notice;

    public CopyrightProfile(String notice) {
        this.notice = notice;
    }

    public String getNotice() {
        return notice;
    }
}

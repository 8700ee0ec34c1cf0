/*
 * Stand-in for the IDE's message dialogs: the dialog is printed and answered with the option index the host set
 * (system property host.dialog.answer, 0 when unset).
 */
package com.intellij.openapi.ui;

import java.util.Arrays;

import javax.swing.Icon;

public final class Messages {
    private Messages() {
    }

    public static int showDialog(String message, String title, String[] options, int defaultOptionIndex, Icon icon) {
        int answer = Integer.getInteger("host.dialog.answer", 0);
        host.Host.print("dialog", title + ": " + message + " " + Arrays.toString(options) + " -> " + answer);
        return answer;
    }

    public static final int YES = 0;

    public static final int NO = 1;

    /** A yes/no question, answered by the script's next "answer" (ok is yes). */
    public static int showYesNoDialog(String message, String title, String yesText, String noText, Icon icon) {
        return "ok".equals(host.Dialogs.answer("yes/no " + message, title)) ? YES : NO;
    }
}

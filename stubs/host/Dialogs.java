/*
 * Part of the host stand-in: answers the plug-in's dialogs with what the script said ("answer ok|cancel"), in order;
 * "ok" when no answer is left.
 */
package host;

import java.util.ArrayDeque;
import java.util.Deque;

public final class Dialogs {
    private static final Deque<String> ANSWERS = new ArrayDeque<>();

    private Dialogs() {
    }

    public static synchronized void add(String answer) {
        ANSWERS.add(answer);
    }

    public static synchronized String answer(String kind, String title) {
        String answer = ANSWERS.isEmpty() ? "ok" : ANSWERS.poll();
        Host.print("dialog", kind + " \"" + title + "\" -> " + answer);
        return answer;
    }
}

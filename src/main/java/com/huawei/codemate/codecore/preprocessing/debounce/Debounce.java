/*
 * Adapts a delay, kept in static state shared by all callers, between a minimum and a maximum
 * depending on whether the last result was accepted. Each getTimeAndProcess call first lengthens
 * the delay if acceptGenerate was not called since the previous one, while acceptGenerate halves
 * it. A setAboveText call between them lets a long unaccepted delay drop back to the middle value.
 */
package com.huawei.codemate.codecore.preprocessing.debounce;

public class Debounce {
    private static int debounceTime = 2000;
    private static int maxDebounceTime = 3000;
    private static int middleDebounceTime = 2000;
    private static int originMiddleTime = 2000;
    private static int minDebounceTime = 75;
    private static int lastDebounceTime = 0;
    private static boolean overDebounceTime = false;
    private static boolean acceptedLastDebounce = true;
    private static String aboveText = "";
    private static boolean trigger = false;

    /**
     * A middle value above the maximum is clamped, so initDebounce(3000, 5000) sets every middle
     * value to 3000.
     */
    public static void initDebounce(int maxTime, int middle) {
        if (middle > maxTime) {
            middle = maxTime;
        }
        maxDebounceTime = maxTime;
        debounceTime = middle;
        middleDebounceTime = middle;
        originMiddleTime = middle;
    }

    public static void setTrigger(boolean b) {
        trigger = b;
    }

    public static boolean getTrigger() {
        return trigger;
    }

    public static int getTimeAndProcess() {
        if (!acceptedLastDebounce) {
            unAccept();
        }
        lastDebounceTime = debounceTime;
        acceptedLastDebounce = false;
        overDebounceTime = false;
        return debounceTime;
    }

    public static void setAboveText(String text) {
        if (text == null) {
            return;
        }
        aboveText = text;
        overDebounceTime = true;
    }

    public static boolean checkEqual(String text) {
        return aboveText.equals(text);
    }

    public static void acceptGenerate() {
        acceptedLastDebounce = true;
        // Starting from 2000, repeated acceptance gives 1000, 500, 250, 125, then 75 with the
        // default minimum.
        debounceTime = Math.max(debounceTime / 2, minDebounceTime);
    }

    public static void updateDebounceTime(int value) {
        if (minDebounceTime == value) {
            return;
        }
        minDebounceTime = value;
        if (debounceTime < value) {
            debounceTime = value;
        }
        middleDebounceTime = Math.max(value, originMiddleTime);
    }

    private static int calculate(int current) {
        if (current >= maxDebounceTime) {
            return maxDebounceTime;
        }
        // Moves the delay toward the maximum without reaching it. With max 3000 and current 2000,
        // divide is 3 and the result is 3000 - 750 = 2250; from 75 it becomes 1519.
        double divide = 1.0 * maxDebounceTime / (maxDebounceTime - current);
        return maxDebounceTime - (int) (maxDebounceTime / (divide + 1));
    }

    private static void unAccept() {
        if (overDebounceTime && lastDebounceTime > middleDebounceTime) {
            debounceTime = middleDebounceTime;
        } else {
            debounceTime = calculate(debounceTime);
        }
    }
}

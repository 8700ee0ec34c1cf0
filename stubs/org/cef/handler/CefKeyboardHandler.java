/* Stand-in for JCEF (no Chromium here): a browser's key events. */
package org.cef.handler;

import org.cef.browser.CefBrowser;
import org.cef.misc.BoolRef;

public interface CefKeyboardHandler {
    final class CefKeyEvent {
        public enum EventType { KEYEVENT_RAWKEYDOWN, KEYEVENT_KEYDOWN, KEYEVENT_KEYUP, KEYEVENT_CHAR }

        public final EventType type;

        public final int modifiers;

        public final int windows_key_code;

        public final int native_key_code;

        public final boolean is_system_key;

        public final char character;

        public final char unmodified_character;

        public final boolean focus_on_editable_field;

        public CefKeyEvent(EventType type, int modifiers, int windowsKeyCode, int nativeKeyCode, boolean isSystemKey,
            char character, char unmodifiedCharacter, boolean focusOnEditableField) {
            this.type = type;
            this.modifiers = modifiers;
            this.windows_key_code = windowsKeyCode;
            this.native_key_code = nativeKeyCode;
            this.is_system_key = isSystemKey;
            this.character = character;
            this.unmodified_character = unmodifiedCharacter;
            this.focus_on_editable_field = focusOnEditableField;
        }
    }

    boolean onPreKeyEvent(CefBrowser browser, CefKeyEvent event, BoolRef isKeyboardShortcut);

    boolean onKeyEvent(CefBrowser browser, CefKeyEvent event);
}

/*
 * Declares a calendar picker component named CalendarPicker whose frame uses the SIZE position
 * type.
 */
package com.huawei.snap.chat.ux.components;

import com.huawei.snap.chat.ux.enums.PositionType;

public class ArkTsCalendarPicker extends ComponentFactory {
    public ArkTsCalendarPicker() {
        this.setName("CalendarPicker");
        this.getFrame().setPositionType(PositionType.SIZE.getValue());
    }
}

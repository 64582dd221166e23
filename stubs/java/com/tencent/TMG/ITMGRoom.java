// Plain stand-in for the GME room control: keeps the room type; not the vendor's code.
package com.tencent.TMG;

public class ITMGRoom {
    private final ITMGContext context;

    ITMGRoom(ITMGContext context) {
        this.context = context;
    }

    public int ChangeRoomType(int roomType) {
        if (!context.inRoom) {
            return 2;
        }
        context.roomType = roomType;
        return 0;
    }

    public int GetRoomType() {
        return context.inRoom ? context.roomType : 0;
    }
}

// Plain stand-in for the GME voice SDK context: keeps the state calls set and queues room
// events for Poll; no voice service here. Not the vendor's code.
package com.tencent.TMG;

import android.content.Context;
import android.content.Intent;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ITMGContext {
    public enum ITMG_MAIN_EVENT_TYPE {
        ITMG_MAIN_EVENT_TYPE_NONE,
        ITMG_MAIN_EVENT_TYPE_ENTER_ROOM,
        ITMG_MAIN_EVENT_TYPE_EXIT_ROOM,
        ITMG_MAIN_EVENT_TYPE_ROOM_DISCONNECT,
        ITMG_MAIN_EVNET_TYPE_USER_UPDATE,
        ITMG_MAIN_EVENT_TYPE_NUMBER_OF_USERS_UPDATE,
        ITMG_MAIN_EVENT_TYPE_NUMBER_OF_AUDIOSTREAMS_UPDATE
    }

    public static abstract class ITMGDelegate {
        public void OnEvent(ITMG_MAIN_EVENT_TYPE type, Intent data) {
        }
    }

    private static ITMGContext instance;
    private final Queue<Object[]> events = new ConcurrentLinkedQueue<>();
    private final ITMGAudioCtrl audioCtrl = new ITMGAudioCtrl(this);
    private final ITMGRoom room = new ITMGRoom(this);
    private volatile ITMGDelegate delegate;
    volatile String identifier;
    volatile boolean inRoom;
    int roomType;
    private String roomId;

    /**
     * The context argument is ignored in this stub.
     */
    public static synchronized ITMGContext GetInstance(Context context) {
        if (instance == null) {
            instance = new ITMGContext();
        }
        return instance;
    }

    public int Init(String sdkAppId, String identifier) {
        if (sdkAppId == null || sdkAppId.isEmpty() || identifier == null || identifier.isEmpty()) {
            return 1;
        }
        this.identifier = identifier;
        return 0;
    }

    public int Uninit() {
        if (identifier == null) {
            return 2;
        }
        inRoom = false;
        identifier = null;
        return 0;
    }

    public void SetTMGDelegate(ITMGDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Both levels are ignored and 0 is always returned; the SDK applies them to its logging.
     */
    public int SetLogLevel(int levelWrite, int levelPrint) {
        return 0;
    }

    public synchronized int EnterRoom(String roomId, int roomType, byte[] authBuffer) {
        if (identifier == null || inRoom) {
            return 2;
        }
        if (roomId == null || roomId.isEmpty() || authBuffer == null || authBuffer.length == 0) {
            return 1;
        }
        this.roomId = roomId;
        this.roomType = roomType;
        inRoom = true;
        queue(ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVENT_TYPE_ENTER_ROOM, result());
        queue(ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVNET_TYPE_USER_UPDATE, new Intent()
                .putExtra("event_id", 1).putExtra("user_list", new String[]{identifier}));
        return 0;
    }

    public synchronized int ExitRoom() {
        if (!inRoom) {
            return 2;
        }
        inRoom = false;
        queue(ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVENT_TYPE_EXIT_ROOM, result());
        return 0;
    }

    public boolean IsRoomEntered() {
        return inRoom;
    }

    /**
     * Delivers only the events this stub queued in EnterRoom and ExitRoom. An event polled while
     * no delegate is set is dropped.
     */
    public void Poll() {
        Object[] e;
        while ((e = events.poll()) != null) {
            ITMGDelegate d = delegate;
            if (d != null) {
                d.OnEvent((ITMG_MAIN_EVENT_TYPE) e[0], (Intent) e[1]);
            }
        }
    }

    public ITMGAudioCtrl GetAudioCtrl() {
        return audioCtrl;
    }

    public ITMGRoom GetRoom() {
        return room;
    }

    public String getRoomId() {
        return inRoom ? roomId : null;
    }

    private static Intent result() {
        return new Intent().putExtra("result", 0).putExtra("error_info", "");
    }

    private void queue(ITMG_MAIN_EVENT_TYPE type, Intent data) {
        events.add(new Object[]{type, data});
    }
}

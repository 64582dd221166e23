/*
 * The contract through which engine events are handed to a listener.
 */
package com.util.gme;

import android.content.Intent;

import com.tencent.TMG.ITMGContext;

public interface TMGDispatcherBase {
    void OnEvent(ITMGContext.ITMG_MAIN_EVENT_TYPE eventType, Intent data);
}

package com.util.gme;

import android.content.Intent;

import com.tencent.TMG.ITMGContext;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The single delegate set on the GME context. Each event goes to the delegates added for its
 * type, in the order they were added.
 */
public class TMGCallbackDispatcher {

    private static final TMGCallbackDispatcher sInstance = new TMGCallbackDispatcher();

    private final Map<ITMGContext.ITMG_MAIN_EVENT_TYPE, List<TMGDispatcherBase>> mDelegates = new EnumMap<>(ITMGContext.ITMG_MAIN_EVENT_TYPE.class);

    private final ITMGContext.ITMGDelegate mItmgDelegate = new ITMGContext.ITMGDelegate() {
        @Override
        public void OnEvent(ITMGContext.ITMG_MAIN_EVENT_TYPE type, Intent data) {
            List<TMGDispatcherBase> delegates = mDelegates.get(type);
            if (delegates != null) {
                for (TMGDispatcherBase delegate : delegates) {
                    delegate.OnEvent(type, data);
                }
            }
        }
    };

    public static TMGCallbackDispatcher getInstance() {
        return sInstance;
    }

    public ITMGContext.ITMGDelegate getItmgDelegate() {
        return mItmgDelegate;
    }

    public void AddDelegate(ITMGContext.ITMG_MAIN_EVENT_TYPE type, TMGDispatcherBase delegate) {
        List<TMGDispatcherBase> delegates = mDelegates.get(type);
        if (delegates == null) {
            // Copy-on-write, so a delegate may be removed while an event is handed out.
            delegates = new CopyOnWriteArrayList<>();
            mDelegates.put(type, delegates);
        }
        delegates.add(delegate);
    }

    public void RemoveDelegate(ITMGContext.ITMG_MAIN_EVENT_TYPE type, TMGDispatcherBase delegate) {
        List<TMGDispatcherBase> delegates = mDelegates.get(type);
        if (delegates != null) {
            delegates.remove(delegate);
        }
    }
}

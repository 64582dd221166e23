// Plain stand-in for the Tencent IM v4 SDK manager: login state and listeners of a small
// in-memory IM service in this process; not the vendor's code.
package com.tencent.imsdk;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TIMManager {
    private static final TIMManager INSTANCE = new TIMManager();
    private static final String[] ERRORS = {"", "empty user id", "not logged in", "unknown group", "not a member"};
    private final List<TIMMessageListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * These are only kept; nothing in these stubs ever calls an update listener.
     */
    private final List<TIMMessageUpdateListener> updateListeners = new CopyOnWriteArrayList<>();
    private volatile String user;

    public static TIMManager getInstance() {
        return INSTANCE;
    }

    static void answer(TIMCallBack cb, int code) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (code != 0) {
                cb.onError(code, ERRORS[code]);
            } else {
                cb.onSuccess();
            }
        });
    }

    static <T> void answer(TIMValueCallBack<T> cb, int code, T value) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (code != 0) {
                cb.onError(code, ERRORS[code]);
            } else {
                cb.onSuccess(value);
            }
        });
    }

    void deliver(TIMMessage msg) {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (TIMMessageListener l : listeners) {
                l.onNewMessages(Collections.singletonList(msg));
            }
        });
    }

    /**
     * The userSig is not checked and any non-empty id logs in at once; the real SDK verifies the
     * signature with the IM server.
     */
    public void login(String user, String userSig, TIMCallBack cb) {
        int code = user == null || user.isEmpty() ? 1 : 0;
        if (code == 0) {
            this.user = user;
        }
        answer(cb, code);
    }

    public void logout(TIMCallBack cb) {
        int code = user == null ? 2 : 0;
        user = null;
        answer(cb, code);
    }

    public String getLoginUser() {
        return user;
    }

    public void addMessageListener(TIMMessageListener l) {
        listeners.add(l);
    }

    public void removeMessageListener(TIMMessageListener l) {
        listeners.remove(l);
    }

    public void addMessageUpdateListener(TIMMessageUpdateListener l) {
        updateListeners.add(l);
    }

    public void removeMessageUpdateListener(TIMMessageUpdateListener l) {
        updateListeners.remove(l);
    }

    public List<TIMConversation> getConversationList() {
        List<TIMConversation> list = new ArrayList<>();
        for (String id : TIMGroupManager.getInstance().groupsOf(user)) {
            list.add(new TIMConversation(TIMConversationType.Group, id));
        }
        return list;
    }

    public TIMConversation getConversation(TIMConversationType type, String peer) {
        return new TIMConversation(type, peer);
    }
}

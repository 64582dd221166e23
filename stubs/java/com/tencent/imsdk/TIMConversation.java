// Plain stand-in for the Tencent IM v4 SDK conversation: sends into the in-memory groups;
// not the vendor's code.
package com.tencent.imsdk;

public class TIMConversation {
    private final TIMConversationType type;
    private final String peer;

    TIMConversation(TIMConversationType type, String peer) {
        this.type = type;
        this.peer = peer;
    }

    public void sendMessage(TIMMessage msg, TIMValueCallBack<TIMMessage> cb) {
        int code = TIMGroupManager.getInstance().send(type == TIMConversationType.Group ? peer : null, msg);
        TIMManager.answer(cb, code, msg);
        if (code == 0) {
            TIMManager.getInstance().deliver(msg);
        }
    }

    public String getGroupName() {
        return TIMGroupManager.getInstance().nameOf(peer);
    }
}

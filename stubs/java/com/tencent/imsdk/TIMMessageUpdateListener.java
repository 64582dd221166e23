// Plain stand-in for the Tencent IM v4 SDK message-update listener; not the vendor's code.
package com.tencent.imsdk;

import java.util.List;

public interface TIMMessageUpdateListener {
    boolean onMessagesUpdate(List<TIMMessage> msgs);
}

// Plain stand-in for the Tencent IM v4 SDK new-message listener; not the vendor's code.
package com.tencent.imsdk;

import java.util.List;

public interface TIMMessageListener {
    boolean onNewMessages(List<TIMMessage> msgs);
}

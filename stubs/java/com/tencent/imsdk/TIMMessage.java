// Plain stand-in for the Tencent IM v4 SDK message: keeps its elements and sender; not the vendor's code.
package com.tencent.imsdk;

import java.util.ArrayList;
import java.util.List;

public class TIMMessage {
    private final List<TIMTextElem> elems = new ArrayList<>();
    String sender;

    public int addElement(TIMTextElem elem) {
        if (elem == null) {
            return 1;
        }
        elems.add(elem);
        return 0;
    }

    public int getElementCount() {
        return elems.size();
    }

    public TIMTextElem getElement(int i) {
        return elems.get(i);
    }

    public String getSender() {
        return sender;
    }
}

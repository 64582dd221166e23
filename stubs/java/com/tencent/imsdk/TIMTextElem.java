// Plain stand-in for the Tencent IM v4 SDK text element: keeps its text; not the vendor's code.
package com.tencent.imsdk;

public class TIMTextElem {
    private String text;

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}

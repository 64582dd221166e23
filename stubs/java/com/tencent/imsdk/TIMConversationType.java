// Plain stand-in for the Tencent IM v4 SDK conversation type; not the vendor's code.
package com.tencent.imsdk;

public enum TIMConversationType {
    C2C, Group
}

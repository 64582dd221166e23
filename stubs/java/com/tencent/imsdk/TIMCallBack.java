// Plain stand-in for the Tencent IM v4 SDK callback; not the vendor's code.
package com.tencent.imsdk;

public interface TIMCallBack {
    void onError(int code, String desc);

    void onSuccess();
}

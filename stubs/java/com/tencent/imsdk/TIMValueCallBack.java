// Plain stand-in for the Tencent IM v4 SDK value callback; not the vendor's code.
package com.tencent.imsdk;

public interface TIMValueCallBack<T> {
    void onError(int code, String desc);

    void onSuccess(T t);
}

// Plain stand-in for the GME auth buffer: UTF-8 bytes of its joined inputs, not an encryption;
// not the vendor's code.
package com.tencent.av.sig;

import java.nio.charset.StandardCharsets;

public class AuthBuffer {
    private static final AuthBuffer INSTANCE = new AuthBuffer();

    public static AuthBuffer getInstance() {
        return INSTANCE;
    }

    public byte[] genAuthBuffer(int sdkAppId, String roomId, String identifier, String key) {
        return (sdkAppId + "|" + roomId + "|" + identifier + "|" + key).getBytes(StandardCharsets.UTF_8);
    }
}

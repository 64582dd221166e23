// Plain stand-in for the TRTC voice SDK definitions; not the vendor's code.
package com.tencent.trtc;

public class TRTCCloudDef {
    public static class TRTCParams {
        public int sdkAppId;
        public String userId;
        public String userSig;
        public int roomId;
        public int role;
        public String businessInfo;
    }

    public static class TRTCVolumeInfo {
        public String userId;
        public int volume;
    }
}

package com.bralezo;

/**
 * Build-time constants.
 *  - version + build number + date of this build,
 *  - stamp: shown for traceability only, never parsed or compared,
 *  - the license public key (Base64 SPKI), public by design.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.bralezo";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "0.2.0";
    public static final int VERSION_CODE = 528;
    public static final int BUILD_NUMBER = 528;
    public static final String BUILD_STAMP = "";
    public static final int BUILD_DATE = 20260811;
    public static final String LICENSE_PUBLIC_KEY =
        "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA3fwOxNMlcOuLmh6cyNNgvSftZq5Z2pKYk50MujAJr9ron86s1y+l8NPd4HrCLyWvVw5PUW4iC/m9wJZrwSxyrSyv48XPgb4xeZRDHK95Qq9tjQu0ZDy3VncY+ql9FsiaA5S6Sfcsz9zohwZL5voH1uu1Y4Xt0/yCen5jUKLyvFVFnzh9VEs0FqBADGFcVC1vzAtjY8hjDdwvFmaapRYAHSQdivA3XLmXLCRVphCJ5Vf+ilXHrjf6anRE40GiLTUQmsyOIpHifUJNlTAH7saIvAifOn6o2F8Khv8W7131noFg7ipHVSqMZsgdQBTmtPCbfnTFNqerxLrTjzqLtp1DZQIDAQAB";
}

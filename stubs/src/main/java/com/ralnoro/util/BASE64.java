// Stand-in for SAS's com.ralnoro.util.BASE64 (outside code): hands on to java.util.Base64.
package com.ralnoro.util;

import java.util.Base64;

public class BASE64 {

    public static String encode(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}

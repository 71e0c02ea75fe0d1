// Stand-in for the host LDAP browser's class of this name: only the members the plug-in calls.
package com.ca.commons.cbutil;

import java.util.Base64;

public class CBBase64
{
    public static String binaryToString(byte[] data)
    {
        return Base64.getEncoder().encodeToString(data);
    }

    public static byte[] stringToBinary(String text)
    {
        return Base64.getMimeDecoder().decode(text);
    }

    public static byte[] encode(byte[] data)
    {
        return Base64.getEncoder().encode(data);
    }

    public static byte[] decode(String text)
    {
        return Base64.getMimeDecoder().decode(text);
    }
}

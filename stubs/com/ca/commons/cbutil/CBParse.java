// Stand-in for the host LDAP browser's class of this name: only the members the plug-in calls.
package com.ca.commons.cbutil;

import java.util.HexFormat;

public class CBParse
{
    /** Lower-case hex, two digits a byte. */
    public static String bytes2Hex(byte[] data)
    {
        return HexFormat.of().formatHex(data);
    }

    /** Accepts upper- or lower-case hex; throws IllegalArgumentException on bad text. */
    public static byte[] hex2bytes(String hex)
    {
        return HexFormat.of().parseHex(hex.trim());
    }
}

// Stand-in for the host LDAP browser's class of this name: only the members the plug-in calls.
package com.ca.directory.jxplorer;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;

public class ButtonRegister
{
    private final Map<String, JComponent> items = new HashMap<>();

    public void registerItem(String name, JComponent item)
    {
        items.put(name, item);
    }
}

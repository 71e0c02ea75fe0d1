// Stand-in for the host LDAP browser's class of this name: only the members the plug-in calls.
package com.ca.commons.cbutil;

import javax.swing.JComboBox;

public class CBJComboBox extends JComboBox<Object>
{
    public CBJComboBox(Object[] items)
    {
        super(items);
    }
}

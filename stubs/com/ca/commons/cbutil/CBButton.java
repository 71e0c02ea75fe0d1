// Stand-in for the host LDAP browser's class of this name: only the members the plug-in calls.
package com.ca.commons.cbutil;

import javax.swing.JButton;

public class CBButton extends JButton
{
    public CBButton(String text, String tooltip)
    {
        super(text);
        setToolTipText(tooltip);
    }
}

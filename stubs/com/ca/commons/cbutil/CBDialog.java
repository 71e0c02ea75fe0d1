// Stand-in for the host LDAP browser's class of this name: only the members the plug-in calls.
package com.ca.commons.cbutil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import javax.swing.JDialog;
import javax.swing.JPanel;

/** A modal dialog: a display panel above a row of OK / Cancel buttons. */
public class CBDialog extends JDialog
{
    protected Component owner;
    private final CBPanel display = new CBPanel();
    protected JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
    protected CBButton OK = new CBButton(CBIntText.get("OK"), CBIntText.get("Accept and close"));
    protected CBButton Cancel = new CBButton(CBIntText.get("Cancel"), CBIntText.get("Close without changes"));

    /** helpID names a help page; the stand-in ships no help, so it is not shown. */
    public CBDialog(Frame owner, String title, String helpID)
    {
        super(owner, title, true);
        this.owner = owner;
        buttonPanel.add(OK);
        buttonPanel.add(Cancel);
        getContentPane().add(display, BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        OK.addActionListener(e -> doOK());
        Cancel.addActionListener(e -> doCancel());
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                doCancel();
            }
        });
    }

    public CBPanel getDisplayPanel()
    {
        return display;
    }

    public void addln(Component comp)
    {
        display.addln(comp);
    }

    public void makeHeavy()
    {
        display.makeHeavy();
    }

    public void doOK()
    {
        quit();
    }

    public void doCancel()
    {
        quit();
    }

    protected void quit()
    {
        setVisible(false);
        dispose();
    }
}

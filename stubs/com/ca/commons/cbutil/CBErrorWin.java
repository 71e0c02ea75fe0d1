// Stand-in for the host LDAP browser's class of this name: only the members the plug-in calls.
package com.ca.commons.cbutil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.io.PrintWriter;
import java.io.StringWriter;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/** A non-modal window showing an error message and the exception's text. */
public class CBErrorWin extends JDialog
{
    public CBErrorWin(Frame owner, String msg, Exception e)
    {
        super(owner, CBIntText.get("Error"), false);
        StringWriter text = new StringWriter();
        text.write(msg);
        if (e != null)
        {
            text.write("\n\n");
            e.printStackTrace(new PrintWriter(text));
        }
        JTextArea area = new JTextArea(text.toString());
        area.setEditable(false);
        JScrollPane scroll = new JScrollPane(area);
        scroll.setPreferredSize(new Dimension(560, 320));
        JButton close = new JButton(CBIntText.get("Close"));
        close.addActionListener(ev -> dispose());
        JPanel buttons = new JPanel(new FlowLayout());
        buttons.add(close);
        getContentPane().add(scroll, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
        setLocationRelativeTo(owner);
        SwingUtilities.invokeLater(() -> setVisible(true));
    }
}

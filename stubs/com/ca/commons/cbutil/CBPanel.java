// Stand-in for the host LDAP browser's class of this name: only the members the plug-in calls.
package com.ca.commons.cbutil;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import javax.swing.JPanel;

/** A grid-bag panel filled row by row; makeHeavy/makeLight/makeWide set the weights of what follows. */
public class CBPanel extends JPanel
{
    private final GridBagConstraints gbc = new GridBagConstraints();

    public CBPanel()
    {
        super(new GridBagLayout());
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.insets = new Insets(2, 2, 2, 2);
    }

    public void makeHeavy()
    {
        gbc.weightx = 1;
        gbc.weighty = 1;
    }

    public void makeLight()
    {
        gbc.weightx = 0;
        gbc.weighty = 0;
    }

    public void makeWide()
    {
        gbc.weightx = 1;
        gbc.weighty = 0;
    }

    public void newLine()
    {
        gbc.gridx = 0;
        gbc.gridy++;
    }

    /** Places the component at grid x,y spanning w columns and h rows; the next one goes to its right. */
    public void add(Component comp, int x, int y, int w, int h)
    {
        gbc.gridx = x;
        gbc.gridy = y;
        gbc.gridwidth = w;
        gbc.gridheight = h;
        super.add(comp, gbc);
        gbc.gridx = (w == GridBagConstraints.REMAINDER) ? x + 1 : x + w;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
    }

    public void add(Component comp, int x, int y)
    {
        add(comp, x, y, 1, 1);
    }

    /** Adds at the next column of the current row. */
    public Component add(Component comp)
    {
        add(comp, gbc.gridx, gbc.gridy, 1, 1);
        return comp;
    }

    public void addWide(Component comp, int cols)
    {
        add(comp, gbc.gridx, gbc.gridy, cols, 1);
    }

    public void addGreedyWide(Component comp, int cols)
    {
        double old = gbc.weightx;
        gbc.weightx = 1;
        addWide(comp, cols);
        gbc.weightx = old;
    }

    /** Adds the component as the last one of the row, then starts a new row. */
    public void addln(Component comp)
    {
        add(comp, gbc.gridx, gbc.gridy, GridBagConstraints.REMAINDER, 1);
        newLine();
    }

    /** Adds the component on a row of its own. */
    public void addLine(Component comp)
    {
        if (gbc.gridx != 0) newLine();
        addln(comp);
    }
}

// Stand-in for the host LDAP browser's class of this name: only the members the plug-in calls.
package com.ca.commons.cbutil;

import java.awt.Component;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

/** A button that opens a file chooser and writes the chosen path into the target field. */
public class CBFileChooserButton extends CBButton
{
    private final JTextField target;
    private final Component parent;
    private String localDir;
    private int mode = JFileChooser.FILES_ONLY;
    private final List<FileFilter> filters = new ArrayList<>();

    public CBFileChooserButton(JTextField target, Component parent, String label)
    {
        super(label, label);
        this.target = target;
        this.parent = parent;
        addActionListener(e -> choose());
    }

    public void setLocalDirectory(String dir)
    {
        localDir = dir;
    }

    public void addChoosableFileFilter(FileFilter filter)
    {
        filters.add(filter);
    }

    public void setFileSelectionMode(int mode)
    {
        this.mode = mode;
    }

    private void choose()
    {
        JFileChooser chooser = new JFileChooser(localDir);
        for (FileFilter f : filters) chooser.addChoosableFileFilter(f);
        if (!filters.isEmpty()) chooser.setFileFilter(filters.get(0));
        chooser.setFileSelectionMode(mode);
        if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) return;
        File chosen = chooser.getSelectedFile();
        if (chosen == null) return;
        target.setText(chosen.getPath());
        localDir = chosen.isDirectory() ? chosen.getPath() : chosen.getParent();
    }
}

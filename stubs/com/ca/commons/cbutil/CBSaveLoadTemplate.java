// Stand-in for the host LDAP browser's class of this name: only the members the plug-in calls.
package com.ca.commons.cbutil;

import com.ca.directory.jxplorer.JXConfig;
import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import javax.swing.AbstractButton;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/**
 * Keeps named sets of the values of the form fields of the window holding this panel, in a
 * properties file: "name.key=value", plus "default=name". A field's key is its getName()
 * (dots made '_'), else its position among the window's form fields.
 */
public class CBSaveLoadTemplate extends CBPanel
{
    protected Properties templates = new Properties();
    protected String configFile;
    private final String applicationName;
    private final JComboBox<String> names = new JComboBox<>();

    public CBSaveLoadTemplate(String applicationName, String fileName)
    {
        this.applicationName = applicationName;
        configFile = new File(JXConfig.getConfigDir(), fileName).getPath();
        read();
        names.setEditable(true);
        for (String n : templateNames()) names.addItem(n);
        names.setSelectedItem("");

        setBorder(new TitledBorder(CBIntText.get("Template")));
        makeWide();
        addWide(names, 4);
        newLine();
        CBButton save = new CBButton(CBIntText.get("Save"), CBIntText.get("Save the values under this template name"));
        CBButton load = new CBButton(CBIntText.get("Load"), CBIntText.get("Load the values of this template"));
        CBButton delete = new CBButton(CBIntText.get("Delete"), CBIntText.get("Delete this template"));
        CBButton def = new CBButton(CBIntText.get("Default"), CBIntText.get("Load this template when the window opens"));
        save.addActionListener(e -> save());
        load.addActionListener(e -> loadTemplateName(getCurrentTemplateName()));
        delete.addActionListener(e -> delete(getCurrentTemplateName()));
        def.addActionListener(e -> makeDefault(getCurrentTemplateName()));
        add(save);
        add(load);
        add(delete);
        add(def);
    }

    public String getCurrentTemplateName()
    {
        Object item = names.getEditor().getItem();
        return item == null ? "" : item.toString().trim();
    }

    /** Selects the template name and loads its values if such a template exists. */
    public void setCurrentTemplateName(String name)
    {
        if (name == null) return;
        names.setSelectedItem(name);
        loadTemplateName(name);
    }

    public void loadDefault()
    {
        loadTemplateName(templates.getProperty("default"));
    }

    public void loadTemplateName(String name)
    {
        read();
        if (name == null || !templateNames().contains(name)) return;
        names.setSelectedItem(name);
        List<Component> fields = formFields();
        for (int i = 0; i < fields.size(); i++)
        {
            String value = templates.getProperty(name + "." + key(fields.get(i), i));
            if (value != null) setValue(fields.get(i), value);
        }
    }

    /** Stores the current values under the current template name and writes the file. */
    public void save()
    {
        String name = getCurrentTemplateName();
        if (name.isEmpty())
        {
            CBUtility.error(this, CBIntText.get("Please enter a template name."));
            return;
        }
        read();
        removeValues(name);
        List<Component> fields = formFields();
        for (int i = 0; i < fields.size(); i++)
        {
            String value = getValue(fields.get(i));
            if (value != null) templates.setProperty(name + "." + key(fields.get(i), i), value);
        }
        if (((DefaultComboBoxModel<String>) names.getModel()).getIndexOf(name) < 0) names.addItem(name);
        names.setSelectedItem(name);
        write();
    }

    protected String getPasswordDataToSave(String password)
    {
        return password;
    }

    protected String getPasswordDataFromLoad(String stored)
    {
        return stored;
    }

    private void delete(String name)
    {
        if (name.isEmpty()) return;
        read();
        removeValues(name);
        if (name.equals(templates.getProperty("default"))) templates.remove("default");
        names.removeItem(name);
        names.setSelectedItem("");
        write();
    }

    private void makeDefault(String name)
    {
        if (name.isEmpty()) return;
        read();
        templates.setProperty("default", name);
        write();
    }

    /** (Re)reads the file, which another window or the plug-in may have rewritten since. */
    private void read()
    {
        templates.clear();
        try (InputStream in = new FileInputStream(configFile))
        {
            templates.load(in);
        }
        catch (IOException e)
        {
            // no templates saved yet
        }
    }

    private void write()
    {
        CBUtility.writePropertyFile(configFile, templates, applicationName + " templates");
    }

    private void removeValues(String name)
    {
        for (String k : templates.stringPropertyNames())
            if (name.equals(templateOf(k))) templates.remove(k);
    }

    private static String templateOf(String key)
    {
        int dot = key.lastIndexOf('.');
        return dot > 0 ? key.substring(0, dot) : null;
    }

    private TreeSet<String> templateNames()
    {
        TreeSet<String> set = new TreeSet<>();
        for (String k : templates.stringPropertyNames())
            if (templateOf(k) != null) set.add(templateOf(k));
        return set;
    }

    private static String key(Component c, int position)
    {
        return c.getName() != null ? c.getName().replace('.', '_') : String.valueOf(position);
    }

    /** The form fields of the window (or topmost parent), depth first, leaving out this panel's own. */
    private List<Component> formFields()
    {
        Component root = SwingUtilities.getWindowAncestor(this);
        if (root == null)
        {
            root = this;
            while (root.getParent() != null) root = root.getParent();
        }
        List<Component> fields = new ArrayList<>();
        collect(root, fields);
        return fields;
    }

    private void collect(Component c, List<Component> fields)
    {
        if (c == this) return;
        if (c instanceof JTextField || c instanceof JCheckBox || c instanceof JRadioButton || c instanceof JComboBox)
            fields.add(c);
        else if (c instanceof Container)
            for (Component child : ((Container) c).getComponents()) collect(child, fields);
    }

    private String getValue(Component c)
    {
        if (c instanceof JPasswordField)
        {
            String stored = getPasswordDataToSave(new String(((JPasswordField) c).getPassword()));
            return stored == null ? "" : stored;
        }
        if (c instanceof JTextField) return ((JTextField) c).getText();
        if (c instanceof AbstractButton) return String.valueOf(((AbstractButton) c).isSelected());
        Object item = ((JComboBox<?>) c).getSelectedItem();
        return item == null ? null : item.toString();
    }

    private void setValue(Component c, String value)
    {
        if (c instanceof JPasswordField)
        {
            String pwd = getPasswordDataFromLoad(value);
            ((JPasswordField) c).setText(pwd == null ? "" : pwd);
        }
        else if (c instanceof JTextField)
            ((JTextField) c).setText(value);
        else if (c instanceof AbstractButton)
        {
            AbstractButton b = (AbstractButton) c;
            boolean on = Boolean.parseBoolean(value);
            // click (so the form's listeners see the change) unless that would wrongly select a radio button
            if (b.isSelected() != on && (on || !(b instanceof JRadioButton))) b.doClick(0);
            b.setSelected(on);
        }
        else
        {
            JComboBox<?> box = (JComboBox<?>) c;
            for (int i = 0; i < box.getItemCount(); i++)
            {
                if (value.equals(String.valueOf(box.getItemAt(i))))
                {
                    box.setSelectedIndex(i);
                    return;
                }
            }
            if (box.isEditable()) box.setSelectedItem(value);
        }
    }
}

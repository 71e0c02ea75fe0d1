/*
 * Reads a CSV file line by line and writes each row as a directory entry through the tree's data
 * broker. The first line is the header: parseHeader fills columnNames and DN_index, and
 * createEntry depends on both, so the header must be parsed before any row. Each row is split into
 * columns, decoded with the static delimiter, quote, escape and binary settings of
 * JXWCSVFieldBuffer, and built into a DXEntry. The DNs of the written entries are reduced to their
 * topmost ones, which are refreshed in the tree at the end.
 */
package com.dorverix.jxworkbench;

import com.ca.commons.cbutil.CBBase64;
import com.ca.commons.cbutil.CBParse;
import com.ca.commons.naming.DN;
import com.ca.commons.naming.DXAttribute;
import com.ca.commons.naming.DXEntry;
import com.ca.directory.jxplorer.broker.DataBroker;
import com.ca.directory.jxplorer.tree.SmartTree;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Logger;

import javax.naming.NamingException;

/**
 * Reads a csv file and creates the entries it describes in a tree.
 */
public class JXWCSVImportUtil
{
    // the number of the line last read, used for error reporting
    int lineCount = 0;

    static binaryHandlingEnum binaryHandling;

    enum binaryHandlingEnum {ignore, useHex, useBase64}

    // the attribute names read from the header
    ArrayList<String> columnNames = null;

    // the column holding the distinguished name
    int DN_index = -1;

    int[] columnSizes;

    private static Logger log = Logger.getLogger(JXWCSVImportUtil.class.getName());

    /**
     * Import a csv file into a tree, then refresh the topmost nodes
     * that were written.
     */
    public void loadTree(SmartTree tree, BufferedReader textReader) throws IOException, NamingException
    {
        // A missing tree or reader ends the import without reading anything.
        if (tree == null || textReader == null)
        {
            return;
        }
        // A header with no 'dn' column makes parseHeader throw, so no rows are processed.
        parseHeader(getNextLine(textReader));
        DataBroker broker = tree.getDataSource();
        ArrayList<DN> roots = new ArrayList<DN>();
        String line;
        while ((line = getNextLine(textReader)) != null)
        {
            DXEntry entry = createEntry(line);
            if (entry != null)
            {
                try
                {
                    // Passing null as the old entry makes this modify call write a new entry. A
                    // failure is logged with the line number, and the loop moves on to the next
                    // line.
                    broker.unthreadedModify(null, entry);
                    checkForNewRoot(roots, entry.getDN());
                }
                catch (NamingException e)
                {
                    log.severe("error creating entry for line " + lineCount + ": " + line + "\n   => " + e.getMessage());
                }
            }
        }
        // Only the topmost written DNs are refreshed, so each changed subtree is reloaded once.
        tree.unthreadedRefresh(roots);
    }

    /**
     * Keep a list of the topmost DNs; a new DN is added unless it lies
     * under a known one, and replaces any known ones that lie under it.
     */
    void checkForNewRoot(ArrayList<DN> roots, DN test)
    {
        // Example: if the roots are [ou=a,o=x], a test of cn=b,ou=a,o=x lies under a known root
        // and is not added. A test of o=x replaces ou=a,o=x.
        if (roots.contains(test))
        {
            return;
        }
        // The loop counts down so that removing a root does not shift an element that has not been
        // visited yet.
        for (int i = roots.size() - 1; i >= 0; i--)
        {
            DN knownRoot = roots.get(i);
            if (test.startsWith(knownRoot))
            {
                return;
            }
            if (knownRoot.startsWith(test))
            {
                roots.remove(knownRoot);
            }
        }
        roots.add(test);
    }

    protected String getNextLine(BufferedReader textReader) throws IOException
    {
        lineCount++;
        return textReader.readLine();
    }

    private ArrayList<String> unescape(ArrayList<String> values)
    {
        ArrayList<String> finalValues = new ArrayList<String>(values.size());
        for (String value : values)
        {
            finalValues.add(unescape(value));
        }
        return finalValues;
    }

    private String unescape(String value)
    {
        // Null and empty values are returned as they are, because the field buffer's quoted
        // unescape reads the first character.
        if (value == null || value.length() == 0)
        {
            return value;
        }
        JXWCSVFieldBuffer field = new JXWCSVFieldBuffer(value);
        field.unescape();
        return field.toString();
    }

    /**
     * Split the text on the split character, ignoring escaped split characters
     * and those inside quotes.
     */
    private ArrayList<String> split(String text, char splitChar)
    {
        ArrayList<String> values = new ArrayList<String>();
        // When the escape and quote characters are the same, a quote cannot also act as an escape,
        // so the escape checks below are bypassed.
        boolean excelHack = JXWCSVFieldBuffer.escapeChar == JXWCSVFieldBuffer.quoteChar;
        boolean quoting = false;
        char lastChar = ' ';
        int splitStart = 0;
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (quoting)
            {
                // A split character inside quotes never splits the text. Only an unescaped quote
                // ends the quoted part.
                if (c == JXWCSVFieldBuffer.quoteChar && (lastChar != JXWCSVFieldBuffer.escapeChar || excelHack))
                {
                    quoting = false;
                }
            }
            else if (c == splitChar && (lastChar != JXWCSVFieldBuffer.escapeChar || excelHack))
            {
                // Escapes and quotes stay in the pieces for the later unescape step, and only the
                // surrounding whitespace is trimmed. Example: a\,b,c gives a\,b and c.
                values.add(text.substring(splitStart, i).trim());
                splitStart = i + 1;
            }
            else if (c == JXWCSVFieldBuffer.quoteChar && (lastChar != JXWCSVFieldBuffer.escapeChar || excelHack))
            {
                quoting = true;
            }
            // an escaped escape character (the "\\" written for a "\") does not escape the character after it
            lastChar = (c == JXWCSVFieldBuffer.escapeChar && lastChar == c && !excelHack) ? ' ' : c;
        }
        // The remaining text is always added, so n split characters give n+1 values, and empty
        // text gives one empty value.
        values.add(text.substring(splitStart).trim());
        return values;
    }

    void parseHeader(String header) throws NamingException
    {
        // A null header is treated as empty, which yields a single empty column name and so fails
        // the 'dn' check below.
        columnNames = split(header == null ? "" : header, JXWCSVFieldBuffer.columnDelimeter);
        columnNames = unescape(columnNames);
        if (columnNames.contains("DN"))
        {
            // An upper-case 'DN' column is preferred over 'dn'. No other letter case is matched.
            DN_index = columnNames.indexOf("DN");
        }
        else
        {
            DN_index = columnNames.indexOf("dn");
        }
        if (DN_index < 0)
        {
            throw new NamingException("unable to find 'dn' column in csv header - unable to continue");
        }
    }

    private void addAttributeValue(DXEntry entry, String attributeName, String attributeValue)
    {
        DXAttribute att;
        // The attribute is created on the first value, so repeated columns with the same name
        // collect into one attribute.
        if (entry.get(attributeName) == null)
        {
            att = new DXAttribute(attributeName);
            entry.put(att);
        }
        else
        {
            att = entry.get(attributeName);
        }

        if (DXAttribute.isString(attributeName))
        {
            att.add(attributeValue);
        }
        else if (JXWCSVFieldBuffer.binaryHandling != JXWCSVFieldBuffer.binaryHandlingEnum.ignore)
        {
            // decode the binary value the way it was written
            try
            {
                if (JXWCSVFieldBuffer.binaryHandling == JXWCSVFieldBuffer.binaryHandlingEnum.useBase64)
                {
                    att.add(CBBase64.decode(attributeValue));
                }
                else if (JXWCSVFieldBuffer.binaryHandling == JXWCSVFieldBuffer.binaryHandlingEnum.useHex)
                {
                    att.add(CBParse.hex2bytes(attributeValue));
                }
            }
            catch (Exception e)
            {
                // A value that fails to decode is logged and left out, and the rest of the row is
                // still imported.
                log.severe("Error decoding non-string value on line " + lineCount + ": (" + attributeName + ") value = " + attributeValue + "\n  => " + e.getMessage());
            }
        }
    }

    /**
     * Build an entry from a line of the csv file, or return null if the
     * line doesn't match the header.
     */
    DXEntry createEntry(String line)
    {
        boolean excelHack = JXWCSVFieldBuffer.useExcelHack();
        ArrayList<String> columns = split(line, JXWCSVFieldBuffer.columnDelimeter);
        // Rows whose column count differs from the header's are skipped. In multiple-column mode
        // the header repeats an attribute name once per column, so each row must carry that many
        // fields.
        if (columns.size() != columnNames.size())
        {
            log.severe("Error in line " + lineCount + ": " + line + "\n => found " + columns.size() + " values, which does not match " + columnNames.size() + " header values");
            return null;
        }

        DXEntry entry = new DXEntry();

        if (JXWCSVFieldBuffer.useMultipleColumns)
        {
            // Each column holds a single value in this mode, so all columns are unescaped at once.
            columns = unescape(columns);
        }

        for (int col = 0; col < columns.size(); col++)
        {
            String att = columnNames.get(col);
            String value = columns.get(col);
            // Empty fields add nothing, so a row with an empty 'dn' field produces an entry with
            // no DN set.
            if (value != null && value.length() > 0)
            {
                if (JXWCSVFieldBuffer.useMultipleColumns)
                {
                    if (col == DN_index)
                    {
                        entry.setDN(new DN(value));
                    }
                    else
                    {
                        addAttributeValue(entry, att, value);
                    }
                }
                else if (col == DN_index)
                {
                    // The DN is never split on the multi-value delimiter. It is only unescaped.
                    entry.setDN(new DN(unescape(value)));
                }
                else
                {
                    // strip the quotes around the whole field before splitting the values
                    if (excelHack && value.length() > 1 && value.charAt(0) == JXWCSVFieldBuffer.quoteChar
                            && value.charAt(value.length() - 1) == JXWCSVFieldBuffer.quoteChar)
                    {
                        // Removing the outer quotes lets split see the multi-value delimiters,
                        // which it would otherwise ignore inside the quotes.
                        value = value.substring(1, value.length() - 1);
                    }
                    // Example: top;person is split into top and person, and each is unescaped and
                    // added as a separate value of the same attribute.
                    ArrayList<String> values = split(value, JXWCSVFieldBuffer.multiValuedAttDelimeter);
                    values = unescape(values);
                    for (String attVal : values)
                    {
                        addAttributeValue(entry, att, attVal);
                    }
                }
            }
        }
        return entry;
    }
}

package com.dorverix.jxworkbench;

import com.ca.commons.cbutil.CBBase64;
import com.ca.commons.cbutil.CBIntText;
import com.ca.commons.cbutil.CBParse;
import com.ca.commons.cbutil.CBpbar;
import com.ca.commons.naming.DN;
import com.ca.commons.naming.DXAttribute;
import com.ca.commons.naming.DXEntry;
import com.ca.commons.naming.DXNamingEnumeration;
import com.ca.directory.jxplorer.broker.DataBroker;
import com.ca.directory.jxplorer.tree.SmartTree;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.TreeMap;
import java.util.logging.Logger;

import javax.naming.InvalidNameException;
import javax.naming.NameClassPair;
import javax.naming.NamingException;

/**
 * A util for reading out Xplorer trees as CSV files.
 * Not particularly memory efficient, so only of use for small sets
 * of entries so far.
 * It occasionally does a 'back step' for pathological data, deleting
 * the file written so far and writing it again in a second pass.
 *
 **/

public class JXWCSVExportUtil
{
    // have we hit a situation where writing out the header
    // requires us to re-process the entries
    private boolean largePathalogicalFile = false;
    private boolean secondPass = false;

    static int MAX_LINES = 10000;

    // A log to keep track of attribute value sizes ... this is a messy structure
    // used to index both the header attribute names, as well as the duplicate attributes
    // (multivalues in the same column), as well as the number of times they duplicate ...
    TreeMap<String, Integer> attributeSize = new TreeMap<String,Integer>();

    // all the data we've cached pending the next header review
    ArrayList<DXEntry> entries = new ArrayList<DXEntry>();

    // whether we've written the header yet
    boolean headerWritten = false;

    // the list of attributes we're recording in the columns
    ArrayList<String> columnNames = null; // set when header is written.

    // Sizes of columns in each field
    int[] columnSizes;


    private static Logger log = Logger.getLogger(JXWCSVExportUtil.class.getName());


    //--------------------------------------------------------------------------------
    // constructors etc

    public JXWCSVExportUtil()
    {
    }

    //--------------------------------------------------------------------------------
    // tree walking stuff


    /**
     * Given the current tree (which provides the read utils) and an apex
     * dn for the search, plus a csvFile to save the entries to, write
     * each of the nodes of the csv file.
     */
    public void saveTree(SmartTree tree, DN exportDN, File myFile, CBpbar pbar) throws IOException, NamingException
    {
        // This returns before the file is opened, so a cancelled export leaves any existing file
        // untouched.
        if (tree == null || exportDN == null || pbar == null || pbar.isCanceled())
        {
            // might happen if the export is cancelled by the user
            return;
        }
        // FileWriter creates or truncates the file.
        FileWriter writer = new FileWriter(myFile);
        DataBroker broker = tree.getDataSource();
        readCSVTree(exportDN, writer, broker, pbar);
        // The first call writes the header from the attribute names gathered so far, then the
        // cached entries.
        writeCSVEntries(writer, pbar);
        writer.close();
        // The flag is set when an entry shows an attribute name after the header was written. The
        // header has no column for it and can't be changed in place, so the whole file is written
        // again.
        if (largePathalogicalFile)
        {
            log.warning("Large Pathalogical File Encountered - starting second pass");
            FileWriter newWriter = prepareForSecondPass(writer, myFile, pbar);
            // In the second pass, readAndStoreEntry writes each entry as soon as it is read. The
            // header already holds every attribute name gathered in the first pass.
            readCSVTree(exportDN, newWriter, broker, pbar);
            newWriter.close();
        }
    }

    /**
     * Each call also prints a stack trace to stderr, including when the flag is cleared.
     */
    private void setLargePathalogicalFile(boolean state){
        largePathalogicalFile = state;
        // dump the stack to show who's calling it
        Thread.dumpStack();
    }

    /**
     * Given the current tree (which provides the read utils), list the nodes, and then write
     * each of the nodes of the csv file.
     */
    public void saveList(SmartTree tree, DN exportDN, File myFile, CBpbar pbar) throws IOException
    {
        if (tree == null || exportDN == null || pbar == null || pbar.isCanceled())
        {
            // might happen if the export is cancelled by the user
            return;
        }

        DataBroker broker = tree.getDataSource();
        FileWriter writer = new FileWriter(myFile);
        ArrayList<DN> searchNodes = tree.getAllNodes(exportDN);

        pbar.push(searchNodes.size());
        for (DN node:searchNodes) {
            readAndStoreEntry(node, writer, broker, pbar);
            pbar.inc();
        }
        writeCSVEntries(writer, pbar);
        writer.close();
        if (largePathalogicalFile) {
            FileWriter newWriter = prepareForSecondPass(writer, myFile, pbar);
            pbar.push(searchNodes.size());
            for (DN node:searchNodes) {
                readAndStoreEntry(node, newWriter, broker, pbar);
            }
            newWriter.close();
        }
    }
    /**
     * Recursively walk the tree visiting the nodes, and adding them to the
     * output list.
     */
    public void readCSVTree(DN treeApex, FileWriter writer, DataBroker broker, CBpbar pbar)
    {
        DXNamingEnumeration children = null;
        // remember the passed in dn...
        try
        {
            // An empty DN has no entry of its own to read, so only its children are listed.
            if (!treeApex.isEmpty())
            {
                readAndStoreEntry(treeApex, writer, broker, pbar);
            }
            // get a list of the level1 children...
            children = broker.unthreadedList(treeApex);
        }
        catch (NamingException e)
        {
            log.warning("error listing " + treeApex + " : " + e.getMessage());
        }

        if (children != null)
        {
            // Each tree level pushes its own progress range and pops it after its children are
            // walked.
            pbar.push(children.size());

            // for each child in the enumeration
            while (children != null && children.hasMore())
            {
                // walk down the tree.
                String subDNString = ((NameClassPair)children.next()).getName();
                // Only the lowest RDN of each listed name is appended to a copy of the current
                // apex.
                DN child = new DN(treeApex);
                DN subDN = new DN(subDNString);
                try
                {
                    child.addChildRDN(subDN.getLowestRDN());
                    // call again on the downwards value
                    readCSVTree(child, writer, broker, pbar);
                }
                catch (InvalidNameException e)
                {
                    log.warning("unexpected error appending " + subDN + " to children of " + child + " : " + e.getMessage());
                }
            }

            pbar.pop();
        }
    }

    private void readAndStoreEntry(DN nodeDN, FileWriter writer, DataBroker broker, CBpbar pbar)
    {
        try
        {
            // add each node in the list (and esp. its attributes) to the csv entry list...
            DXEntry entry = broker.unthreadedReadEntry(nodeDN, null);
            // Entries that read as null are skipped without a log message.
            if (entry != null) {
                if (secondPass) {
                    writeCSVEntry(entry, writer);
                    pbar.inc();
                } else {
                    // scan any attribute values list sizes, which is requires to work out
                    // the maximum number of columns for a given attribute.
                    scanAttributeNamesAndSizes(entry);

                    // add it to the list of things to be exported
                    entries.add(entry);

                    // freeMemory covers only the heap allocated so far, not the maximum the JVM
                    // may grow to.
                    long mem = Runtime.getRuntime().freeMemory();

                    // FIXME: this threshold is kind of stupid...
                    if (entries.size() > 1 && mem < 100000)
                    {
                        log.severe("Forced write due to Memory shortage: " + mem + " (" + (mem < 100000) + ")");
                        writeCSVEntries(writer, pbar);
                        entries.clear();
                        System.gc();        // triggers try to free up some memory... not sure this helps much?
                    }
                }
            }
        }
        catch (NamingException e)
        {
            log.warning("unable to read node " + nodeDN + " : " + e.getMessage());
        }
        catch (Exception e) {
            log.warning("error processing node " + nodeDN + " : " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Record the names of the attributes in the entry along with
     * the number of values they contain. Used to build up a header
     * for the csv file.
     */
    public void scanAttributeNamesAndSizes(DXEntry entry)
    {
        String[] attributeIDs = entry.toIDStringArray();
        for (String attID:attributeIDs) {
            // attributeSize maps each attribute name to the largest value count seen. In
            // multiple-column mode this count is the number of header columns the attribute gets.
            if (attributeSize.containsKey(attID))
            {
                // if a bigger value for attribute length comes in, adjust...
                int size = entry.get(attID).size();
                if (size > 1 && attributeSize.get(attID) < size)
                {
                    attributeSize.put(attID, size);
                }
            }
            else
            {
                // A name first seen after the header went out has no column in the written header,
                // so the current file can't hold it.
                if (headerWritten && ! largePathalogicalFile)
                {
                    // if a new row is encountered after the first batch,
                    // of entries we can't handle it without a lot of data caching,
                    // so flag this as a likely 'large pathalogical file'...
                    setLargePathalogicalFile(true);
                }
                // The first count is stored as is, even 0 or 1. Later counts only replace it when
                // larger.
                attributeSize.put(attID, entry.get(attID).size());
            }
        }
    }

    //--------------------------------------------------------------------------------
    // file writing etc

    /**
     * Do a bulk dump of all the pending entries
     */
    public void writeCSVEntries(FileWriter writer, CBpbar pbar) throws IOException
    {
        // The header is written only once per file, from the names known at that moment.
        if (!headerWritten)
        {
            writeCSVHeader(writer);
        }
        else
        {
            // a second pass will rewrite the whole file, so skip writing for now...
            if (largePathalogicalFile && !secondPass) return;
        }
        pbar.reset(CBIntText.get("writing entries"));
        pbar.push(entries.size());
        for (DXEntry entry : entries) {
            writeCSVEntry(entry, writer);
            pbar.inc();
        }
    }

    public void writeCSVHeader(FileWriter writer) throws IOException
    {
        writer.write(getHeaderString());
        headerWritten = true;
    }

    String getHeaderString()
    {
        StringBuffer header = new StringBuffer();

        // add the distinguishedName header
        header.append("dn");

        // first off, get a nice list of object classes for sorting purposes...
        // work out the name of the objectClass atribute (maybe domino guest users contain
        // an 'oc' attribute instead!
        String objectClassID = null;
        if (attributeSize.containsKey("objectClass"))
        {
            objectClassID = "objectClass";
        }
        else if (attributeSize.containsKey("objectclass"))
        {
            objectClassID = "objectclass";
        }
        else if (attributeSize.containsKey("oc"))
        {
            objectClassID = "oc";
        }

        // copy all the attribute key names into tableEntryNames, and move 'objectclass' to the front...
        columnNames = new ArrayList<String>(attributeSize.keySet());
        // If no object class name was found this removes null, which leaves the list unchanged.
        columnNames.remove(objectClassID);

        // might be null in some strange custom schema or something ...
        if (objectClassID != null)
        {
            // The object class column goes first. formatEntryToCSV treats column 0 as the object
            // class column for its longest-first sort.
            columnNames.add(0, objectClassID);
        }

        // string only... drop the binary attributes when they are being ignored
        if (JXWCSVFieldBuffer.binaryHandling == JXWCSVFieldBuffer.binaryHandlingEnum.ignore)
        {
            // This iterates over attributeSize's keys, not columnNames, so removing from
            // columnNames doesn't disturb the loop.
            for (String att:attributeSize.keySet())
            {
                if (!DXAttribute.isString(att)) columnNames.remove(att);
            }
        }

        // note the size of the DXEntry must be checked against its size before written out
        columnSizes = new int[columnNames.size()];

        // now write out the attributes as a header...
        for (int i=0;i<columnNames.size();i++)
        {
            String attributeName = columnNames.get(i);
            if (JXWCSVFieldBuffer.useMultipleColumns)
            {
                // For example, if "mail" had at most 3 values, the header gets ",mail,mail,mail"
                // and its width is 3.
                int attributeMaxSize = attributeSize.get(attributeName);
                // remember how big the column needs to be for each attribute
                columnSizes[i] = attributeMaxSize;
                for (int j=0;j<attributeMaxSize;j++)
                {
                    header.append(JXWCSVFieldBuffer.columnDelimeter+attributeName);
                }
            }
            else
            {
                // next write the attribute out  ...
                columnSizes[i] = 1; // thus it will only ever take up 1 column
                header.append(JXWCSVFieldBuffer.columnDelimeter+attributeName);
            }
        }
        // end the header with a newline
        header.append("\n");

        return header.toString();
    }

    protected void writeCSVEntry(DXEntry entry, FileWriter writer) throws IOException
    {
        writer.write(formatEntryToCSV(entry));
    }

    /**
     * Utility method.
     */
    String formatEntryToCSV(DXEntry entry)
    {
        StringBuffer csvLine = new StringBuffer();

        // write out the DN
        csvLine.append(formatValue("dn",entry.getDN().toString()));

        // now add the attribute values, taking care to keep track of the mulitvalued ones
        // - binary attributes (optionally)
        // - multiple values either in separate columns or separated by the multi valued delimiter
        // - all others are single valued strings

        // iterate over the names...
        for (int i=0;i<columnNames.size();i++)
        {
            String attributeName = columnNames.get(i);
            int maxSize = columnSizes[i];
            DXAttribute att = entry.get(attributeName);


            int currentSize = 0;
            if (att != null)
            {
                // write out the value...
                att.sort();
                Object[] vals = att.getValues();
                // Column 0 is whichever name getHeaderString placed first. That is the object
                // class attribute when one was found.
                if (i==0)	// special sort for object classes - longest val first
                {
                    vals = doSpecialSortForObjectClass(vals);
                }
                for (int j=0;j<vals.length;j++)
                {
                    // currentSize ends as the value count and is the starting point for the
                    // padding below.
                    currentSize = att.size();
                    if (JXWCSVFieldBuffer.useMultipleColumns)
                    {
                        csvLine.append(JXWCSVFieldBuffer.columnDelimeter);
                    }
                    else
                    {
                        // if there's multiple values, separated by semi-colons ...
                        if ( j==0 )
                        {
                            csvLine.append(JXWCSVFieldBuffer.columnDelimeter);
                        }
                        else
                        {
                            csvLine.append(JXWCSVFieldBuffer.multiValuedAttDelimeter);
                        }
                    }
                    csvLine.append(formatValue(attributeName, vals[j]));

                }
            }

            // write extra commas for skipped attributes
            for (int j=currentSize;j<maxSize;j++)
            {
                csvLine.append(JXWCSVFieldBuffer.columnDelimeter);
            }
        }

        // add a linefeed
        csvLine.append("\n");


        return csvLine.toString();
    }

    /**
     * This sorts in place, longest first, and changes the passed array. The values must be
     * Strings. Example: {"top","person","inetOrgPerson"} becomes {"inetOrgPerson","person","top"}.
     * Equal lengths keep their relative order.
     */
    public Object[] doSpecialSortForObjectClass(Object[] vals){
        // need to swap to get the longest string element first
        // if the length of element[0] is less than length of [1], transpose values
        String swap = "";
        if (vals == null || vals.length == 0 || vals.length == 1){
            return vals;
        }
        for (int i = 0; i<vals.length; i++){
            for (int j = i+1; j<vals.length; j++){
                if (((String)vals[j]).length() > ((String)vals[i]).length()){
                    swap = (String)vals[j];
                    vals[j] = vals[i];
                    vals[i] = swap;
                }
            }
        }
        return vals;
    }

    public FileWriter prepareForSecondPass(FileWriter writer, File myFile, CBpbar pbar) throws IOException
    {
        // naive version... just dump the current file and restart
        log.severe("large variable file handling triggered - starting second pass while deleting file");
        Thread.dumpStack();
        writer.close();
        // The file is deleted and then reopened empty below.
        myFile.delete();
        entries.clear();
        System.gc();    // triggers try to free up some memory... not sure this helps much?
        pbar.reset(CBIntText.get("Second Pass Required"));
        // writeCSVHeader below sets headerWritten back to true.
        setLargePathalogicalFile(false);
        headerWritten = false;
        // From here on, readAndStoreEntry writes entries straight to the file and no longer caches
        // or scans them. Nothing shown here resets this field.
        secondPass = true;
        FileWriter newWriter = new FileWriter(myFile);
        // The header is rebuilt from attributeSize, which now holds every name and largest value
        // count from the first pass.
        writeCSVHeader(newWriter);
        return newWriter;
    }
    String formatValue(String attributeName, Object value)
    {
        // Some values won't be strings....
        JXWCSVFieldBuffer val = new JXWCSVFieldBuffer();

        if (DXAttribute.isString(attributeName))
        {
            // TODO: stop converting to a string here loosing binary value information....
            val = new JXWCSVFieldBuffer(value.toString());
        }
        else
        {
            // has to be binary in some form ...
            // see what kind of binary handling the user wants...
            try
            {
                // A value that isn't a byte array goes to the ClassCastException branch and is
                // written as its text.
                byte[] b = (byte[]) value;

                if (b != null)
                {
                    // An empty array gives an empty field. If binaryHandling is unset, nothing is
                    // appended either.
                    if (b.length != 0)
                    {
                        if (JXWCSVFieldBuffer.binaryHandling == JXWCSVFieldBuffer.binaryHandlingEnum.useBase64)
                        {
                            val.append(new String(CBBase64.encode(b)));
                        }
                        else if (JXWCSVFieldBuffer.binaryHandling == JXWCSVFieldBuffer.binaryHandlingEnum.useHex)
                        {
                            val.append(CBParse.bytes2Hex(b));
                        }
                        else if (JXWCSVFieldBuffer.binaryHandling == JXWCSVFieldBuffer.binaryHandlingEnum.ignore)
                        {
                            // Ignored binary values return an empty field without escaping.
                            return val.toString();
                        }
                    } // b.length != 0
                }
                else
                {
                    // A null array is written as the literal text "null".
                    val.append("null");
                }
            }
            catch (ClassCastException cce)
            {
                log.info("parse error - tried to save [" + attributeName + "] value as byte array");
                val = new JXWCSVFieldBuffer(value.toString());
            }
            catch (Exception e)
            {
                log.warning("error trying to save [" + attributeName + "] value as byte array " + e.getMessage());
                val = new JXWCSVFieldBuffer(("error (" + e.getMessage() + ")"));
            }
        }
        // now protect any characters that require escaping in the value
        val.escape();

        // return as a string
        return val.toString();
    }

}

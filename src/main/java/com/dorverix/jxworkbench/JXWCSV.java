package com.dorverix.jxworkbench;

import com.ca.commons.cbutil.CBDialog;
import com.ca.commons.cbutil.CBFileFilter;
import com.ca.commons.cbutil.CBIntText;
import com.ca.commons.cbutil.CBPanel;
import com.ca.commons.cbutil.CBSaveLoadTemplate;
import com.ca.commons.cbutil.CBUtility;
import com.ca.commons.cbutil.CBpbar;
import com.ca.commons.naming.DN;
import com.ca.directory.jxplorer.JXConfig;
import com.ca.directory.jxplorer.JXplorer;
import com.ca.directory.jxplorer.JXplorerBrowser;
import com.ca.directory.jxplorer.broker.DataBroker;
import com.ca.directory.jxplorer.broker.DataBrokerQueryInterface;
import com.ca.directory.jxplorer.broker.DataQuery;
import com.ca.directory.jxplorer.tree.SmartTree;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.util.logging.Logger;

import javax.swing.ButtonGroup;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.ProgressMonitorInputStream;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/**
 * Options dialog for CSV import and export. doOK copies the chosen settings into static fields of
 * JXWCSVFieldBuffer, so they apply to every later import or export in this JVM, not only to this
 * dialog.
 */
public class JXWCSV extends CBDialog
{
    /**
     * Static so that a dialog built later can reselect the template the user chose in an earlier
     * one; see setupBaseOptionsDialog.
     */
    private static String currentTemplateName = "";
    protected JXplorerBrowser owningBrowser;
    /**
     * Each option starts from the current JXWCSVFieldBuffer value, so a new dialog opens with the
     * settings last applied by doOK.
     */
    final JRadioButton single = new JRadioButton(CBIntText.get("Single Column"), !JXWCSVFieldBuffer.useMultipleColumns);
    final JRadioButton multi =  new JRadioButton(CBIntText.get("Multiple Columns"), JXWCSVFieldBuffer.useMultipleColumns);
    final JRadioButton base64 = new JRadioButton(CBIntText.get("Base 64"), JXWCSVFieldBuffer.binaryHandling == JXWCSVFieldBuffer.binaryHandlingEnum.useBase64);
    final JRadioButton hex = new JRadioButton(CBIntText.get("Hex"), JXWCSVFieldBuffer.binaryHandling == JXWCSVFieldBuffer.binaryHandlingEnum.useHex);
    final JRadioButton ignore = new JRadioButton(CBIntText.get("Ignore"), JXWCSVFieldBuffer.binaryHandling == JXWCSVFieldBuffer.binaryHandlingEnum.ignore);
    final JRadioButton fullTree = new JRadioButton("...", false);
    /**
     * Placeholder label; showSaveUI replaces both labels with DN strings, and writeFile later
     * parses the selected label back into a DN.
     */
    final JRadioButton currentSelection = new JRadioButton("...", true);
    final JTextField columnDelimeterField = new JTextField(Character.toString(JXWCSVFieldBuffer.columnDelimeter), 1);
    final JTextField mvaDelimeterField = new JTextField(Character.toString(JXWCSVFieldBuffer.multiValuedAttDelimeter), 1);
    final JTextField stringQuoteField = new JTextField(Character.toString(JXWCSVFieldBuffer.quoteChar), 1);
    final JTextField escapeCharField = new JTextField(Character.toString(JXWCSVFieldBuffer.escapeChar), 1);
    final JLabel mvaDelimeterLabel = new JLabel("        " + CBIntText.get("delimeter:"));
    final CBSaveLoadTemplate myTemplater = new CBSaveLoadTemplate(JXplorer.APPLICATION_NAME, "csvconfig.txt");

    final CBPanel rootDNinset = new CBPanel();
    protected boolean saving = true;

    /**
     * Static: only the first dialog created in this JVM loads the default template; later dialogs
     * restore currentTemplateName instead.
     */
    private static boolean firstTime = true;

    private static Logger log = Logger.getLogger(JXWCSV.class.getName());

    /**
     * Replaced by each import of this dialog; closeDown closes it when that import ends.
     */
    ProgressMonitorInputStream pmonitor;

    /**
     * Creates a new dialog window.
     *
     * @param owner the parent window on which the dialog will appear.
     */
    public JXWCSV(JXplorerBrowser owner)
    {
        super(owner, "csv display error", "workbench.io");
        owningBrowser = owner;
        setupBaseOptionsDialog();
    }

    /**
     * Puts the dialog into export mode and fills the root choices from the active tree. With no
     * active tree the dialog is still shown, with the "..." labels.
     */
    public void showSaveUI()
    {
        setTitle(CBIntText.get("Export CSV File"));
        OK.setText(CBIntText.get("Export"));
        saving = true;

        // get the tree from the current platform
        SmartTree tree = owningBrowser.getActiveTree();
        if (tree == null)
        {
            log.warning("Attempt to show csv export screen with no active tree");
        }
        else
        {
            // setup the UI...

            // show the root DN check box...
            rootDNinset.setVisible(true);

            // grab the root and current selections, and pass them to the UI JRadioButtons
            DN root = tree.getRootDN();
            DN selected= tree.getCurrentDN();
            // "error" is shown when the tree has no root or current DN; writeFile would then build
            // the export root from that text.
            fullTree.setText((root == null)?"error":root.toString());
            currentSelection.setText((selected == null)?"error":selected.toString());
        }
        setVisible(true);
    }

    /**
     * Import mode hides the root choice; the file is loaded into the active tree.
     */
    public void showLoadUI()
    {
        setTitle(CBIntText.get("Import CSV File"));
        OK.setText(CBIntText.get("Import"));
        saving = false;
        rootDNinset.setVisible(false);
        setVisible(true);

    }

    /**
     * Returns the single character in a JTextField (typically used for customising separator characters) or
     * the character zero if there is no single character presesent in the text.
     *
     * @param textfield the JTextField containing the user input.
     * @return the single character in the field (the first character if there is more than one!, or character
     * zero if there is no character)
     */
    public char getControlCharacter(JTextField textfield)
    {
        String text = textfield.getText();
        if (text == null || text.length() == 0)
        {
            // Returned for a blank field; doOK stores the result directly into JXWCSVFieldBuffer.
            return (char) 0;
        }
        else
        {
            // Extra characters are dropped, e.g. ";," gives ';'. As in validateData, surrounding
            // spaces are dropped, so " ;" gives ';' (a field of blanks alone gives its first blank).
            String trimmed = text.trim();
            return (trimmed.length() == 0 ? text : trimmed).charAt(0);
        }
    }

    /**
     * This method gets called when the user hits OK.  It stores the selected options, and then
     * imports or exports a CSV file as appropriate.
     */
    public void doOK()
    {

        // go through all the UI components and selectively assign the selections to JXWCSVFieldBuffer globals...
        JXWCSVFieldBuffer.useMultipleColumns = multi.isSelected();
        // These globals are assigned before validateData runs, so they stay changed even when
        // validation fails and the dialog remains open.
        JXWCSVFieldBuffer.columnDelimeter = getControlCharacter(columnDelimeterField);
        JXWCSVFieldBuffer.quoteChar = getControlCharacter(stringQuoteField);
        JXWCSVFieldBuffer.multiValuedAttDelimeter = getControlCharacter(mvaDelimeterField);
        JXWCSVFieldBuffer.escapeChar = getControlCharacter(escapeCharField);

        if (base64.isSelected())
        {
            JXWCSVFieldBuffer.binaryHandling = JXWCSVFieldBuffer.binaryHandlingEnum.useBase64;
        } else if (hex.isSelected())
        {
            JXWCSVFieldBuffer.binaryHandling = JXWCSVFieldBuffer.binaryHandlingEnum.useHex;
        } else if (ignore.isSelected())
        {
            JXWCSVFieldBuffer.binaryHandling = JXWCSVFieldBuffer.binaryHandlingEnum.ignore;
        }

        // save the current template name...
        currentTemplateName = myTemplater.getCurrentTemplateName();

        // check the UI selections make sense...
        if (validateData())
        {
            // if so, try to save or load the file...
            if (saving)
            {
                File exportFile = getExportFile();
                if (exportFile != null) writeFile(exportFile);
            }
            else
            {
                File importFile = getImportFile();
                if (importFile != null) doFileRead(importFile);
            }

            // Runs whether or not a file was chosen; only a failed validation keeps the dialog
            // open for correction.
            quit(); // kill the UI

        } // end of if we validated
    }


    /** This method does some sanity checking on the form data to make sure it is complete,
     *  and correctly formatted.
     *
     * @return true if the form is correctly completed, or false.  On false, this method puts up
     * an error dialog to the user.
     */

    public boolean validateData()
    {
        // first grab the text fields
        boolean useMultipleColumns = multi.isSelected();
        String cd = columnDelimeterField.getText().trim();
        String qc = stringQuoteField.getText().trim();
        String ec = escapeCharField.getText().trim();
        // In multiple-column mode mva is null (the delimiter is unused), and String.equals(null) is
        // false, so the duplicate checks involving it never match.
        String mva = (!useMultipleColumns) ? mvaDelimeterField.getText().trim() : null;

        // Only the escape character has its length checked; the other fields are compared below as
        // trimmed strings.
        if (ec.length() != 1)
        {
            return errorMessage(CBIntText.get("Escape Character must be a single character"));
        }

        // now check for duplicates
        if (cd.equals(qc) || cd.equals(mva) || cd.equals(ec) || qc.equals(mva) || ec.equals(mva))
        {
            // Trimmed blanks count as equal, so leaving both the column separator and the quote
            // field empty is rejected, as are "," and " , ".
            return errorMessage(CBIntText.get("Duplicate control characters are not allowed") + "\n" +
                    "{ " + cd + " " + qc + "  " + mva + "  " + ec + " }");
        }

        return true;
    }

    /**
     * creates a standard error message box with supplied text, and returns false, so that other
     * methods can call it at the same time as they return false on error.
     */

    public boolean errorMessage(String msg)
    {
        // Shows the error before returning false, so a validator can report and fail in a single
        // return statement.
        CBUtility.error(msg);
        return false;
    }

    /**
     * Sets up the UI for options selection - both import and export modes.  Defines both
     * the UI and the action listeners for handling user input.
     */


    public void setupBaseOptionsDialog()
    {
        // The layout is built once, in the constructor; the show*UI methods only change the title,
        // button text and rootDNinset visibility.
        setSize(480, 430);
        CBPanel display = getDisplayPanel();

        // representing the root of the subtree we are copying, or selecting
        // single -- used in save operations only.
        rootDNinset.setBorder(new TitledBorder(CBIntText.get("Export from:")));
        rootDNinset.addln(fullTree);
        rootDNinset.addln(currentSelection);
        ButtonGroup dnGroup = new ButtonGroup();
        dnGroup.add(fullTree);
        dnGroup.add(currentSelection);
        display.addln(rootDNinset);


        CBPanel separatorsInset = new CBPanel();
        separatorsInset.setBorder(new TitledBorder(CBIntText.get("Text Management:")));
        separatorsInset.add(new JLabel(CBIntText.get("column separator")));
        separatorsInset.addln(columnDelimeterField);
        separatorsInset.add(new JLabel(CBIntText.get("quote strings (optional)")));
        separatorsInset.addln(stringQuoteField);
        separatorsInset.add(new JLabel(CBIntText.get("escape character:")));
        separatorsInset.addln(escapeCharField);
        display.addln(separatorsInset);

        // select how multivalued attributes are handled.
        CBPanel mvaInset = new CBPanel();
        mvaInset.setBorder(new TitledBorder(CBIntText.get("Multivalued Attributes:")));
        mvaInset.addln(multi);
        mvaInset.addln(single);
        mvaInset.add(mvaDelimeterLabel);
        mvaInset.add(mvaDelimeterField);
        mvaInset.addln(new JLabel(" ")); // cheap and nasty way of forcing the delimeter out of the way

        ButtonGroup methodGroup = new ButtonGroup();
        methodGroup.add(single);
        methodGroup.add(multi);
        display.add(mvaInset);

        // disable the delimeter field if in multiple column mode.
        if (JXWCSVFieldBuffer.useMultipleColumns)
        {
            // The starting state follows the global; the listeners below change it as the user
            // switches modes.
            mvaDelimeterLabel.setEnabled(false);
            mvaDelimeterField.setEnabled(false);
        }
        single.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                mvaDelimeterLabel.setEnabled(true);
                mvaDelimeterField.setEnabled(true);
                // Refills a blank delimiter with ';' when this button is pressed.
                if ("".equals(mvaDelimeterField.getText().trim())) mvaDelimeterField.setText(";");
            }
        });
        multi.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                mvaDelimeterLabel.setEnabled(false);
                mvaDelimeterField.setEnabled(false);
            }
        });

        // select how binary data is handled.
        CBPanel dataInset = new CBPanel();
        dataInset.setBorder(new TitledBorder(CBIntText.get("Binary Data Format:")));
        dataInset.addln(base64);
        dataInset.addln(hex);
        dataInset.addln(ignore);
        ButtonGroup dataGroup = new ButtonGroup();
        dataGroup.add(base64);
        dataGroup.add(hex);
        dataGroup.add(ignore);
        display.addln(dataInset);


        // default templates....etc.
        display.addln(myTemplater);
        CBUtility.center(this, owningBrowser);
        if (firstTime)
        {
            // The default template is loaded only once per JVM; after that the user's last choice
            // is restored.
            myTemplater.loadDefault();
            firstTime = false;
        } else
        {
            // we reload the choice the user had last time they ran the option dialog.
            myTemplater.setCurrentTemplateName(currentTemplateName);
        }
    } // end of setupBaseOptionsDialog

    /**
     * Open up a file chooser to find the file to export to...
     */
    public File getExportFile()
    {
        // Hidden while the chooser is open; it is shown again only if the user declines to
        // overwrite.
        setVisible(false);
        JFileChooser chooser = new JFileChooser(JXConfig.getProperty("csv.homeDir"));
        chooser.addChoosableFileFilter(new CBFileFilter(new String[]{"csv"}, "CSV Files (*.csv)"));

        if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION)
        {
            // Get the selected file
            File readFile = chooser.getSelectedFile();

            // validate the file name....
            if (readFile != null)
            {
                // add a '.csv' to files with no extension.
                readFile = adjustFileName(readFile);

                // Checked after adjustFileName, so typing "foo" warns about an existing "foo.csv".
                if (readFile.exists())
                {
                    int response = JOptionPane.showConfirmDialog(this,
                            CBIntText.get("The File ''{0}'' already exists. Do you want to replace it?", new String[]{readFile.toString()}),
                            CBIntText.get("Overwrite Confirmation"),
                            JOptionPane.YES_NO_OPTION
                    );
                    if (response != JOptionPane.YES_OPTION)
                    {
                        setVisible(true);
                        return null;
                    }
                }
                // Remembers the folder so the next chooser, for import or export, opens there.
                JXConfig.setProperty("csv.homeDir", readFile.getParent());
                return readFile;
            }
            CBUtility.error(CBIntText.get("Please select a file"));
        }
        // Null on cancel, on no selection, or after a refused overwrite; doOK then writes nothing
        // but still closes the dialog.
        return null;
    }

    /** If a user has used the file chooser to select a new filename with no extension, like 'foo', this
     *  method will add a '.csv' extension ('foo.csv') to the name.  Existing files and names that
     *  already contain a '.' are left alone.
     *
     * @param readFile the user selected file
     * @return the new file converted in ways described above.
     */
    protected File adjustFileName(File readFile)
    {
        if (readFile == null)
            return null;
        // An existing file keeps its exact name, even with no extension.
        if (readFile.exists())
            return readFile;
        String name = readFile.getName();
        // Any dot counts: "my.data" is kept as is, while "report" becomes "report.csv" in the same
        // folder.
        if (name.indexOf('.') != -1)
            return readFile;
        name += ".csv";
        return new File(readFile.getParentFile(), name);
    }

    /**
     * Runs the extended request to save the csv file
     */
    protected boolean writeFile(final File exportFile)
    {
        // Get the tree
        SmartTree tree = owningBrowser.getActiveTree();

        // nothing to export from an empty (or missing) tree
        if (tree == null || tree.isEmpty())
        {
            CBUtility.error(CBIntText.get("Unable to export empty tree"), null);
            // Returns true although nothing was written; doOK ignores the result.
            return true;
        }

        DataBrokerQueryInterface dataSource = tree.getDataSource();

        if (exportFile == null)
        {
            CBUtility.error(CBIntText.get("Unable to find file"), null);
            return false;
        }

        // The export runs as an extended request on the tree's data source; progress, cancellation
        // and cleanup all happen inside doExtendedRequest.
        DataQuery request = new DataQuery(256)
        {
            public void doExtendedRequest(DataBroker dataBroker)
            {
                CBpbar pbar = new CBpbar(JXWCSV.this, CBIntText.get("Saving CSV file"), CBIntText.get("Saving Data"));

                // Parsed from the label text that showSaveUI put on whichever root button is
                // selected.
                DN exportRoot;

                // get the root of the tree being exported, which will be either the complete tree, or the
                // selected subtree.
                if (fullTree.isSelected()) exportRoot = new DN(fullTree.getText());
                else exportRoot = new DN(currentSelection.getText());

                try
                {

                    JXWCSVExportUtil cvsUtil = new JXWCSVExportUtil();

                    // are we exporting just a search list (flat operation)...
                    if (owningBrowser.getDisplayMode() ==  JXplorerBrowser.DisplayMode.SEARCH) {
                        // In search display mode the results are written as a flat list; otherwise
                        // the subtree under exportRoot is walked.
                        cvsUtil.saveList(tree, exportRoot, exportFile, pbar);
                    }

                    // or a tree of searcch results...
                    else
                        cvsUtil.saveTree(tree, exportRoot, exportFile, pbar);

                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    // Stored on the query rather than rethrown, so the cancel check and closeDown
                    // below still run.
                    setException(ex);
                }

                // A cancelled export leaves an incomplete file, so it is deleted.
                if (pbar.isCanceled() && (exportFile != null))
                {
                    // Wipe out the file - it is incomplete
                    exportFile.delete();
                }
                // Only the progress bar is passed to be closed; this also hides and disposes the
                // dialog.
                closeDown(null, pbar);

            }
        };

        dataSource.extendedRequest(request);
        return true;
    }

    /**
     * Opens up a file chooser to allow the user to select a CSV file for input,
     * and returns the selected file (or null if none was chosen).
     */

    public File getImportFile()
    {
        // Get user file selection
        JFileChooser chooser = new JFileChooser(JXConfig.getProperty("csv.homeDir"));
        chooser.addChoosableFileFilter(new CBFileFilter(new String[]{"csv"}, "CSV Files (*.csv)"));

        int option = chooser.showOpenDialog(owner);
        if (option == JFileChooser.APPROVE_OPTION)
        {
            // Get the selected file
            File readFile = chooser.getSelectedFile();

            // validate the file name....
            if (readFile != null)
            {
                // Records the folder for the next chooser.
                JXConfig.setProperty("csv.homeDir", chooser.getSelectedFile().getParent());
                return readFile;
            }
            CBUtility.error(CBIntText.get("Please select a file"));
        }
        return null;
    }

    /**
     * Runs the extended request to read from the csv file
     */

    protected void doFileRead(File readFile)
    {

        SmartTree tree = owningBrowser.getActiveTree();
        if (tree == null)
        {
            CBUtility.error(CBIntText.get("Unable to import into an empty tree"), null);
            return;
        }
        DataBrokerQueryInterface dataSource = tree.getDataSource();


        if (readFile == null)
        {
            CBUtility.error(CBIntText.get("unable to read null LDIF file"), null);
        }

        DataQuery csvQuery = new DataQuery(256)
        {
            public void doExtendedRequest(DataBroker offlineDataBroker)
            {
                FileInputStream rawBytes;

                try
                {
                    rawBytes = new FileInputStream(readFile);
                }
                catch (FileNotFoundException ex)
                {
                    // On this path the request ends without calling closeDown, so the dialog is
                    // not disposed here.
                    CBUtility.error(CBIntText.get("Unable to read the CSV file ''{0}''.", new String[]{readFile.toString()}), ex);
                    return;
                }

                try
                {
                    JXWCSVImportUtil cvsUtil = new JXWCSVImportUtil();

                    // read through a progress monitor, so the user can follow (and cancel) the load
                    pmonitor = new ProgressMonitorInputStream(owner, CBIntText.get("Reading LDIF file"), rawBytes);
                    // Always decoded as UTF-8, whatever the platform default charset is.
                    BufferedReader textReader = new BufferedReader(new InputStreamReader(pmonitor,"UTF-8"));

                    cvsUtil.loadTree(tree, textReader);


                } catch (InterruptedIOException iioe)
                {
                    // a user cancel request from the input progress bar...
                    // nothing to do here...

                } catch (Exception ex)
                {
                    ex.printStackTrace();
                    setException(ex);
                }
                // Also reached after a user cancel, which ProgressMonitorInputStream reports as
                // InterruptedIOException. Closing the monitor also closes rawBytes beneath it.
                closeDown(null, pmonitor);
            }
        };
        dataSource.extendedRequest(csvQuery);
    }

    /**
     * A support routine for closing down the import/export file dialogs.  This closes the file
     * and file reading bars as well as removing the UI's progress monitor elements.
     *
     * @param fileStream       the file stream being used.
     * @param progressThingy   in some instances, this is a CBpbar, and in others it is a ProgressMonitorInputStream.  Both of these items
     *                         properly implement the closable interface, but so does the file, so we have to send them in separately...
     */

    private void closeDown(Closeable fileStream, Closeable progressThingy)
    {
        try
        {
            // An IOException from the file stream skips closing the progress item, but the dialog
            // is still hidden and disposed below.
            if (fileStream != null) fileStream.close();
            log.warning("Closed CSV file");

            if (progressThingy != null) progressThingy.close();
        } catch (IOException ignored)
        { /* who cares?  We're trying to shut down*/ }

        // close the UI, thanks very much: on the event thread, as doOK's quit() may be disposing it
        // there too, and a dispose from this thread that waits on it can hang
        SwingUtilities.invokeLater(() -> {
            setVisible(false);
            dispose();
        });
    }

}

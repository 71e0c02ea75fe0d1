/*
 * Swing dialog that collects a Jasper report file, an output directory, export formats and a base
 * DN choice, and saves and loads these settings as named templates. showUI fills the DN option
 * from the active tree's selection, checks that Jasper classes load, then shows the dialog. OK
 * then runs the report as an extended request on the tree's data source. JXWBatchReport uses the
 * dialog without showing it: it calls loadTemplate and then the getters. Static fields carry the
 * default-template flag and the last template name from one dialog instance to the next.
 */
package com.dorverix.jxworkbench.reports;

import com.ca.commons.cbutil.CBDialog;
import com.ca.commons.cbutil.CBErrorWin;
import com.ca.commons.cbutil.CBFileChooserButton;
import com.ca.commons.cbutil.CBFileFilter;
import com.ca.commons.cbutil.CBIntText;
import com.ca.commons.cbutil.CBPanel;
import com.ca.commons.cbutil.CBSaveLoadTemplate;
import com.ca.commons.cbutil.CBUtility;
import com.ca.commons.naming.DN;
import com.ca.directory.jxplorer.JXConfig;
import com.ca.directory.jxplorer.JXplorer;
import com.ca.directory.jxplorer.JXplorerBrowser;
import com.ca.directory.jxplorer.broker.DataBroker;
import com.ca.directory.jxplorer.broker.DataBrokerQueryInterface;
import com.ca.directory.jxplorer.broker.DataQuery;
import com.ca.directory.jxplorer.broker.JNDIDataBroker;
import com.ca.directory.jxplorer.tree.SmartTree;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.logging.Logger;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.ProgressMonitor;
import javax.swing.border.TitledBorder;

public class JXWReport extends CBDialog
{
    /**
     * Written in doOK and read by setupBaseOptionsDialog, so a dialog built after the first one
     * starts on the template name last confirmed with OK.
     */
    private static String currentTemplateName = ""; // keep track of the last loaded template

    /**
     * Source of the active tree, the search broker and the class loader used for the Jasper check;
     * also the window the dialog is centred on.
     */
    protected JXplorerBrowser owningBrowser;
    /**
     * When this option is selected, getReportDN returns null, so the report's own DN is used. Both
     * "..." labels are replaced in showUI.
     */
    final JRadioButton reportDN = new JRadioButton("...", false);
    final JRadioButton currentSelection = new JRadioButton("...", true);
    final JTextField reportFileName = new JTextField();
    final JTextField outputDirName = new JTextField();
    final JCheckBox outputPDF = new JCheckBox("PDF");
    final JCheckBox outputHTML = new JCheckBox("HTML");
    final JCheckBox outputXML = new JCheckBox("XML");
    final JCheckBox outputRTF = new JCheckBox("RTF");
    final JCheckBox outputPPTX = new JCheckBox("PPTX");
    final JCheckBox outputDOCX = new JCheckBox("DOCX");
    final JCheckBox outputXLS = new JCheckBox("XLS");

    /**
     * Not a file format: when ticked, its upper-cased label VIEWER is returned by getOutputFormats
     * alongside the real formats.
     */
    final JCheckBox outputViewer = new JCheckBox("viewer");

    /**
     * Saves and loads the dialog settings as named templates in reportconfig.txt.
     */
    final CBSaveLoadTemplate myTemplater = new CBSaveLoadTemplate(JXplorer.APPLICATION_NAME, "reportconfig.txt");

    /**
     * Static, so only the first dialog built in the process loads the default template.
     */
    private static boolean firstTime = true;

    private static Logger log = Logger.getLogger(JXWReport.class.getName());

    CBFileChooserButton reportFileChooser = new CBFileChooserButton(reportFileName, this, CBIntText.get("report"));
    CBFileChooserButton outputDirChooser = new CBFileChooserButton(outputDirName, this, CBIntText.get("directory"));
    /**
     * Cached result of checkIfJasperAvailable; doOK runs a report only when this is true.
     */
    boolean jasperAvailable = false;

    //todo: cancel button issues (can't cancel jasper once it's going!)

    /**
     * Instantiate a UI for a new report export setup
     *
     * @param owner the JXplorerBrowser that owns this UI
     */
    public JXWReport(JXplorerBrowser owner)
    {
        super(owner, CBIntText.get("JXWorkBench Report Manager"), "workbench.io");
        owningBrowser = owner;
        // Builds the layout and loads a template, so the getters can be used straight after
        // construction without showing the dialog.
        setupBaseOptionsDialog();
    }

    /**
     * Returns the current report file from the report filename text area
     *
     * @return the report file, or null if it can't be read
     */
    public File getReportFile()
    {
        try
        {
            File reportFile = new File(reportFileName.getText());
            // Remembers the report's parent directory as report.sourceDir, which
            // setupBaseOptionsDialog uses as the chooser's starting folder next time.
            JXConfig.setProperty("report.sourceDir", reportFile.getParent());  // cache for later...

            return reportFile;
        }
        catch (Exception e)
        {
            // Any failure while reading the field is reported as no report file.
            return null;
        }
    }

    /**
     * Returns the destination directory from the directory chooser window
     *
     * @return the destination directory, or null if it can't be read
     */
    public File getDestinationDirectory()
    {
        try
        {
            File outputFile = new File(outputDirName.getText());
            // Caches the absolute path, so a relative entry such as out is stored as a full path
            // under the working directory, while the returned File keeps the text as typed.
            JXConfig.setProperty("report.outputDir", outputFile.getAbsolutePath());  // cache for later...

            return outputFile;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Returns an array of strings listing file formats to export e.g. {'PDF','HTML', 'XLS'}
     *
     * @return the selected formats, upper case
     */
    public String[] getOutputFormats()
    {
        // The order of this array fixes the order of the returned names, with the viewer last.
        JCheckBox[] outputCheckBoxes =
                {
                        outputPDF,
                        outputHTML,
                        outputXML,
                        outputRTF,
                        outputPPTX,
                        outputDOCX,
                        outputXLS,
                        outputViewer
                };

        // The array is sized for all eight boxes. Selected names are packed from the front and
        // unused slots stay null; for example, PDF and viewer ticked gives {PDF, VIEWER, null,
        // null, null, null, null, null}.
        String[] options = new String[outputCheckBoxes.length];
        int i = 0;

        for (JCheckBox box : outputCheckBoxes)
        {
            if (box.isSelected())
            {
                options[i++] = box.getText().toUpperCase();
            }
        }

        return options;
    }
    
    public DN getReportDN()
    {
        DN reportRoot = null;

        // When currentSelection is chosen, its label, set from the tree selection in showUI, is
        // parsed as the base DN; when reportDN is chosen, the result stays null.
        if (!reportDN.isSelected())
            reportRoot = new DN(currentSelection.getText());

        return reportRoot;
    }

    /**
     * Display the report creation UI.
     */
    public void showUI()
    {
        // Without an active tree the radio labels keep their existing text, but the Jasper check
        // and the display still go ahead.
        SmartTree tree = owningBrowser.getActiveTree();
        if (tree == null)
        {
            log.warning("Attempt to show report screen with no active tree");
        }
        else
        {
            DN selected = tree.getCurrentDN();

            reportDN.setText("DN in Report");
            // When the tree has no current DN, the label reads error.
            currentSelection.setText((selected == null) ? "error" : selected.toString());
        }

        // Jasper must be loadable before the dialog is shown; otherwise only an error message
        // appears.
        if (checkIfJasperAvailable())
        {
            setVisible(true); // show the UI
        }
        else
        {
            // warn user that there's no jasper
            JOptionPane.showMessageDialog(this, CBIntText.get("Jasper Reports package is not loaded.  Please download from http://tooldocs.example"), CBIntText.get("Jasper Error"), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Checks whether the Jasper Reports classes can be loaded.
     *
     * @return true if Jasper is available
     */
    public boolean checkIfJasperAvailable()
    {
        // Once a load has succeeded, later calls skip the class loading.
        if (jasperAvailable) return true;

        try
        {
            // Loads JasperPrint through the JXplorer class loader and builds one with its
            // no-argument constructor; any exception, such as a missing class, counts as
            // unavailable.
            ClassLoader classLoader = owningBrowser.getJXplorer().getClassLoader();

            Class c = classLoader.loadClass("net.sf.jasperreports.engine.JasperPrint");
            Constructor constructor = c.getConstructor();
            constructor.newInstance();
            log.info("Jasper Available loaded");

            // Jasper properties are initialised here, before any report in this dialog is
            // compiled.
            JasperApplication.initJasperProperties();
            jasperAvailable = true;
            return true;
        }
        catch (Exception e)
        {
            log.info("Jasper classes are not available - download patch from tooldocs.example");
        }

        jasperAvailable = false;
        return false;
    }

    /**
     * Overrides CBDialog.doOK() to do the actual report creation
     */
    public void doOK()
    {
        // save the current template name...
        currentTemplateName = myTemplater.getCurrentTemplateName();

        // Without Jasper there is nothing to run, so OK just closes the dialog.
        if (!jasperAvailable)
        {
            closeDown();
            return;
        }

        if (getReportFile() == null)
        {
            CBUtility.error(this, "No Report Selected.");
            return;
        }

        if (getDestinationDirectory() == null)
        {
            String[] formats = getOutputFormats();
            if (formats.length != 1 || !formats[1].equals(outputViewer.getText().toUpperCase()))
            {
                CBUtility.error(this, "No Report Selected.");
                return;
            }
        }

        SmartTree tree = owningBrowser.getActiveTree();

        // A report needs data from the tree, so a missing or empty tree stops here and the dialog
        // stays open.
        if (tree == null || tree.isEmpty())
        {
            CBUtility.error(CBIntText.get("Unable to export empty tree (no data available)"), null);
            return;
        }

        DataBrokerQueryInterface dataSource = tree.getDataSource(); // either the 'flat' subtree, or the 'full' broker.

        // The bar runs from 0 to 100. The monitor is registered statically with JRLDAPDataSource,
        // so the static setProgress and setNote calls below update this same bar.
        ProgressMonitor progressBar = new ProgressMonitor(this,
                "running report",
                "compiling report",
                0, 100);
        if (progressBar != null)
        {
            JRLDAPDataSource.setProgressMonitor(progressBar);
            progressBar.setProgress(0);
        }

        // The report runs inside this extended request. The dialog is closed at the end of the
        // request, not when doOK returns.
        dataSource.extendedRequest(new DataQuery(256) // extended request
        {
            public void doExtendedRequest(DataBroker b)
            {
                try
                {
                    boolean hasData = false;  // assume we need to search data.

                    JasperApplication dataSourceApp;

                    // In search mode the tree already holds the results, so they are wrapped
                    // directly with the chosen DN and the report's own query is not used.
                    // Otherwise the report searches through the browser's search broker from
                    // getReportDN.
                    if (owningBrowser.getDisplayMode() == JXplorerBrowser.DisplayMode.SEARCH)
                    {
                        hasData = true;
                        
                        JRLDAPDataSource dataSource = new JRLDAPDataSource(tree, getReportDN());

                        log.warning("Using provided search results: ignoring report query parameter");

                        dataSourceApp = new JasperApplication(dataSource, getReportFile(), getDestinationDirectory(), getOutputFormats());
                    }
                    else
                    {

                        JNDIDataBroker broker = owningBrowser.getSearchBroker();

                        dataSourceApp = new JasperApplication(broker, getReportFile(), getDestinationDirectory(), getOutputFormats(), getReportDN());
                    }

                    // Compiling is skipped when a compiled report already exists, so the compiling
                    // note appears only when compiling actually happens.
                    if (!dataSourceApp.doesCompiledReportExist())
                    {
                        JRLDAPDataSource.setNote("compilingReport");
                        dataSourceApp.compile();
                    }

                    // Progress moves to 50 when the data is already in hand, or to 25 when filling
                    // the report still has to search the directory.
                    if (hasData)
                    {
                        JRLDAPDataSource.setProgress(50); // compiled, about to fill..
                        JRLDAPDataSource.setNote("filling report");
                    }
                    else
                    {
                        JRLDAPDataSource.setProgress(25); // 1/4...
                        JRLDAPDataSource.setNote("searching data");
                    }

                    dataSourceApp.runReport();
                }
                catch (Exception e)
                {
                    // Errors are shown to the user and recorded on the query with setException;
                    // the monitor and the dialog are still closed afterwards.
                    new CBErrorWin(owningBrowser, "Error Running Report:\n"+e.getMessage(), e);
                    setException(e);
                }



                // The monitor is read back from JRLDAPDataSource, so whichever monitor is
                // registered there is closed, on failure as well as on success.
                if (JRLDAPDataSource.getProgressMonitor() != null)
                {
                    JRLDAPDataSource.getProgressMonitor().close();
                }

                closeDown(); // b/c modal.
            }
        });
    }

    /**
     * Setup the UI .
     */
    public void setupBaseOptionsDialog()
    {
        setSize(480, 370);
        CBPanel display = getDisplayPanel();

        // set up directory choosers - first the report directory
        String sourceDir = JXConfig.getProperty("report.sourceDir");
        // With no cached source directory, the report chooser starts at jasper/reports under the
        // working directory.
        if (sourceDir == null)
        {
            sourceDir = (new File("jasper/reports")).getAbsolutePath();
        }

        reportFileChooser.setLocalDirectory(sourceDir);
        // The output chooser starts at the directory cached by getDestinationDirectory, if there
        // is one.
        outputDirChooser.setLocalDirectory(JXConfig.getProperty("report.outputDir"));

        reportFileName.setName("reportFile");
        outputDirName.setName("outputDir");

        // set up names and tool tips for the report format check boxes
        outputPDF.setName("PDF");
        outputPDF.setToolTipText("Adobe PDF Format");
        outputHTML.setName("HTML");
        outputHTML.setToolTipText("HTML Web Page");
        outputXML.setName("XML");
        outputXML.setToolTipText("Generic XML");
        outputRTF.setName("RTF");
        outputRTF.setToolTipText("Generic RTF text document");
        outputPPTX.setName("PPTX");
        outputPPTX.setToolTipText("Microsoft Powerpoint");
        outputDOCX.setName("DOCX");
        outputDOCX.setToolTipText("Microsoft Word document");
        outputXLS.setName("XLS");
        outputXLS.setToolTipText("Microsoft Excel spreadsheet");

        CBPanel rootDNinset = new CBPanel();
        // reportDN is selected and joins the group first. When currentSelection, which was created
        // selected, is added, the group deselects it, so DN in Report is the default.
        reportDN.setSelected(true);
        rootDNinset.setBorder(new TitledBorder(CBIntText.get("Export from:")));
        rootDNinset.addln(reportDN);
        rootDNinset.addln(currentSelection);
        ButtonGroup dnGroup = new ButtonGroup();
        dnGroup.add(reportDN);
        dnGroup.add(currentSelection);

        display.add(rootDNinset, 1, 1);

        // The report chooser offers only .jrxml and .jasper files.
        reportFileChooser.addChoosableFileFilter(new CBFileFilter(new String[]{"jrxml", "jasper"}, CBIntText.get("Jasper Report Files")));

        CBPanel inputsInset = new CBPanel();

        inputsInset.setBorder(new TitledBorder(CBIntText.get("Jasper Report: ")));
        inputsInset.add(new JLabel(CBIntText.get("select: ")));
        inputsInset.makeHeavy();
        inputsInset.add(new JLabel("  "));
        inputsInset.addln(reportFileChooser);

        inputsInset.addGreedyWide(reportFileName, 3);
        display.makeWide();
        display.add(inputsInset, 1, 2);

        // Limited to directories, because getDestinationDirectory treats the text as the output
        // directory.
        outputDirChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

        CBPanel ouputInset = new CBPanel();
        ouputInset.setBorder(new TitledBorder(CBIntText.get("Output Directory: ")));
        ouputInset.add(new JLabel(CBIntText.get("select: ")));
        ouputInset.makeHeavy();
        ouputInset.add(new JLabel("  "));
        ouputInset.addln(outputDirChooser);
        ouputInset.addGreedyWide(outputDirName, 3);


        display.add(ouputInset, 1, 3);

        display.add(myTemplater, 1, 4, 2, 1);

        CBPanel outputsInset = new CBPanel();
        outputsInset.setBorder(new TitledBorder(CBIntText.get("Format:")));

        outputViewer.setSelected(true); // display by default if no other formats are selected..
        outputsInset.addln(outputViewer);
        outputsInset.addln(new JLabel("   "));
        outputsInset.addln(outputPDF);
        outputsInset.addln(outputHTML);
        outputsInset.addln(outputXML);
        outputsInset.addln(outputRTF);
        outputsInset.addln(outputPPTX);
        outputsInset.addln(outputDOCX);
        outputsInset.addln(outputXLS);

        display.makeLight();
        display.add(outputsInset, 2, 1, 1, 3);

        display.newLine();

        CBUtility.center(this, owningBrowser);

        // The first dialog loads the default template. Later dialogs only set the templater's
        // current name to the one saved at the last OK.
        if (firstTime)
        {
            myTemplater.loadDefault();
            firstTime = false;
        }
        else
        {
            myTemplater.setCurrentTemplateName(currentTemplateName);
        }
    }

    public void loadTemplate(String templateName)
    {
        // Fills the dialog fields from the named template without showing the dialog;
        // JXWBatchReport then reads them through getReportFile, getDestinationDirectory and
        // getOutputFormats.
        myTemplater.loadTemplateName(templateName);
    }

    private void closeDown()
    {
        // Hides the dialog, then disposes it to release its window resources.
        setVisible(false);
        dispose();
    }

    private void flipCancelToFinish()
    {
        // Relabels the Cancel button inherited from CBDialog as Finished.
        Cancel.setText(CBIntText.get("Finished"));
    }
}

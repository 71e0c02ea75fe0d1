package com.dorverix.jxworkbench;

import com.ca.commons.cbutil.CBButton;
import com.ca.commons.cbutil.CBDialog;
import com.ca.commons.cbutil.CBIntText;
import com.ca.commons.cbutil.CBJComboBox;
import com.ca.commons.cbutil.CBPanel;
import com.ca.commons.cbutil.CBUtility;
import com.ca.commons.jndi.SchemaOps;
import com.ca.commons.naming.DN;
import com.ca.commons.naming.DXAttribute;
import com.ca.commons.naming.DXAttributes;
import com.ca.commons.naming.DXEntry;
import com.ca.commons.naming.DXNamingEnumeration;
import com.ca.directory.jxplorer.JXplorerBrowser;
import com.ca.directory.jxplorer.broker.DataBroker;
import com.ca.directory.jxplorer.broker.DataQuery;
import com.ca.directory.jxplorer.broker.JNDIDataBroker;
import com.ca.directory.jxplorer.search.SearchModel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.SearchResult;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ProgressMonitor;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;

public class JXWReplaceGUI extends CBDialog
{
  // GUI
  public JTextField findValue,replaceValue;
  /**
   * This is set only when there is no schema or reading it throws. doSearch uses whichever of the
   * two fields is non-null.
   */
  public JTextField searchAttributeTextField = null;  // use this if we can't connect to a server to get schema
  public JRadioButton fullTree,subTree,plainText,regExp,prompt,replaceAll;
  public CBJComboBox filterList;
  public CBJComboBox searchAttributeCombo = null;  // use this unless we can't connect to a server

  public CBButton dryRun;

  // present values of things we remember as defaults for every search....
  private static String defaultFindValue="", defaultReplaceValue="";
  /**
   * Null means no attribute is preselected. These statics are shared by every dialog in the JVM
   * and keep their values between openings.
   */
  private static String defaultSearchAttribute = null;
  private static boolean defaultFullTree = false;
  private static boolean defaultPlainText = true;
  private static boolean defaultPrompt = true;

  final String ALL_ENTRIES = "<"+CBIntText.get("all entries")+">";

  protected SearchModel searchModel;

  protected JXplorerBrowser owningBrowser;
  private boolean findMode;  // true = find, false = replace
  private ArrayList<String> knownAttributes = new ArrayList<String>();

  /** This little log thing lets us write to the log if we have to */
  private static Logger log = Logger.getLogger( JXWReplaceGUI.class.getName() );

  // strings to wrap around <$....> attribute values (the escaped form is used in the regexp)
  private static String ATT_START = "<$";
  /**
   * '$' is an end-of-input anchor in a regular expression, so the pattern needs the escaped form.
   */
  private static String ATT_START_ESCAPED = "<\\$";
  private static String ATT_END = ">";
  /**
   * The reluctant group stops at the first '>', so "<$a> <$b>" yields the two names "a" and "b"
   * rather than one long match.
   */
  static Pattern attEscapePattern = Pattern.compile(ATT_START_ESCAPED+"(.*?)"+ATT_END);

  public JXWReplaceGUI(JXplorerBrowser owner,boolean findOnly)
  {
    super(owner, CBIntText.get("Text Replace"), "workbench.replace");
    findMode = findOnly;
    owningBrowser = owner;


    if (findMode)
      setSize(420,250);
    else
      setSize(420,270);


    CBPanel display = getDisplayPanel();

    display.add(new JLabel("   "+ CBIntText.get("Attribute:")));

    try {
      // get known attribute names, this is the proper way of finding out what a server knows since
      // the schema is not _necessarily_ the same thing...
      SchemaOps schema = owner.getSearchBroker().getSchemaOps();
      if (schema == null)
        throw new NamingException("no schema"); // nothing to choose from: the attribute is typed in
      knownAttributes = schema.getKnownAttributeNames();
      searchAttributeCombo = new CBJComboBox(knownAttributes.toArray());
      display.addGreedyWide(searchAttributeCombo,2);
      if (defaultSearchAttribute != null)
        searchAttributeCombo.setSelectedItem(defaultSearchAttribute);
    }
    catch (NamingException e) {
      // no connection?  just make up a search attribute and be done wif it....
      display.addGreedyWide(searchAttributeTextField = new JTextField(" ",30),2);
    }

    display.addLine(new JLabel("  ")); // a blank line for flavour

    display.add(new JLabel("   "+ CBIntText.get("Text to Find")+":"));
    display.addWide(findValue = new JTextField(defaultFindValue,30),2);
    display.addLine(new JLabel("  ")); // a blank line for flavour

    if (findMode) {
      // This exists so that doSearch can call replaceValue.getText() in either mode.
      replaceValue = new JTextField(); // put something in here to keep the code simple.... it's never used.
    }
    else {
      display.add(new JLabel("   "+ CBIntText.get("Replace With")+":"));
      display.addWide(replaceValue = new JTextField(defaultReplaceValue,30),2);
      display.addLine(new JLabel("  ")); // a blank line for flavour
    }

    searchModel = new SearchModel();

    ArrayList<String> filterNames = searchModel.getFilterNames(2);
    Collections.sort(filterNames);
    // The item is inserted after sorting so that it always stays first in the list.
    filterNames.add(0, ALL_ENTRIES);
    filterList = new CBJComboBox(filterNames.toArray());

    display.add(new JLabel("   "+ CBIntText.get("Search Filter")+":"));
    display.addWide(filterList,2);

    display.addLine(new JLabel("  ")); // a blank line for flavour

    if (!findMode)
    {
      // Add dry-run option
      CBPanel dryRunInset = new CBPanel();
      dryRunInset.setBorder(new TitledBorder(CBIntText.get("Method")));
      dryRunInset.addln(prompt = new JRadioButton(CBIntText.get("Prompt"),defaultPrompt));
      dryRunInset.addln(replaceAll = new JRadioButton(CBIntText.get("Replace All"),!defaultPrompt));

      ButtonGroup methodGroup = new ButtonGroup();
      methodGroup.add(prompt);
      methodGroup.add(replaceAll);
      display.add(dryRunInset);
    }
    else
      display.add(new JLabel(" ")); // just add a blank line for flavour

    // add radio buttons for sub-tree only or full tree
    CBPanel scopeInset = new CBPanel();
    scopeInset.setBorder(new TitledBorder(CBIntText.get("Scope")));
    scopeInset.addln(fullTree = new JRadioButton(CBIntText.get("Full Tree"),defaultFullTree));
    scopeInset.addln(subTree = new JRadioButton(CBIntText.get("Sub Tree"),!defaultFullTree));

    ButtonGroup scopeGroup = new ButtonGroup();
    scopeGroup.add(fullTree);
    scopeGroup.add(subTree);
    display.add(scopeInset);

    CBPanel regexpInset = new CBPanel();
    regexpInset.setBorder(new TitledBorder(CBIntText.get("Matching")));
    regexpInset.addln(plainText = new JRadioButton(CBIntText.get("Plain Text"), defaultPlainText));
    regexpInset.add(regExp = new JRadioButton(CBIntText.get("Use RegExp"), !defaultPlainText));

    ButtonGroup regExpGroup = new ButtonGroup();
    regExpGroup.add(plainText);
    regExpGroup.add(regExp);
    display.add(regexpInset);

    if (findMode)
      OK.setText(CBIntText.get("Find"));
    else {
      // Index 0 places the Test button ahead of the existing buttons.
      buttonPanel.add(dryRun = new CBButton(CBIntText.get("Test"), CBIntText.get("Test search and replace without modifying the directory.")),0);
      OK.setText(CBIntText.get("Replace"));

      dryRun.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
        doDryRun();
      }});
    }
    CBUtility.center(this, owner);  // so the dialog shows up quasi-normal....
  }

  public void doOK()
  {
    doSearch(false);
  }

  public void doDryRun()
  {
    doSearch(true);
  }

  /** this is used by doOK and doDryRun
   *
   * @param doDryRun if true, no actual replacements are done
   */
  protected void doSearch(boolean doDryRun)
  {
    // first calculate what we're searching through...
    // ( we do not actually need a separate text replacement attribute for a "find",
    // but to keep the logic simple, we re-direct the find value to find and replace...)
    String attribute = searchAttributeCombo==null ? searchAttributeTextField.getText() : searchAttributeCombo.getSelectedItem().toString();
    attribute = attribute.trim();

    String findText = findValue.getText().trim();
    String replaceText = replaceValue.getText().trim();

    // next find any attributes of interest from the search/replace text
    ArrayList<String> attributesOfInterest = getAllAttributesInvolvedInSearch(findText, replaceText, attribute);
    if (attributesOfInterest == null)
      return;

    String selectedSearch = filterList.getSelectedItem().toString();
    // constructSearchFilter will oxidise the result of the remaining controls into an LDAP search string.
    String searchFilter = constructSearchFilter(selectedSearch, attribute, findText);

    // work out the search scope...
    boolean fullTreeScope = fullTree.isSelected();
    // Full tree searches from the root DN. Otherwise the search starts at the entry currently
    // selected in the tree.
    DN searchBaseDN = fullTreeScope ? owningBrowser.getTree().getRootDN() : owningBrowser.getTree().getCurrentDN();

    // see if we're looking for regular expressions...
    boolean evalRegExp = regExp.isSelected();

    // save values used for this search as defaults for the next search
    defaultSearchAttribute = attribute;
    defaultFindValue = findText;
    defaultReplaceValue = replaceText;
    defaultFullTree = fullTreeScope;
    defaultPlainText = !evalRegExp;

    JNDIDataBroker broker = owningBrowser.getSearchBroker();
    if (findMode)
      broker.extendedRequest(new FindQuery(this, owningBrowser, searchBaseDN, searchFilter, evalRegExp, doDryRun, false, attribute, attributesOfInterest, findValue.getText(), null));
    else {
      // The Prompt button only exists in replace mode, so it is read only here.
      boolean promptUser = prompt.isSelected();
      defaultPrompt = promptUser;
      // The query is given the field text exactly as typed, including surrounding spaces. The
      // trimmed copies are only used for the filter, the tag scan and the saved defaults.
      broker.extendedRequest(new FindQuery(this, owningBrowser, searchBaseDN, searchFilter, evalRegExp, doDryRun, promptUser, attribute, attributesOfInterest, findValue.getText(), replaceValue.getText()));
    }
  }

  /** scans find and replace strings for <$attr> type strings, for possible substitution later on.
   *
   * @param findText the text to find
   * @param replaceText the replacement text
   * @param attribute the main attribute to be searched through (in any event)
   * @return an array list of attributes, or null if errors found during parsing
   */
  private ArrayList<String> getAllAttributesInvolvedInSearch(String findText, String replaceText, String attribute) {

    // always put in the main attribute being searched through, no upper/lower case tricks or trailers allowed...
    ArrayList<String> involvedAtts = new ArrayList<String>();
    involvedAtts.add(attribute);
   
    // it seems a little premature to go charging into the code below just because we possibly might find
    // ourselves with an odd <$...> in the text, so... check that there is one first!
    if (findText.indexOf(ATT_START) <0 && replaceText.indexOf(ATT_START) <0)
      return involvedAtts;

    ArrayList<String> unknownAtts = new ArrayList<String>();
    // Both texts are scanned together in one pass. A name used more than once is added more than
    // once.
    Matcher m = attEscapePattern.matcher(findText + replaceText);
    while (m.find()) {
      String candidate = m.group(1);
      // This is an exact, case-sensitive match against the server's attribute names.
      if (knownAttributes.contains(candidate))
        involvedAtts.add(candidate);
      else
        unknownAtts.add(candidate);
    }

    if (unknownAtts.size() > 0) {
      StringBuffer msg = new StringBuffer(CBIntText.get("Some <$...> attributes were unknown: \n"));
      for (String att : unknownAtts)
        msg.append(" * ").append(att).append("\n");
      msg.append(CBIntText.get("Check spelling and case."));
      JOptionPane.showMessageDialog(this, msg.toString(),
                                    CBIntText.get("Parsing Error"), JOptionPane.ERROR_MESSAGE);
      // Returning null tells doSearch to stop without searching. The error dialog has already been
      // shown.
      return null;
    }
    else {
      return involvedAtts;
    }
  }

  private String constructSearchFilter(String selectedSearch, String attribute, String findVal)
  {
    String filter;

    // This is compared by value against the list's first item, so the label must be built in the
    // same way both times.
    if (ALL_ENTRIES.equals(selectedSearch) || selectedSearch == null)
    {
      // This is a presence filter, for example "(cn=*)", which matches every entry that has any
      // value for the attribute.
      filter = "("+attribute+"=*)";  // special LDAP search for any objects with this attribute.
    }
    else
    {
      filter = searchModel.getFilter(selectedSearch);

      // add in the attribute to make sure we only filter on entries with the attribute, not any arbitrary thing as well
      if (findVal != null && findVal.length() != 0)
      {
        // NOTE: if the find filter is empty, all we're doing is substituting  the attribute value in 'find', which
        // has nothing to do with searching any longer, though we use the same infrastructure for a slightly
        // different purpose, which rather messes up our picture.... let's ignore that for the moment
        // and hope that the underlying code can do a 'no-op'
        filter = "(&("+attribute+"=*)"+filter+")";
      }
    }

    return filter;
  }


  /**
   * This query does an attribute search/text replace and stores the results which can be retrieved later.
   *
   */
  static class FindQuery extends DataQuery
  {
    DN searchBaseDN;
    String searchBase;
    String searchFilter;
    boolean evalRegExp;
    boolean dryRun;
    boolean promptUser;
    boolean replace;
    String mainAttribute;
    ArrayList<String> attributesOfInterest;
    String findText;
    String replaceText = null;
    JXWReplaceGUI parent;

    final JXplorerBrowser browser;
    private ArrayList<FindResult> resultSet;

    public FindQuery(JXWReplaceGUI parent, JXplorerBrowser browser, DN searchBaseDN,
                     String searchFilter, boolean evalRegExp, boolean dryRun,
                     boolean promptUser, String mainAttribute, ArrayList<String> attributes,
                     String findText, String replaceText)
    {
      super(256);
      this.searchBaseDN = searchBaseDN;
      searchBase = searchBaseDN.toString();
      this.searchFilter = searchFilter;
      this.evalRegExp = evalRegExp;
      this.dryRun = dryRun;
      this.attributesOfInterest = attributes;
      this.mainAttribute = mainAttribute;

      this.findText = findText;
      this.parent = parent;
      this.promptUser = promptUser;

      this.browser = browser;
      resultSet = new ArrayList<FindResult>(10);

      this.replaceText = replaceText;
      // A non-null replace text is the only thing that turns replacing on.
      this.replace = replaceText != null;

      log.fine("Search/Replace Query:  searchBase: " + searchBaseDN +
               " filter: "+ searchFilter +
               " regexp? "+ evalRegExp +
               " find text: "+ findText);
    }

    /**
     * This leaves every field null, so only methods that use none of the fields work on this
     * instance.
     */
    public FindQuery() { browser = null; } // dummy constructor allows us to use methods from this code bundle outside the query....

    /** turns it out you're not supposed to throw exceptions from the "doExtendedRequest()" method!
     * because the background thread will kill them.  So: we have an internal exception handler....
     * @param broker a broker or databroker interface implementation that provides us some network access
     */
    public void doExtendedRequest(DataBroker broker)
    {
      ProgressMonitor progressMonitor = new ProgressMonitor(parent,
                                                            CBIntText.get("Finding Matches"),
                                                            "", 0, 100);

      try {
        // first do a search for any/all attribute values....
        progressMonitor.setProgress(5);
        progressMonitor.setMillisToPopup(1000);
        // Only the attributes of interest are requested, so the entry values used in tag
        // substitution come from this result set.
        DXNamingEnumeration findResults = broker.unthreadedSearch(searchBaseDN, searchFilter, searchLevel, attributesOfInterest.toArray(new String[0]));
        progressMonitor.setProgress(25);
        ArrayList<SearchResult> findList = findResults.getArrayList();
        progressMonitor.setNote(CBIntText.get("Processing {0} results", new String[]{String.valueOf(findList.size())}));

        processResults(findList, progressMonitor, broker);

      } catch (NamingException | PatternSyntaxException e) {
        // The exception (also that of a find text that is no valid regular expression) is stored,
        // not thrown, and the result table is still shown below. After a cancel, the table lists
        // every match found up to that point. Any entries already modified stay modified.
        setException(e);
      }
      progressMonitor.close();

      showResultSet();
    }

    public void processResults(ArrayList<SearchResult> findList, ProgressMonitor progressMonitor, DataBroker broker) throws NamingException {

      // are find or replace strings requiring us to parse for other attribute names??
      boolean substituteFind = findText.indexOf(ATT_START) > -1;
      // replace is checked first because in find mode replaceText is null.
      boolean substituteReplace = replace && replaceText.indexOf(ATT_START) > -1;

      Pattern matchingFindPattern = null;
      if (evalRegExp) {
        matchingFindPattern = Pattern.compile(findText);
      }

      // One attribute object is reused for every entry. It collects the current entry's values,
      // each matching one as its new value, and it is cleared after each entry.
      DXAttribute newAtt = new DXAttribute(mainAttribute);

      // have a look through all the possible entries (prior to doing the replace)
      ArrayList<FindResult> pendingChanges = new ArrayList<FindResult>();
      for (int entryNo = 0; entryNo < findList.size(); entryNo++) {
        SearchResult foundObject = findList.get(entryNo);

        // get the full DN of the found entry
        DN foundObjectDN = getDN(foundObject.getName());

        // An entry returned by a filter that does not name the attribute may lack it, and such
        // entries are passed over.
        DXAttributes allAtts = new DXAttributes(foundObject.getAttributes());
        Attribute searchAtt = allAtts.get(mainAttribute);

        if (searchAtt != null) {
          int resultsBefore = resultSet.size();
          for (int attCount = 0; attCount < searchAtt.size(); attCount++) {

            if (searchAtt.get(attCount) != null) {
              String textToProcess = searchAtt.get(attCount).toString();

              // substitute any <$...> attribute values into the find and replace terms
              String findTerm = substituteFind ? insertAttributeValues(findText, allAtts, foundObjectDN, false) : findText;


              FindResult newResult = null;
              // This stays null in find mode. Both processing methods use it only when doReplace
              // is true.
              String replaceTerm = null;
              if (replace)
                replaceTerm = substituteReplace ? insertAttributeValues(replaceText, allAtts, foundObjectDN, evalRegExp) : replaceText;
              if (evalRegExp) {
                // When the find text holds <$...> tags, the pattern depends on each entry's
                // values, so it is compiled again for every value. Otherwise the single pattern
                // compiled above is used.
                if (substituteFind)
                  matchingFindPattern = Pattern.compile(findTerm);
                // do regexp search/replace
                newResult = processSearchReplaceText(textToProcess, matchingFindPattern, replaceTerm, foundObjectDN, replace);
              }
              else
                // do plain text search replace
                newResult = processSearchReplaceText(textToProcess, findTerm, replaceTerm, foundObjectDN, replace);
              if (newResult != null) {
                resultSet.add(newResult);
                if (replace && !dryRun)
                  newAtt.add(newResult.getReplacementText());
              }
              else if (replace && !dryRun)
                newAtt.add(searchAtt.get(attCount));
            }
          }
          // update the directory
          if (replace && !dryRun && resultSet.size() > resultsBefore) {
            updateDirectory(broker, newAtt, pendingChanges, foundObject, searchAtt);
          }
          newAtt.clear();
        }

        // The search itself covers 5 to 25, and the entries fill 25 to 100. Multiplying before
        // dividing keeps the integer result useful: entry 2 of 4 gives 25 + 150/4 = 62.
        progressMonitor.setProgress(25 + (entryNo * 75 / findList.size()));
        if (progressMonitor.isCanceled())
          throw new NamingException(CBIntText.get("user cancelled search"));
      }
    }

    // regexp search & replace
    // todo:  more error checking might be a good idea, eh?
    FindResult processSearchReplaceText(String textToProcess, Pattern matchingFindPattern, String replaceTerm, DN foundObjectDN, boolean doReplace)
    {
      FindResult newResult = null;
      Matcher matcher = matchingFindPattern.matcher(textToProcess);
      // A null return means no match, and the value is then left out of the results.
      if (matcher.find()) {
        newResult = new FindResult(foundObjectDN, textToProcess);

        // The first match is recorded here because find() has already consumed it.
        newResult.addFindRegion(matcher.start(), matcher.end());
        while (matcher.find()) {
          newResult.addFindRegion(matcher.start(), matcher.end());
        }

        if (doReplace) {
          // REPLACEMENT TEXT
          // this lets you replace $1 etc. with the right values for grouping.
          matcher.reset();
          StringBuffer replaceBuffer = new StringBuffer();
          int lastFindEnd = 0;
          int lastBufferLength = 0;

          while (matcher.find()) {
            // The replace term is read with Matcher replacement syntax, so "$1" inserts group 1. A
            // literal '$' or '\' must be escaped (inserted <$...> values already are).
            matcher.appendReplacement(replaceBuffer, replaceTerm);

            // appendReplacement adds the unmodified text since the last match followed by the replacement text;
            // subtracting the unmodified span gives the position of the replacement text in the buffer.
            int currentUnmodifiedSpan = matcher.start() - lastFindEnd;
            lastFindEnd = matcher.end();
            int bufferLength = replaceBuffer.length();
            int replacementTextLength = (bufferLength - lastBufferLength) - currentUnmodifiedSpan;

            lastBufferLength = bufferLength;
            int highlightStart = bufferLength - replacementTextLength;
            newResult.addReplaceRegion(highlightStart, bufferLength);
          }

          // final unmodified text after the last match:
          matcher.appendTail(replaceBuffer);

          newResult.setReplacementText(replaceBuffer.toString());
        }
      }
      return newResult;
    }



    // plain text search & replace
    FindResult processSearchReplaceText(String textToProcess, String findTerm, String replaceTerm, DN foundObjectDN, boolean doReplace) {
      int start = 0, end = 0;
      FindResult newResult = null;

      // an empty find term would match endlessly at the same position
      if (findTerm.length() == 0)
        return null;

      if (textToProcess.contains(findTerm)) {
        newResult = new FindResult(foundObjectDN, textToProcess);
        // Starting the next search at the end of the previous match keeps matches from
        // overlapping: "aaa" searched for "aa" gives only the region (0,2).
        while ((start = textToProcess.indexOf(findTerm, start)) > -1) {
          end = start + findTerm.length();
          newResult.addFindRegion(start, end);
          start = end;
        }

        if (doReplace) {
          // replace text...
          start = 0;
          end = 0;
          int originalTextLength = findTerm.length();
          int replaceStringLength = replaceTerm.length();
          StringBuffer replacementTextBuffer = new StringBuffer(textToProcess);
          // highlight position which shifts as we go...
          while ((start = replacementTextBuffer.indexOf(findTerm, start)) > -1) {
            replacementTextBuffer.delete(start, start + originalTextLength);
            replacementTextBuffer.insert(start, replaceTerm);
            end = start + replaceStringLength;
            newResult.addReplaceRegion(start, end);
            start = end;
          }
          newResult.setReplacementText(replacementTextBuffer.toString());
        }
      }

      return newResult;
    }

    /**
     * insertAttributeValues checks for all <$...> value tags and replaces them with the first value
     * of the named attribute from the supplied attributes.  Tags take the form <$xxxx>, where xxxx is the name
     * of an attribute.
     *
     * @param text the text to be scanned for tags
     * @param atts the set of attributes to substitute values from.
     * @param asReplacement the values are quoted for Matcher replacement syntax
     * @return the original text string, but with attribute tags replaced with actual values.  If the attribute
     * has no value, the tag is replaced with an empty string.
     */
    private String insertAttributeValues(String text, DXAttributes atts,DN dn, boolean asReplacement) {

      Matcher m = attEscapePattern.matcher(text);
      StringBuffer buffy = new StringBuffer();

      // find each attribute tag in the text.
      while (m.find()) {
        String id = m.group(1);
        String value = "";
        try {
          if (atts.get(id) != null) {
            // Only the first value of a multi-valued attribute is used. A missing attribute or a
            // null value gives an empty string.
            Object o = atts.get(id).get();
            // if no value is found, the tag is replaced with an empty string
            if (o != null)
              value = o.toString();
          }
        }
        catch (NamingException e) {
          log.fine("error getting replacement value for <$" + id + "> term: " + e.getMessage());
        }

        // value might be empty, but at least it is not null!
        if (asReplacement) value = Matcher.quoteReplacement(value);
        m.appendReplacement(buffy, Matcher.quoteReplacement(value));
      }
      m.appendTail(buffy);
      return buffy.toString();
    }

    private void updateDirectory(DataBroker broker, DXAttribute newAtt, ArrayList<FindResult> pendingChanges, SearchResult foundObject, Attribute att) throws NamingException {
      // alter the entry
      DN entryDN = getDN(foundObject.getName());
      // The old entry holds the full original attribute, and the new entry holds all its values
      // after the replacement.
      DXEntry oldEntry = new DXEntry( att , entryDN );
      DXEntry newEntry = new DXEntry( newAtt , entryDN );
      // When prompting is off, every entry with a change is written without asking.
      if (!promptUser || prompt(entryDN, att, newAtt)) {
        log.fine("modifying entry: "+entryDN.toString()+" writing value: "+ newAtt.toDebugString());
        broker.unthreadedModify( oldEntry, newEntry );
      }
    }


    /**
      * prompt is called (optionally) during replaceAll code in searchQuery.  If true is returned, the change
      * happens as specified. If false is returned, the change is skipped.  If an exception is thrown, the
      * change is skipped and the search is aborted.
     * @param entryDN the DN of the entry about to be changed.
     * @param oldAtt the old attribute value.
     * @param newAtt the new attribute value.
     *
     * @return true for changed, false for skipped.
     * @throws NamingException if the user wishes to cancel
     */
    protected boolean prompt(DN entryDN, Attribute oldAtt, Attribute newAtt) throws NamingException {
      String message = CBIntText.get("Confirm change of ")+entryDN.toString()+"\n from: "+ DXAttribute.toFormattedString(oldAtt)+"\n   to: "+ DXAttribute.toFormattedString(newAtt);
      int result = JOptionPane.showConfirmDialog(parent,
                                                 message,
                                                 CBIntText.get("Confirm Change"),
                                                 JOptionPane.YES_NO_CANCEL_OPTION);

      // Cancel aborts the whole run through the exception caught in doExtendedRequest. No skips
      // only this entry.
      if (result == JOptionPane.CANCEL_OPTION)
        throw new NamingException(CBIntText.get("user cancelled search"));

      // OK_OPTION has the same value as YES_OPTION, so only Yes confirms. Closing the dialog
      // returns CLOSED_OPTION, which also skips the entry.
      return (result == JOptionPane.OK_OPTION);
    }

    /** takes the resultSet ArrayList and returns a table showing all the various matches and highlights
     *
     */
    void showResultSet() {
      if (resultSet.size() == 0)
        JOptionPane.showMessageDialog(null, CBIntText.get("No matching results were found"), CBIntText.get("No Results"), JOptionPane.WARNING_MESSAGE);
      else {
        SearchTableModel dataModel = new SearchTableModel(resultSet, replaceText != null);
        final JTable table = new JTable(dataModel);
        TableCellRenderer fancyRenderer = new FancyTableCellRenderer();
        // Every column reports FindResult as its class and every cell holds the whole result, so
        // this one renderer handles all cells and chooses what to draw by column.
        table.setDefaultRenderer(FindResult.class, fancyRenderer);

        // give the lines of text a decent margin....
        table.getColumnModel().setColumnMargin(10);

        JScrollPane scrollpane = new JScrollPane(table);

        // display the table....
        final CBDialog resultDialog = new CBDialog(browser, CBIntText.get("Results"), null);
        resultDialog.setSize(800, 600);
        resultDialog.makeHeavy();

        resultDialog.add(scrollpane);
        CBUtility.center(resultDialog, browser);  // so the dialog shows up quasi-normal....

        table.addMouseMotionListener(new MouseAdapter() {
          @Override
          public void mouseMoved(MouseEvent e)
          {
            if (table.columnAtPoint(new Point(e.getX(),e.getY())) == 0)
                CBUtility.setHandCursor(table);
            else
                CBUtility.setNormalCursor(table);
          }
        });

        table.addMouseListener(new MouseAdapter() {
          @Override
          public void mouseClicked(MouseEvent e)
          {
            if (table.columnAtPoint(new Point(e.getX(),e.getY())) == 0) {
              int row = table.rowAtPoint(new Point(e.getX(), e.getY()));
              // The row index is used directly against resultSet, which holds because the table
              // has no sorter and the model reads the same list.
              FindResult result = resultSet.get(row);
              DN targetDN = result.name;
              // open the entry...
              browser.getTree().readAndExpandDN(targetDN);
              resultDialog.doCancel();
              parent.doCancel();
              // Clicking a DN opens the entry in the tree, closes both dialogs and switches to the
              // explore tab.
              browser.getTreeTabPane().setSelectedComponent(browser.getExplorePanel());
            }
          }

          @Override
          public void mouseEntered(MouseEvent e) {
            if (table.columnAtPoint(new Point(e.getX(),e.getY())) == 0)
              CBUtility.setHandCursor(table);
          }

          @Override
          public void mouseExited(MouseEvent e) {
            if (table.columnAtPoint(new Point(e.getX(),e.getY())) != 0)
              CBUtility.setNormalCursor(table);
          }
        } );

        resultDialog.setVisible(true);
      }

    }

    // this is a horrible bodge to get dns without causing exceptions all through this code.  All
    // we're doing is making sure that the DN returned is correctly 'rooted', by appending the
    // search base to names that are relative to it.
    public DN getDN(String name)
    {
      // A name that already ends with the search base is taken as a full DN, and an empty name is the
      // base itself. Otherwise the base is appended, so "cn=a" under base "o=b" becomes "cn=a,o=b".
      if ( name.endsWith(searchBase))
        return new DN(name);
      else if (name.length() == 0)
        return new DN(searchBase);
      else
        return new DN(name  + ","+searchBase);
    }
  }

  /** a couple of integer arrays that are used to store the start and end points of regions of interest
   * within the attribute text they are parsed from.  These positions can be used to paint attention
   * to the relevant bits in an editor window.
   */
  static class FindResult
  {
    public DN name;
    
    private String originalText;
    private String replacementText;

    int[] findStart, findEnd;
    int[] replaceStart, replaceEnd;

    public FindResult(DN entryDN, String entryOriginalText)
    {
      name = entryDN;
      originalText = entryOriginalText;
    }

    public FindResult(DN entryDN, String entryOriginalText, String entryReplacementText)
    {
      name = entryDN;
      originalText = entryOriginalText;
      replacementText = entryReplacementText;
    }

    public void setReplacementText(String replacement) { replacementText = replacement; }
    public String getReplacementText() {  return replacementText; }

    /** see also numberOfFindRegions() */
    public void addFindRegion(int startPos, int endPos)
    {
      if (findStart == null)
      {
        findStart = new int[]{startPos};
        findEnd = new int[]{endPos};
      }
      else
      {
        // grow both arrays by one and append the new region
        int[] startList = new int[findStart.length+1];
        int[] endList = new int[findStart.length+1];
        for (int i = 0; i < findStart.length; i++)
        {
          startList[i] = findStart[i];
          endList[i] = findEnd[i];
        }
        startList[findStart.length] = startPos;
        endList[findStart.length] = endPos;
        findStart = startList;
        findEnd = endList;
      }
    }

    public int numberOfFindRegions() { return  (findStart == null) ? 0 : findStart.length; }

    /**
     * An out-of-range index returns 0. With no regions recorded the array is null, so callers must
     * only ask once a region exists.
     */
    public int getFindRegionStart(int index)
    {
      if (index >= 0 && index < findStart.length)
        return findStart[index];
      else
        return 0;
    }

    public int getFindRegionEnd(int index)
    {
      if (index >= 0 && index < findEnd.length)
        return findEnd[index];
      else
        return 0;
    }

    /** add a region that has been modified to the 'replacement' string, for later highlighting */
    public void addReplaceRegion(int startPos, int endPos)
    {
      if (replaceStart == null)
      {
        replaceStart = new int[]{startPos};
        replaceEnd = new int[]{endPos};
      }
      else
      {
        int[] startList = new int[replaceStart.length+1];
        int[] endList = new int[replaceStart.length+1];
        for (int i = 0; i < replaceStart.length; i++)
        {
          startList[i] = replaceStart[i];
          endList[i] = replaceEnd[i];
        }
        startList[replaceStart.length] = startPos;
        endList[replaceStart.length] = endPos;
        replaceStart = startList;
        replaceEnd = endList;
      }
    }

    public int numberOfReplaceRegions() { return  (replaceStart == null) ? 0 : replaceStart.length; }

    public int getReplaceRegionStart(int index)
    {
      if (index >= 0 && index < replaceStart.length)
        return replaceStart[index];
      else
        return 0;
    }

    public int getReplaceRegionEnd(int index)
    {
      if (index >= 0 && index < replaceEnd.length)
        return replaceEnd[index];
      else
        return 0;
    }

    /** this is used for debugging - it walks you through the process of replacing match1 with replacement1
     * etc. and showing you what happens as the substituion progresses.
     */
    public void debugPrint() {
      int lastEnd = 0;
      for (int i = 0; i < numberOfFindRegions(); i++) {
        System.out.println("(" + lastEnd + ", " + replaceStart[i] + ")- " + replacementText.substring(lastEnd, replaceStart[i]));
        System.out.println("(" + replaceStart[i] + ", " + replaceEnd[i] + ")+ " + replacementText.substring(replaceStart[i], replaceEnd[i]));
        lastEnd = replaceEnd[i];
      }
      for (int i = 0; i < numberOfFindRegions(); i++) {
        System.out.print(replacementText.substring(i == 0 ? 0 : replaceEnd[i - 1], replaceStart[i]));
        System.out.print("/" + replacementText.substring(replaceStart[i], replaceEnd[i]) + "/");
      }
      System.out.println(replacementText.substring(replaceEnd[numberOfFindRegions() - 1]));
    }

  }

  static class FancyTableCellRenderer extends JTextArea implements TableCellRenderer {

    Color highlightColour = new Color( 180, 212, 255 );  // what colour do we highlight found text with?

    public FancyTableCellRenderer() {
      super();
    }

    public void setValue(Object value) {
      setText(value.toString());
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        if (value instanceof FindResult) {
          FindResult result = (FindResult)value;
          switch (column) {
            case 0 :
              setForeground(Color.blue);
              setValue(result.name.toString());
              setToolTipText(result.name.toString());
              break;
            case 1:
              setForeground(Color.black);
              // if the match starts past 20 characters, trim it and do a substitute so that line ends meet up nicely
              // the user still has the edit box to see the full text if they need to, so truncating is probably not an issue.
              String text = result.originalText;
              int offset = 0;
              // For example, a first match at 30 gives offset 10. "..." replaces characters 10 to
              // 12 and the text resumes at 13, so every later position moves back by exactly 10
              // and the highlights still line up.
              if (result.getFindRegionStart(0) > 20) {
                offset = result.getFindRegionStart(0) - 20;
                text = "..." + text.substring(offset + 3);
              }
              setValue(text);

              try {
                for (int i = 0; i < result.numberOfFindRegions(); i++) {
                  getHighlighter().addHighlight(result.getFindRegionStart(i)-offset, result.getFindRegionEnd(i)-offset, new DefaultHighlighter.DefaultHighlightPainter(highlightColour));
                }
              } catch (BadLocationException e) {
                log.severe("oops " + e.getMessage()); // should never happen...
              }
              break;
            case 2:
              setForeground(Color.black);

              // if the match starts past 20 characters, trim it and do a substitute so that line ends meet up nicely
              // the user still has the edit box to see the full text if they need to, so truncating is probably not an issue.
              int replaceOffset = 0;
              String replaceText = result.replacementText;
              // The same truncation applies here, using the first replace region, which lies in
              // the new text's coordinates.
              if (result.getReplaceRegionStart(0) > 20) {
                replaceOffset = result.getReplaceRegionStart(0) - 20;
                replaceText = "..." + replaceText.substring(replaceOffset + 3);
              }

              // add the text to highlight to the text area
              setValue(replaceText);

              try {
                // This loop uses the number of find regions for the replace regions. Both paths
                // add exactly one replace region per match, so the two counts are the same.
                for (int i = 0; i < result.numberOfFindRegions(); i++) {
                  getHighlighter().addHighlight(result.getReplaceRegionStart(i)-replaceOffset, result.getReplaceRegionEnd(i)-replaceOffset, new DefaultHighlighter.DefaultHighlightPainter(highlightColour));
                }
              } catch (BadLocationException e) {
                log.severe("oops " + e.getMessage()); // should never happen...
              }

              break;
            default: // broken - should never happen
              setValue("<error>");
          }
        } else {
          // should never happen!!
          setValue("oops - unexpected class in result table: " + value.getClass().toString());
        }

        return this;
      }
  }


  static class SearchTableModel extends AbstractTableModel {

    private ArrayList<FindResult> results;
    private boolean replacing;

    public SearchTableModel(ArrayList<FindResult> resultSet, boolean showReplacementColumn)
    {
      results = resultSet;
      replacing = showReplacementColumn;
    }

    /**
     * The New Value column is shown only when a replace text was given, and that also applies in a
     * dry run.
     */
    public int getColumnCount() { return replacing ? 3 : 2; }

    public int getRowCount() { return results.size(); }

    public Object getValueAt(int row, int col) {

      return results.get(row);
    }

    @Override
    public String getColumnName(int col) {
      switch (col) {
        case 0: return CBIntText.get("Entry DN");
        case 1: return CBIntText.get("Old Value");
        case 2: return CBIntText.get("New Value");
      }
      return " - ";
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
      return FindResult.class;
    }
  }

}

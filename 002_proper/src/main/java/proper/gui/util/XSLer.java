/*
 * A Swing child window for trying out XSL transformations, with four tabs: XML, XSL, the
 * transformation output, and a Java tab that renders one of the other texts as a string-literal
 * assignment. Every button reports to actionPerformed through its action command, which dispatches
 * to loadFile, saveFile, generateOutput or generateJava. The four text areas share a single
 * document listener, and it sets per-area changed flags. After every flag update, setConfirm
 * recomputes the exit confirmation and the " *" tab-title markers. The widgets are built in
 * createFrame, so the other methods rely on it having run first.
 */
package proper.gui.util;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.StringReader;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;

import proper.gui.core.dialog.FileChooser;
import proper.gui.core.frame.ApplicationFrame;
import proper.gui.core.frame.ChildFrame;
import proper.gui.core.io.ImageLoader;
import proper.gui.core.io.SimpleFileFilter;
import proper.io.TextFile;
import proper.util.ProperVector;
import proper.util.Strings;
import proper.xml.XSL;

public class XSLer extends ChildFrame {

  /**
   * Action commands bind each button to its branch in actionPerformed, so a button's
   * setActionCommand value and its equals test there must stay identical.
   */
  private final static String ACTION_XML_LOAD = "xml_load";
  private final static String ACTION_XML_RELOAD = "xml_reload";
  private final static String ACTION_XML_SAVE = "xml_save";
  private final static String ACTION_XML_SAVEAS = "xml_save_as";
  private final static String ACTION_XSL_LOAD = "xsl_load";
  private final static String ACTION_XSL_RELOAD = "xsl_reload";
  private final static String ACTION_XSL_SAVE = "xsl_save";
  private final static String ACTION_XSL_SAVEAS = "xsl_save_as";
  private final static String ACTION_OUTPUT_GENERATE = "output_generate";
  private final static String ACTION_OUTPUT_SAVE = "output_save";
  private final static String ACTION_OUTPUT_SAVEAS = "output_save_as";
  private final static String ACTION_JAVA_GENERATE = "java_generate";

  /**
   * The tab titles without the " *" marker; setConfirm matches tabs by these prefixes and
   * setTabTitle restores them.
   */
  private final static String TAB_XML = "XML";
  private final static String TAB_XSL = "XSL";
  private final static String TAB_OUTPUT = "Output";
  private final static String TAB_JAVA = "Java";

  /**
   * Entries of the Java source combo box; generateJava compares the selected item against them to
   * pick the source area.
   */
  private final static String COMBOBOX_XML = "XML";
  private final static String COMBOBOX_XSL = "XSL";
  private final static String COMBOBOX_OUTPUT = "Output";

  private JTabbedPane tabbedPane;

  private JPanel panelXML;
  private JPanel panelXSL;
  private JPanel panelOutput;
  private JPanel panelJava;

  private JScrollPane paneXML;
  private JScrollPane paneXSL;
  private JScrollPane paneOutput;
  private JScrollPane paneJava;

  private JTextArea areaXML;
  private JTextArea areaXSL;
  private JTextArea areaOutput;
  private JTextArea areaJava;

  private JLabel labelXMLFilename;
  private JLabel labelXSLFilename;
  private JLabel labelOutputFilename;
  private JLabel labelJavaVariable;

  private JTextField textXMLFilename;
  private JTextField textXSLFilename;
  private JTextField textOutputFilename;
  private JTextField textJavaVariable;

  private JButton buttonXMLLoad;
  private JButton buttonXMLReload;
  private JButton buttonXMLSave;
  private JButton buttonXMLSaveAs;

  private JButton buttonXSLLoad;
  private JButton buttonXSLReload;
  private JButton buttonXSLSave;
  private JButton buttonXSLSaveAs;

  private JButton buttonOutputGenerate;
  private JButton buttonOutputSave;
  private JButton buttonOutputSaveAs;

  private JButton buttonJavaGenerate;

  private JComboBox comboJava;

  private FileChooser fileChooser;
  private SimpleFileFilter filter;

  /**
   * Set by the document listener whenever the matching area is edited or its text is replaced, and
   * cleared only after a load or save of that area; together they drive the exit confirmation and
   * the tab markers.
   */
  private boolean isXMLChanged;
  private boolean isXSLChanged;
  private boolean isOutputChanged;
  private boolean isJavaChanged;


  public XSLer (ApplicationFrame parent) {
    super(parent, "XSLer");
  }


  /**
   * Builds the four tab panels, each with a FlowLayout toolbar to the north and a scrolling text
   * area in the centre, then clears the changed flags and syncs the titles. All fields used by the
   * other methods are created here, so no action or listener callback may run before it.
   */
  protected void createFrame () {
    super.createFrame();

    // lay out the frame

    panelXML = new JPanel(new BorderLayout());
    panelXSL = new JPanel(new BorderLayout());
    panelOutput = new JPanel(new BorderLayout());
    panelJava = new JPanel(new BorderLayout());

    tabbedPane = new JTabbedPane();
    tabbedPane.addTab(TAB_XML,    ImageLoader.getImageIcon("xml.gif"), panelXML);
    tabbedPane.addTab(TAB_XSL,    ImageLoader.getImageIcon("xsl.gif"), panelXSL);
    tabbedPane.addTab(TAB_OUTPUT, ImageLoader.getImageIcon("list.gif"), panelOutput);
    tabbedPane.addTab(TAB_JAVA,   ImageLoader.getImageIcon("objects.gif"), panelJava);

    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(tabbedPane, BorderLayout.CENTER);
    
    // add text panels
    
    JPanel panel;
    
    labelXMLFilename = new JLabel("Filename");
    textXMLFilename = new JTextField("", 20);
    // The filename field is disabled, so it can only be filled by a file dialog, and Reload and
    // Save without a dialog need an earlier Load or Save As.
    textXMLFilename.setEnabled(false);
    
    buttonXMLLoad = new JButton("Load", ImageLoader.getImageIcon("open.gif"));
    buttonXMLLoad.setActionCommand(ACTION_XML_LOAD);
    buttonXMLLoad.addActionListener(this);
    
    buttonXMLReload = new JButton("Reload", ImageLoader.getImageIcon("undo.gif"));
    buttonXMLReload.setActionCommand(ACTION_XML_RELOAD);
    buttonXMLReload.addActionListener(this);
    
    buttonXMLSave = new JButton("Save", ImageLoader.getImageIcon("save.gif"));
    buttonXMLSave.setActionCommand(ACTION_XML_SAVE);
    buttonXMLSave.addActionListener(this);
    
    buttonXMLSaveAs = new JButton("Save As...");
    buttonXMLSaveAs.setActionCommand(ACTION_XML_SAVEAS);
    buttonXMLSaveAs.addActionListener(this);
    
    panel = new JPanel(new FlowLayout());
    panel.add(labelXMLFilename);
    panel.add(textXMLFilename);
    panel.add(buttonXMLLoad);
    panel.add(buttonXMLReload);
    panel.add(buttonXMLSave);
    panel.add(buttonXMLSaveAs);
    
    panelXML.add(panel, "North");
    
    areaXML = new JTextArea();
    areaXML.setFont(Font.decode(getCustomFont()));
    // Registering this frame on every area's document is what lets setChangedStatus tell the areas
    // apart by document identity.
    areaXML.getDocument().addDocumentListener(this);
    
    paneXML = new JScrollPane(areaXML);
    panelXML.add(paneXML, "Center");

    labelXSLFilename = new JLabel("Filename");
    textXSLFilename = new JTextField("", 20);
    textXSLFilename.setEnabled(false);
    
    buttonXSLLoad = new JButton("Load", ImageLoader.getImageIcon("open.gif"));
    buttonXSLLoad.setActionCommand(ACTION_XSL_LOAD);
    buttonXSLLoad.addActionListener(this);
    
    buttonXSLReload = new JButton("Reload", ImageLoader.getImageIcon("undo.gif"));
    buttonXSLReload.setActionCommand(ACTION_XSL_RELOAD);
    buttonXSLReload.addActionListener(this);
    
    buttonXSLSave = new JButton("Save", ImageLoader.getImageIcon("save.gif"));
    buttonXSLSave.setActionCommand(ACTION_XSL_SAVE);
    buttonXSLSave.addActionListener(this);
    
    buttonXSLSaveAs = new JButton("Save As...");
    buttonXSLSaveAs.setActionCommand(ACTION_XSL_SAVEAS);
    buttonXSLSaveAs.addActionListener(this);
    
    panel = new JPanel(new FlowLayout());
    panel.add(labelXSLFilename);
    panel.add(textXSLFilename);
    panel.add(buttonXSLLoad);
    panel.add(buttonXSLReload);
    panel.add(buttonXSLSave);
    panel.add(buttonXSLSaveAs);
    
    panelXSL.add(panel, "North");
    
    areaXSL = new JTextArea();
    areaXSL.setFont(Font.decode(font));
    areaXSL.getDocument().addDocumentListener(this);
    
    paneXSL = new JScrollPane(areaXSL);
    panelXSL.add(paneXSL, "Center");

    labelOutputFilename = new JLabel("Filename");
    textOutputFilename = new JTextField("", 20);
    textOutputFilename.setEnabled(false);
    
    buttonOutputGenerate = new JButton("Generate", ImageLoader.getImageIcon("run.gif"));
    buttonOutputGenerate.setActionCommand(ACTION_OUTPUT_GENERATE);
    buttonOutputGenerate.addActionListener(this);
    
    buttonOutputSave = new JButton("Save", ImageLoader.getImageIcon("save.gif"));
    buttonOutputSave.setActionCommand(ACTION_OUTPUT_SAVE);
    buttonOutputSave.addActionListener(this);
    
    buttonOutputSaveAs = new JButton("Save As...");
    buttonOutputSaveAs.setActionCommand(ACTION_OUTPUT_SAVEAS);
    buttonOutputSaveAs.addActionListener(this);
    
    panel = new JPanel(new FlowLayout());
    panel.add(labelOutputFilename);
    panel.add(textOutputFilename);
    panel.add(buttonOutputGenerate);
    panel.add(buttonOutputSave);
    panel.add(buttonOutputSaveAs);
    
    panelOutput.add(panel, "North");
    
    areaOutput = new JTextArea();
    areaOutput.setFont(Font.decode(font));
    areaOutput.getDocument().addDocumentListener(this);
    
    paneOutput = new JScrollPane(areaOutput);
    panelOutput.add(paneOutput, "Center");
    
    labelJavaVariable = new JLabel("Variable");
    // Unlike the filename fields, this one stays editable because the user types the variable name
    // that generateJava puts in front of the first literal.
    textJavaVariable = new JTextField("", 20);
    
    buttonJavaGenerate = new JButton("Generate", ImageLoader.getImageIcon("run.gif"));
    buttonJavaGenerate.setActionCommand(ACTION_JAVA_GENERATE);
    buttonJavaGenerate.addActionListener(this);
    
    comboJava = new JComboBox(new String[]{COMBOBOX_XML, COMBOBOX_XSL, COMBOBOX_OUTPUT});
    
    panel = new JPanel(new FlowLayout());
    panel.add(labelJavaVariable);
    panel.add(textJavaVariable);
    panel.add(comboJava);
    panel.add(buttonJavaGenerate);
    
    panelJava.add(panel, "North");
    
    areaJava = new JTextArea();
    areaJava.setFont(Font.decode(font));
    areaJava.getDocument().addDocumentListener(this);
    
    paneJava = new JScrollPane(areaJava);
    panelJava.add(paneJava, "Center");
    
    // create file chooser
    fileChooser = new FileChooser(new File(System.getProperty("user.dir")));
    
    // set initial values
    isXMLChanged = false;
    // No text has been set yet, so no document event has fired; the flags start clean and
    // setConfirm below leaves the tab titles without a marker.
    isXSLChanged = false;
    isOutputChanged = false;
    isJavaChanged = false;

    // reset confirm status
    setConfirm();
  }

  /**
   * Adds or removes the " *" suffix only when the current title disagrees with the flag. For
   * example, "XML" with changed true becomes "XML *", and "XML *" with changed false returns to
   * "XML"; a title already in the right state is left alone.
   */
  private void setTabTitle(int index, String title, boolean changed) {
    String titleNow = tabbedPane.getTitleAt(index);

    if (changed && titleNow.equals(title))
      tabbedPane.setTitleAt(index, title + " *");
    else if (!changed && !titleNow.equals(title))
      tabbedPane.setTitleAt(index, title);
  }

  /**
   * Exit confirmation is requested if any of the four flags is set. Tabs are found by title prefix
   * rather than index, so a title that already carries " *" still matches its base name.
   */
  private void setConfirm() {
    setConfirmExit(isXMLChanged || isXSLChanged || isOutputChanged || isJavaChanged);

    for (int i = 0; i < tabbedPane.getTabCount(); i++) {
      String title = tabbedPane.getTitleAt(i);

      if (title.startsWith(TAB_XML))
        setTabTitle(i, TAB_XML, isXMLChanged);
      else if (title.startsWith(TAB_XSL))
        setTabTitle(i, TAB_XSL, isXSLChanged);
      else if (title.startsWith(TAB_OUTPUT))
        setTabTitle(i, TAB_OUTPUT, isOutputChanged);
      else if (title.startsWith(TAB_JAVA))
        setTabTitle(i, TAB_JAVA, isJavaChanged);
    }
  }

  /**
   * Load with a dialog; Reload calls the three-argument form with showDialog false.
   */
  private void loadFile(JTextField filename, JTextArea area) {
    loadFile(filename, area, true);
  }

  /**
   * With the dialog, a cancelled chooser returns before anything changes. Without it, an empty
   * filename field aborts. The file's lines are each joined with a trailing "\n", so a two-line
   * file "a","b" yields "a\nb\n". The caret is then put back at the start.
   */
  private void loadFile(JTextField filename, JTextArea area, boolean showDialog) {
    if (showDialog) {
      // try to use recent filename
      if (!filename.getText().equals("")) {
        try { fileChooser.setSelectedFile(new File(filename.getText())); }
        catch (Exception e) { }
      }

      int retVal = fileChooser.showOpenDialog(this);
      if (retVal != JFileChooser.APPROVE_OPTION) return;

      // set text field
      filename.setText(fileChooser.getSelectedFile().getAbsolutePath());
    }
    else if (filename.getText().equals("")) // no filename set -> abort
      return;

    // Clearing and then setting the text fires document events that mark the area as changed; the
    // flag reset after refresh undoes that, so the order of these steps matters.
    area.setText("");

    Vector lines = TextFile.load(filename.getText());
    String text = "";

    for (int i = 0; i < lines.size(); i++)
      text += lines.get(i) + "\n";

    area.setText(text);
    area.setSelectionStart(0);
    area.setSelectionEnd(0);

    refresh();

    // reset changes - caused by inserted text
    if (area == areaXML)
      isXMLChanged = false;
    else if (area == areaXSL)
      isXSLChanged = false;
    else if (area == areaOutput)
      isOutputChanged = false;
    else if (area == areaJava)
      isJavaChanged = false;

    // reset confirm status
    setConfirm();
  }

  /**
   * Save As path: always asks for a target through the save dialog.
   */
  private void saveFile(JTextArea area, JTextField filename) {
    saveFile(area, filename, true);
  }

  /**
   * Same dialog and abort rules as loadFile, but it writes the area to the chosen file and then
   * clears that area's changed flag, since the text on disk now matches.
   */
  private void saveFile(JTextArea area, JTextField filename, boolean showDialog) {
    if (showDialog) {
      // try to use recent filename
      if (!filename.getText().equals("")) {
        try { fileChooser.setSelectedFile(new File(filename.getText())); }
        catch (Exception e) { }
      }

      int retVal = fileChooser.showSaveDialog(this);
      if (retVal != JFileChooser.APPROVE_OPTION) return;

      // set text field
      filename.setText(fileChooser.getSelectedFile().getAbsolutePath());
    }
    else if (filename.getText().equals("")) // no filename set -> abort
      return;

    // The filename field's text is also used as the path here and in TextFile.save.
    Vector lines = new ProperVector();
    // The whole area goes out as a single entry, newlines included; TextFile ends it with a
    // newline, so a final newline of the area (loading leaves one) is not written again.
    String text = area.getText();
    if (text.endsWith("\n"))
      text = text.substring(0, text.length() - 1);
    lines.add(text);

    // Only the area passed in has its flag cleared afterwards; the other areas keep their state.
    TextFile.save(filename.getText(), lines);

    // reset changes - caused by inserted text
    if (area == areaXML)
      isXMLChanged = false;
    else if (area == areaXSL)
      isXSLChanged = false;
    else if (area == areaOutput)
      isOutputChanged = false;
    else if (area == areaJava)
      isJavaChanged = false;

    // reset confirm status
    setConfirm();
  }

  /**
   * Runs XSL.transform on the current, possibly unsaved, texts of the XML and XSL areas, read
   * through StringReaders. Nothing happens if either area is empty. Any exception from the
   * transformation is only printed, and the output area keeps its previous text.
   */
  private void generateOutput() {
    if (areaXML.getText().equals("") || areaXSL.getText().equals(""))
      return;

    try {
      StringReader xml = new StringReader(areaXML.getText());
      StringReader xsl = new StringReader(areaXSL.getText());

      // Replacing the output text fires the document listener, so a successful run marks the
      // Output tab as changed.
      areaOutput.setText(XSL.transform(xml, xsl));
      areaOutput.setSelectionStart(0);
      areaOutput.setSelectionEnd(0);
    }
    catch (Exception e) { println(e); }
  }

  /**
   * Builds Java source from the area chosen in the combo box. With variable "s" and a text that
   * breakUp splits into "a" and "b", the result is the two lines s = "a" and + "b"; — the variable
   * prefix goes only before the first piece and the semicolon only after the last. If no lines
   * come back, the Java area is emptied.
   */
  private void generateJava() {
    JTextArea area;

    if (comboJava.getSelectedItem().toString().equals(COMBOBOX_XML))
      area = areaXML;
    else if (comboJava.getSelectedItem().toString().equals(COMBOBOX_XSL))
      area = areaXSL;
    else if (comboJava.getSelectedItem().toString().equals(COMBOBOX_OUTPUT))
      area = areaOutput;
    else 
      return;

    // Each piece goes through Strings.escape before being put between quotes, so characters such
    // as quotes inside the source text are handled by that helper and not here.
    String[] lines = Strings.breakUp(area.getText(), "\n");
    String code = "";

    for (int i = 0; i < lines.length; i++) {
      if (i == 0)
        code += textJavaVariable.getText() + " = \"";
      else
        code += " + \"";

      code += Strings.escape(lines[i]) + "\"";

      if (i == lines.length - 1)
        code += ";";

      code += "\n";
    }

    // Setting the text marks the Java tab as changed through the document listener.
    areaJava.setText(code);
    areaJava.setSelectionStart(0);
    areaJava.setSelectionEnd(0);
  }

  /**
   * Load, Save and Save As install a file filter matching the tab before delegating. Save passes
   * showDialog false, so it writes silently to the current filename and does nothing when none is
   * set yet. Output has no Load or Reload branch, and unknown commands fall through without
   * effect.
   */
  public void actionPerformed(ActionEvent e) {
    String action = e.getActionCommand();

    if (action.equals(ACTION_XML_LOAD)) {
      filter = new SimpleFileFilter();
      filter.setDescription("XML Files");
      filter.addExtension("xml");

      fileChooser.setFileFilter(filter);
      loadFile(textXMLFilename, areaXML);
    }
    else if (action.equals(ACTION_XML_RELOAD))
      loadFile(textXMLFilename, areaXML, false);
    else if (action.equals(ACTION_XML_SAVE)) {
      filter = new SimpleFileFilter();
      filter.setDescription("XML Files");
      filter.addExtension("xml");

      fileChooser.setFileFilter(filter);
      saveFile(areaXML, textXMLFilename, false);
    }
    else if (action.equals(ACTION_XML_SAVEAS)) {
      filter = new SimpleFileFilter();
      filter.setDescription("XML Files");
      filter.addExtension("xml");

      fileChooser.setFileFilter(filter);
      saveFile(areaXML, textXMLFilename);
    }
    else if (action.equals(ACTION_XSL_LOAD)) {
      filter = new SimpleFileFilter();
      filter.setDescription("XSL Files");
      filter.addExtension("xsl");

      fileChooser.setFileFilter(filter);
      loadFile(textXSLFilename, areaXSL);
    }
    else if (action.equals(ACTION_XSL_RELOAD))
      loadFile(textXSLFilename, areaXSL, false);
    else if (action.equals(ACTION_XSL_SAVE)) {
      filter = new SimpleFileFilter();
      filter.setDescription("XSL Files");
      filter.addExtension("xsl");

      fileChooser.setFileFilter(filter);
      saveFile(areaXSL, textXSLFilename, false);
    }
    else if (action.equals(ACTION_XSL_SAVEAS)) {
      filter = new SimpleFileFilter();
      filter.setDescription("XSL Files");
      filter.addExtension("xsl");

      fileChooser.setFileFilter(filter);
      saveFile(areaXSL, textXSLFilename);
    }
    else if (action.equals(ACTION_OUTPUT_SAVE)) {
      filter = new SimpleFileFilter();
      filter.setDescription("Text Files");
      filter.addExtension("txt");

      fileChooser.setFileFilter(filter);
      saveFile(areaOutput, textOutputFilename, false);
    }
    else if (action.equals(ACTION_OUTPUT_SAVEAS)) {
      filter = new SimpleFileFilter();
      filter.setDescription("Text Files");
      filter.addExtension("txt");

      fileChooser.setFileFilter(filter);
      saveFile(areaOutput, textOutputFilename);
    }
    else if (action.equals(ACTION_OUTPUT_GENERATE))
      generateOutput();
    else if (action.equals(ACTION_JAVA_GENERATE))
      generateJava();
  }

  /**
   * Finds the area by comparing document identity; a document that belongs to none of the four
   * areas changes no flag.
   */
  private void setChangedStatus(DocumentEvent e) {
    if (e.getDocument() == areaXML.getDocument())
      isXMLChanged = true;
    else if (e.getDocument() == areaXSL.getDocument())
      isXSLChanged = true;
    else if (e.getDocument() == areaOutput.getDocument())
      isOutputChanged = true;
    else if (e.getDocument() == areaJava.getDocument())
      isJavaChanged = true;
  }

  /**
   * All three listener callbacks do the same thing: mark the edited area and refresh the
   * confirmation state and the tab titles at once.
   */
  public void changedUpdate(DocumentEvent e) {
    setChangedStatus(e);
    setConfirm();
  }

  public void insertUpdate(DocumentEvent e) {
    setChangedStatus(e);
    setConfirm();
  }

  /**
   * Also reached while loadFile clears an area, before loadFile resets the flag.
   */
  public void removeUpdate(DocumentEvent e) {
    setChangedStatus(e);
    setConfirm();
  }


  /**
   * Writes a short description of the tool to standard output.
   */
  public void printDescription () {
    System.out.println("A little tool for testing XSL scripts. Can also be used for creating Java-");
    System.out.println("Code from the generated output.");
    System.out.println();
  }


  /**
   * Starts the window stand-alone with no parent frame and hands the command-line arguments to the
   * inherited run method.
   */
  public static void main(String args[]) throws Exception {
    ChildFrame frame = new XSLer(null);
    frame.run(args);
  }
}

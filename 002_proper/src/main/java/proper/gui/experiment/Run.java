package proper.gui.experiment;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

import org.apache.tools.ant.Task;

import proper.gui.core.dialog.FileChooser;
import proper.gui.core.dialog.ListDialog;
import proper.gui.core.dialog.MessageBox;
import proper.gui.core.frame.ApplicationFrame;
import proper.gui.core.frame.ChildFrame;
import proper.gui.core.io.ImageLoader;
import proper.gui.core.io.SimpleFileFilter;
import proper.gui.core.list.List;
import proper.gui.core.text.JTextAreaPrintStream;
import proper.io.Ant;
import proper.io.AntTarget;
import proper.io.CommandLine;
import proper.io.TextFile;
import proper.util.ProperVector;
import proper.util.Strings;

/**
 * Frame that lists the targets of the loaded ANT files and runs them through a RunExecutor thread,
 * with all output sent to the Output tab.
 */
public class Run
  extends ChildFrame {
  
  /** action for starting the runs. */
  private final static String ACTION_START       = "start";
  
  /** action for stopping the runs. */
  private final static String ACTION_STOP        = "stop";
  
  /** action for Clearthe output. */
  private final static String ACTION_CLEAROUTPUT = "clear_output";
  
  /** action for save the output. */
  private final static String ACTION_SAVEOUTPUT  = "save_output";
  
  /** action for displaying the errors. */
  private final static String ACTION_ERRORS      = "errors";
  
  /** action for displaying the options for an experiment. */
  private final static String ACTION_OPTIONS     = "options";
  
  /** action for reloading the targets. */
  private final static String ACTION_RELOAD      = "reload";
  
  /** action for starting a new run. */
  private final static String ACTION_NEW         = "new_run";
  
  /** action to add an additional ANT file for the list. */
  private final static String ACTION_ADD         = "add_files";
  
  /** the Start-button. */
  private JButton buttonStart;
  
  /** the Stop-button. */
  private JButton buttonStop;
  
  /** the Exit-button. */
  private JButton buttonExit;
  
  /** the Clear-button. */
  private JButton buttonClear;
  
  /** the Save-button. */
  private JButton buttonSave;
  
  /** the Errors-button. */
  private JButton buttonErrors;
  
  /** the Options-button. */
  private JButton buttonOptions;
  
  /** the Reload-button. */
  private JButton buttonReload;
  
  /** the New-button. */
  private JButton buttonNew;
  
  /** the Add-button. */
  private JButton buttonAdd;
  
  /** the textarea. */
  private JTextArea areaOutput;
  
  /** the tabs. */
  private JTabbedPane tabbedPane;
  
  /** the scrollpan for the targets. */
  private JScrollPane paneTargets;
  
  /** the scrollpan for the output. */
  private JScrollPane paneOutput;
  
  /** the panel for the targets. */
  private JPanel panelTargets;
  
  /** the panel for the output. */
  private JPanel panelOutput;
  
  /** teh stream for the output. */
  protected JTextAreaPrintStream streamOutput;
  
  /** the FileChooser for loading the ANT files. */
  private FileChooser fileChooser;
  
  /** the target-list. */
  protected List listTargets;
  
  /** does the actual running. */
  private RunExecutor exec;
  
  /** the currently open files. */
  private HashSet files;
  
  /** the list of tasks that produced an error. */
  protected Vector errorList;
  
  /**
   * Constructor.
   * 
   * @param parent the parent of the frame
   */
  public Run (ApplicationFrame parent) {
    super(parent, "Run");
  }
  
  /**
   * Instantiates some variables not in the <code>createFrame</code> method.
   * 
   * @see #createFrame()
   * @see #exec
   * @see #files
   * @see #errorList
   */
  @Override
  protected void initialize() {
    super.initialize();
    
    exec      = null;
    files     = new HashSet();
    errorList = new ProperVector();
  }
  
  /**
   * Creates the frame.
   */
  @Override
  protected void createFrame() {
    super.createFrame();
    
    // Autorun ends by calling close() from the executor thread, which then goes straight through
    // windowClosing.
    setConfirmExit(false);
    
    // layout
    getContentPane().setLayout(new BorderLayout());
    
    // buttons
    buttonNew = new JButton("New", ImageLoader.getImageIcon("new.gif"));
    // Every action command set here must match a branch in actionPerformed, or the button does
    // nothing.
    buttonNew.setActionCommand(ACTION_NEW);
    buttonNew.addActionListener(this);
    buttonNew.setMnemonic('N');
    buttonAdd = new JButton("Add", ImageLoader.getImageIcon("open.gif"));
    buttonAdd.setActionCommand(ACTION_ADD);
    buttonAdd.addActionListener(this);
    buttonAdd.setMnemonic('A');
    buttonOptions = new JButton("Options", ImageLoader.getImageIcon("properties.gif"));
    buttonOptions.setActionCommand(ACTION_OPTIONS);
    buttonOptions.addActionListener(this);
    buttonOptions.setMnemonic('p');
    buttonReload = new JButton("Reload", ImageLoader.getImageIcon("undo.gif"));
    buttonReload.setActionCommand(ACTION_RELOAD);
    buttonReload.addActionListener(this);
    buttonReload.setMnemonic('R');
    
    // button panel
    JPanel panel = new JPanel(new FlowLayout());
    panel.add(buttonNew);
    panel.add(buttonAdd);
    panel.add(buttonOptions);
    panel.add(buttonReload);
    getContentPane().add(panel, BorderLayout.NORTH);
    
    // tabs
    panelTargets = new JPanel(new BorderLayout());
    panelOutput  = new JPanel(new BorderLayout());
    
    // components
    listTargets = new List(new DefaultListModel());
    listTargets.setPopupMenuEnabled(true);
    listTargets.setFont(Font.decode(getCustomFont()));
    listTargets.addMouseListener(this);
    areaOutput  = new JTextArea();
    areaOutput.setFont(Font.decode(getCustomFont()));
    areaOutput.setLineWrap(true);
    
    // scroll panes
    paneTargets = new JScrollPane(listTargets);
    paneOutput  = new JScrollPane(areaOutput);
    
    // add scroll panes to tab panels
    panelTargets.add(paneTargets, BorderLayout.CENTER);
    panelOutput .add(paneOutput,  BorderLayout.CENTER);
    
    // tabs
    tabbedPane = new JTabbedPane();
    tabbedPane.addTab("Targets", ImageLoader.getImageIcon("objects.gif"), panelTargets);
    tabbedPane.addTab("Output",  ImageLoader.getImageIcon("list.gif"),    panelOutput);
    getContentPane().add(tabbedPane, BorderLayout.CENTER);
    
    // buttons
    buttonStart = new JButton("Start", ImageLoader.getImageIcon("run.gif"));
    buttonStart.setActionCommand(ACTION_START);
    buttonStart.addActionListener(this);
    buttonStart.setMnemonic('S');
    buttonExit = new JButton("Exit", ImageLoader.getImageIcon("delete.gif"));
    // The literal "exit" is what actionPerformed checks, so the two must stay identical.
    buttonExit.setActionCommand("exit");
    buttonExit.addActionListener(this);
    buttonExit.setMnemonic('E');
    
    // status label centered
    labelStatus.setHorizontalAlignment(SwingConstants.CENTER);
    
    // button panel
    panel = new JPanel(new BorderLayout());
    panel.add(buttonStart, BorderLayout.WEST);
    panel.add(labelStatus, BorderLayout.CENTER);
    panel.add(buttonExit,  BorderLayout.EAST);
    getContentPane().add(panel, BorderLayout.SOUTH);
    
    // output tab buttons
    buttonClear = new JButton("Clear", ImageLoader.getImageIcon("new.gif"));
    buttonClear.setActionCommand(ACTION_CLEAROUTPUT);
    buttonClear.addActionListener(this);
    buttonClear.setMnemonic('C');
    buttonStop = new JButton("Stop", ImageLoader.getImageIcon("stop2.gif"));
    buttonStop.setActionCommand(ACTION_STOP);
    buttonStop.addActionListener(this);
    buttonStop.setMnemonic('t');
    buttonSave = new JButton("Save", ImageLoader.getImageIcon("save.gif"));
    buttonSave.setActionCommand(ACTION_SAVEOUTPUT);
    buttonSave.addActionListener(this);
    buttonSave.setMnemonic('a');
    buttonErrors = new JButton("Errors", ImageLoader.getImageIcon("hand.gif"));
    buttonErrors.setActionCommand(ACTION_ERRORS);
    buttonErrors.addActionListener(this);
    buttonErrors.setMnemonic('r');
    
    // output tab : button panel
    panel = new JPanel(new GridLayout(0, 1));
    panel.add(buttonClear);
    panel.add(buttonStop);
    panel.add(buttonSave);
    panel.add(buttonErrors);
    JPanel panelEast = new JPanel(new BorderLayout());
    panelEast.add(panel, BorderLayout.NORTH);
    panelOutput.add(panelEast, BorderLayout.EAST);
    
    // stream
    streamOutput = new JTextAreaPrintStream(areaOutput);
    // RunExecutor prints through the owner, so this stream is what puts task output and the "---"
    // separators in the text area.
    setOutput(streamOutput);
    
    // file chooser
    fileChooser  = new FileChooser(new File(System.getProperty("user.dir")));
    // Multi-selection lets addFiles load several ANT files in one dialog.
    fileChooser.setMultiSelectionEnabled(true);
  }
  
  /**
   * Loads all files from the filename parameter and starts the run - if autorun 
   * is set.
   * 
   * @see #loadFile(String)
   * @see #exec
   */
  @Override
  protected boolean afterCreate() {
    System.out.println(cl.getParameters());
    // load files
    if (cl.hasValue("filename")) {
      // The parameter is a comma list, e.g. "a.xml,b.xml" loads two files in that order.
      String[] filenames = Strings.fromCommalist(cl.getValue("filename"));
      for (int i = 0; i < filenames.length; i++)
        loadFile(filenames[i]);
    }
    
    // autostart execution?
    if (cl.hasValue("autorun")) {
      // Autorun runs without a visible frame. With nothing selected, the executor runs every
      // target in the list.
      setVisible(false);
      exec = new RunExecutor(this);
      exec.start();
    }
    
    return true;
  }
  
  /**
   * is called by the <code>FrameThread</code> to disable these components 
   * that are not needed for running. the components that are only needed for 
   * running have to be enabled.
   */
  @Override
  protected void setEnabledState(boolean enabled) {
    buttonNew.setEnabled(enabled);
    buttonAdd.setEnabled(enabled);
    buttonOptions.setEnabled(enabled);
    buttonReload.setEnabled(enabled);
    listTargets.setEnabled(enabled);
    buttonStart.setEnabled(enabled);
    buttonExit.setEnabled(enabled);
    buttonSave.setEnabled(enabled);
    buttonErrors.setEnabled(enabled);
    
    repaint();
  }
  
  /**
   * loads a file and displays all the targets it found in the highest level and 
   * saves teh filename to the history.
   * 
   * @param filename the ANT file to load
   */
  private void loadFile(String filename) {
    // Targets of several files share this one model. Each AntTarget remembers its file, which is
    // how reloading finds them.
    DefaultListModel model = (DefaultListModel) listTargets.getModel();
    
    // filename already present?
    if (files.contains(filename)) {
      int i = 0;
      while (i < model.size()) {
        AntTarget target = (AntTarget) model.getElementAt(i);
        // The index only advances when nothing was removed, because removeElementAt shifts the
        // following entries down onto i.
        if (target.getFilename().equals(filename))
          model.removeElementAt(i);
        else
          i++;
      }
    }
    
    // load file
    files.add(filename);
    Ant    ant     = new Ant(filename);
    Vector targets = ant.getAntTargets();
    // Each target is inserted at index 0, so the list shows them reversed and the newest file on
    // top. Targets A, B, C appear as C, B, A.
    for (int i = 0; i < targets.size(); i++)
      model.add(0, targets.get(i));
  }
  
  /**
   * returns the currently selected experiment.
   * 
   * @return the selected experiment
   */
  private AntTarget getSelectedAntTarget() {
    AntTarget result;
    
    result = null;
    // -1 means no selection, and the method then returns null.
    if (listTargets.getSelectedIndex() > -1)
      result = (AntTarget) listTargets.getSelectedValue();
    
    return result;
  }
  
  /**
   * closes the frame.
   */
  public void close() {
    // Runs the same path as closing the window. RunExecutor calls this when autorun finishes.
    windowClosing(null);
  }
  
  /**
   * returns the parameters for the application as Java commandline.
   * 
   * @return the parameters for the application
   */
  public CommandLine getParameters() {
    return cl;
  }
  
  /**
   * starts the Executor thread.
   */
  private void start() {
    // Index 1 is the Output tab, the second tab added in createFrame.
    tabbedPane.setSelectedIndex(1);
    
    // A fresh executor is created on every start. stop() only reaches the most recent one.
    exec = new RunExecutor(this);
    exec.start();
  }
  
  /**
   * stops the Executor thread.
   */
  private void stop() {
    // exec stays null until the first run, so Stop before any run does nothing.
    if (exec != null)
      exec.stopRunning();
  }
  
  /**
   * saves the output of the results area into a log file.
   * 
   * @see #fileChooser
   */
  private void saveOutput() {
    Vector lines;
    
    fileChooser.setFileFilter(new SimpleFileFilter("log", "Log-Files"));
    
    int retVal = fileChooser.showSaveDialog(this);
    if (retVal != JFileChooser.APPROVE_OPTION)
      return;
    
    lines = new ProperVector();
    // The whole text area is saved as a single entry, with a trailing newline.
    lines.add(areaOutput.getText() + "\n");
    TextFile.save(fileChooser.getSelectedFile().getAbsolutePath(), lines);
  }
  
  /**
   * clears the textarea.
   */
  private void clearOutput() {
    areaOutput.setText("");
  }
  
  /**
   * displays the options to an experiment.
   * 
   * @see #getSelectedAntTarget()
   */
  private void showOptions() {
    // Without a selected target there is nothing to show options for.
    if (getSelectedAntTarget() == null)
      return;
    
    ExperimentOptions options = new ExperimentOptions(this, getSelectedAntTarget().getAnt());
    options.show();
  }
  
  /**
   * reloads all loaded files.
   * 
   * @see #files
   * @see #loadFile(String)
   */
  private void reload() {
    Iterator iter = files.iterator();
    // loadFile adds a name that is already in the set. That leaves the set unchanged, so this
    // iteration is not disturbed.
    while (iter.hasNext())
      loadFile(iter.next().toString());
  }
  
  /**
   * starts a new clean run.
   * 
   * @see #files
   * @see #listTargets
   * @see #clearOutput()
   */
  private void newRun() {
    errorList.clear();
    files.clear();
    // Swapping in an empty model drops all targets in one step. Index 0 below is the Targets tab.
    listTargets.setModel(new DefaultListModel());
    clearOutput();
    tabbedPane.setSelectedIndex(0);
  }
  
  /**
   * adds additional files to the targets list.
   * 
   * @see #fileChooser
   * @see #loadFile(String)
   */
  private void addFiles() {
    fileChooser.setFileFilter(new SimpleFileFilter("xml", "XML-Files"));
    
    // get filename
    int retVal = fileChooser.showOpenDialog(this);
    if (retVal != JFileChooser.APPROVE_OPTION)
      return;
    
    for (int i = 0; i < fileChooser.getSelectedFiles().length; i++) {
      String filename = fileChooser.getSelectedFiles()[i].getAbsolutePath();
      loadFile(filename);
    }
  }
  
  /**
   * displays the list of errors that occured during the runs.
   * 
   * @see #showMessageBox(String, String, int, String)
   * @see #errorList
   * @see #getParameters()
   */
  protected void displayErrors() {
    // Also called by RunExecutor after a run that recorded failures.
    if (errorList.size() == 0) {
      showMessageBox("Errors", "No errors to report at the moment!", MessageBox.BUTTONS_OK, "information.gif");
    }
    else {
      Task   task;
      Vector list;
      
      list = new ProperVector();
      
      for (int i = 0; i < errorList.size(); i++) {
	// errorList holds the Ant Task objects that RunExecutor recorded. Each one is listed as
	// "target: task".
	task = (Task) errorList.get(i);
	list.add(task.getOwningTarget().getName() + ": " + task.getTaskName());
      }
      
      // Under autorun the list dialog is not shown.
      if (!getParameters().hasValue("autorun")) {
	ListDialog dialog = new ListDialog(this, "Errors...");
	dialog.setItems(list);
	dialog.show();
      }
    }
  }
  
  /**
   * Handles and processes the button events.
   * 
   * @param e the generated action event
   * @see #ACTION_START
   * @see #ACTION_STOP
   * @see #ACTION_SAVEOUTPUT
   * @see #ACTION_CLEAROUTPUT
   * @see #ACTION_ERRORS
   * @see #ACTION_OPTIONS
   * @see #ACTION_RELOAD
   * @see #ACTION_NEW
   * @see #ACTION_ADD
   * @see #close()
   * @see #start()
   * @see #stop()
   * @see #saveOutput()
   * @see #clearOutput()
   * @see #displayErrors()
   * @see #showOptions()
   * @see #reload()
   * @see #addFiles()
   */
  public void actionPerformed(ActionEvent e) {
    String action = e.getActionCommand();
    
    if (action.equals("exit")) {
      close();
    }
    else if (action.equals(ACTION_START)) {
      start();
    }
    else if (action.equals(ACTION_STOP)) {
      stop();
    }
    else if (action.equals(ACTION_SAVEOUTPUT)) {
      saveOutput();
    }
    else if (action.equals(ACTION_CLEAROUTPUT)) {
      clearOutput();
    }
    else if (action.equals(ACTION_ERRORS)) {
      displayErrors();
    }
    else if (action.equals(ACTION_OPTIONS)) {
      showOptions();
    }
    else if (action.equals(ACTION_RELOAD)) {
      reload();
    }
    else if (action.equals(ACTION_NEW)) {
      newRun();
    }
    else if (action.equals(ACTION_ADD)) {
      addFiles();
    }
  }
  
  /**
   * Processes the mouse clicks.
   * 
   * @param e the generated mouse event
   * @see #listTargets
   * @see #start()
   */
  public void mouseClicked(MouseEvent e) {
    // target list
    if ((e.getSource() == listTargets)) {
      // A double-click only starts a run when a target is selected. The executor then runs just
      // the selected targets.
      if (listTargets.getSelectedIndex() > -1) {
        // double click = start running
        if (e.getButton() == MouseEvent.BUTTON1) {
          if (e.getClickCount() == 2) {
            e.consume();
            start();
          }
        }
      }
    }
  }
  
  /**
   * Prints a brief description of the application to stdout.
   */
  @Override
  public void printDescription() {
    System.out.println("Executes any ANT file that was built for Proper, i.e. the predefined ones");
    System.out.println("or experiments that were built with the Builder.");
    System.out.println();
  }
  
  /**
   * Prints the usage instructions of the application to stdout.
   */
  @Override
  public void printUsage() {
    super.printUsage();
    System.out.println(" -filename <name[,name[,...]]>");
    System.out.println("  the name of the ANT file(s) to extract the experiments from");
  }
  
  /**
   * Starts the application.
   * 
   * @param args the commandline arguments
   */
  public static void main(String[] args) throws Exception {
    // A null parent runs this frame as a standalone application.
    Run frame = new Run(null);
    frame.run(args);
  }
}

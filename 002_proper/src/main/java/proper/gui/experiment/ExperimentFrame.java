package proper.gui.experiment;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import proper.gui.core.dialog.FileChooser;
import proper.gui.core.dialog.MessageBox;
import proper.gui.core.frame.ApplicationFrame;
import proper.gui.core.frame.ChildFrame;
import proper.gui.core.io.ImageLoader;
import proper.gui.core.io.SimpleFileFilter;
import proper.io.Ant;

/**
 * Frame for the environment of the experiments, i.e. the properties an experiment file carries
 * (driver, url, user, password, database, proper-dir, output, ...): it loads such a file
 * (<code>-filename</code> or Load), shows and edits the values and saves them back into the file.
 */
public class ExperimentFrame
  extends ChildFrame {
  
  /** action for loading a file. */
  private final static String ACTION_LOAD   = "load";
  
  /** action for reloading the file. */
  private final static String ACTION_RELOAD = "reload";
  
  /** action for saving the file. */
  private final static String ACTION_SAVE   = "save";
  
  /** the filename. */
  private JTextField textFilename;
  
  /** the properties of the file. */
  private PropertiesPanel panelProperties;
  
  /** the FileChooser for loading the files. */
  private FileChooser fileChooser;
  
  /**
   * Constructor.
   * 
   * @param parent the parent of the frame
   * @param title the title of the frame
   */
  public ExperimentFrame(ApplicationFrame parent, String title) {
    super(parent, title);
  }
  
  /**
   * Creates the frame.
   */
  @Override
  protected void createFrame() {
    super.createFrame();
    
    getContentPane().setLayout(new BorderLayout());
    
    textFilename = new JTextField("", 30);
    textFilename.setEnabled(false);
    JButton buttonLoad = new JButton("Load", ImageLoader.getImageIcon("open.gif"));
    buttonLoad.setActionCommand(ACTION_LOAD);
    buttonLoad.addActionListener(this);
    JButton buttonReload = new JButton("Reload", ImageLoader.getImageIcon("undo.gif"));
    buttonReload.setActionCommand(ACTION_RELOAD);
    buttonReload.addActionListener(this);
    JButton buttonSave = new JButton("Save", ImageLoader.getImageIcon("save.gif"));
    buttonSave.setActionCommand(ACTION_SAVE);
    buttonSave.addActionListener(this);
    
    JPanel panel = new JPanel(new FlowLayout());
    panel.add(new JLabel("Filename"));
    panel.add(textFilename);
    panel.add(buttonLoad);
    panel.add(buttonReload);
    panel.add(buttonSave);
    getContentPane().add(panel, BorderLayout.NORTH);
    
    panelProperties = new PropertiesPanel();
    getContentPane().add(panelProperties, BorderLayout.CENTER);
    getContentPane().add(labelStatus, BorderLayout.SOUTH);
    
    fileChooser = new FileChooser(new File(System.getProperty("user.dir")));
    fileChooser.setFileFilter(new SimpleFileFilter("xml", "XML-Files"));
  }
  
  /**
   * Loads the file from the filename parameter, if given.
   */
  @Override
  protected boolean afterCreate() {
    if (cl.hasValue("filename"))
      loadFile(cl.getValue("filename"));
    
    return true;
  }
  
  /**
   * loads the experiment file and shows its properties.
   * 
   * @param filename the file to load
   */
  private void loadFile(String filename) {
    Ant ant = new Ant(filename);
    textFilename.setText(filename);
    panelProperties.setAnt(ant);
    showStatus(ant.getPropertyNames().size() + " properties");
  }
  
  /**
   * saves the values into the file.
   */
  private void saveFile() {
    if (panelProperties.getAnt() == null)
      return;
    
    panelProperties.apply();
    if (panelProperties.getAnt().save())
      showStatus("Saved " + textFilename.getText());
    else
      showMessageBox("Save", "Cannot save '" + textFilename.getText() + "'!", MessageBox.BUTTONS_OK, "hand.gif");
  }
  
  /**
   * Handles and processes the button events.
   * 
   * @param e the generated action event
   */
  public void actionPerformed(ActionEvent e) {
    String action = e.getActionCommand();
    
    if (action.equals(ACTION_LOAD)) {
      if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
        loadFile(fileChooser.getSelectedFile().getAbsolutePath());
    }
    else if (action.equals(ACTION_RELOAD)) {
      if (!textFilename.getText().equals(""))
        loadFile(textFilename.getText());
    }
    else if (action.equals(ACTION_SAVE)) {
      saveFile();
    }
  }
  
  /**
   * Prints the usage instructions of the application to stdout.
   */
  @Override
  public void printUsage() {
    super.printUsage();
    System.out.println(" -filename <name>");
    System.out.println("  the experiment (ANT) file to set up");
  }
}

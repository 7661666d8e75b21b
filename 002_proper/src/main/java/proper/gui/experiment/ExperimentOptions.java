package proper.gui.experiment;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

import proper.io.Ant;

/**
 * Modal dialog with the options of an experiment, i.e. the properties of its ANT file. OK hands the
 * changed values to the Ant, which the next Start of Run uses (the file stays as it is; Reload
 * reads it again).
 */
public class ExperimentOptions
  extends JDialog
  implements ActionListener {
  
  /** the properties. */
  private PropertiesPanel panelProperties;
  
  /** the OK-button. */
  private JButton buttonOK;
  
  /**
   * Constructor.
   * 
   * @param owner the Run frame
   * @param ant the ANT file of the experiment
   */
  public ExperimentOptions(Run owner, Ant ant) {
    super(owner, "Options - " + ant.getFilename(), true);
    
    panelProperties = new PropertiesPanel();
    panelProperties.setAnt(ant);
    
    buttonOK = new JButton("OK");
    buttonOK.addActionListener(this);
    JButton buttonCancel = new JButton("Cancel");
    buttonCancel.addActionListener(this);
    JPanel panel = new JPanel(new FlowLayout());
    panel.add(buttonOK);
    panel.add(buttonCancel);
    
    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(panelProperties, BorderLayout.CENTER);
    getContentPane().add(panel, BorderLayout.SOUTH);
    
    setSize(500, 400);
    setLocationRelativeTo(owner);
  }
  
  /**
   * OK applies the values, both buttons close the dialog.
   * 
   * @param e the generated action event
   */
  public void actionPerformed(ActionEvent e) {
    if (e.getSource() == buttonOK)
      panelProperties.apply();
    dispose();
  }
}

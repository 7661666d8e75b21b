package proper.gui.experiment;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import proper.io.Ant;

/**
 * The environment of the experiments as ExperimentOptions and ExperimentFrame show it: a table of
 * the properties an experiment (ANT) file defines, with their values as written in the file. Only
 * the values can be edited; <code>apply()</code> hands them to the Ant.
 */
class PropertiesPanel
  extends JPanel {
  
  /** the ANT file whose properties are shown. */
  private Ant ant;
  
  /** the names and values. */
  private DefaultTableModel model;
  
  /** the table. */
  private JTable table;
  
  /**
   * Constructor.
   */
  public PropertiesPanel() {
    super(new BorderLayout());
    
    model = new DefaultTableModel(new String[]{"Property", "Value"}, 0) {
      @Override
      public boolean isCellEditable(int row, int column) {
        return (column == 1);
      }
    };
    table = new JTable(model);
    add(new JScrollPane(table), BorderLayout.CENTER);
  }
  
  /**
   * shows the properties of the given ANT file.
   * 
   * @param ant the ANT file, null for none
   */
  public void setAnt(Ant ant) {
    this.ant = ant;
    
    if (table.isEditing())
      table.getCellEditor().cancelCellEditing();
    model.setRowCount(0);
    if (ant == null)
      return;
    for (int i = 0; i < ant.getPropertyNames().size(); i++) {
      String name = ant.getPropertyNames().get(i).toString();
      model.addRow(new Object[]{name, ant.getPropertyValue(name)});
    }
  }
  
  /**
   * returns the ANT file whose properties are shown.
   * 
   * @return the ANT file, null for none
   */
  public Ant getAnt() {
    return ant;
  }
  
  /**
   * hands the values in the table to the ANT file.
   */
  public void apply() {
    if (table.isEditing())
      table.getCellEditor().stopCellEditing();
    if (ant == null)
      return;
    for (int i = 0; i < model.getRowCount(); i++)
      ant.setPropertyValue(model.getValueAt(i, 0).toString(), model.getValueAt(i, 1).toString());
  }
}

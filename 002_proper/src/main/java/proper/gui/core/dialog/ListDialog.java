package proper.gui.core.dialog;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A modal dialog that displays a list of items and closes with its OK button.
 */
public class ListDialog
  extends JDialog
  implements ActionListener {

  /** the list of items. */
  private JList list;

  /**
   * Constructor.
   * 
   * @param owner the frame that owns the dialog
   * @param title the title of the dialog
   */
  public ListDialog(Frame owner, String title) {
    super(owner, title, true);

    list = new JList();

    JButton buttonOK = new JButton("OK");
    buttonOK.addActionListener(this);
    JPanel panel = new JPanel(new FlowLayout());
    panel.add(buttonOK);

    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
    getContentPane().add(panel, BorderLayout.SOUTH);

    setSize(400, 300);
    setLocationRelativeTo(owner);
  }

  /**
   * sets the items to display.
   * 
   * @param items the items, displayed through their toString
   */
  public void setItems(Vector items) {
    list.setListData(items);
  }

  /**
   * closes the dialog.
   * 
   * @param e the event of the OK button
   */
  public void actionPerformed(ActionEvent e) {
    dispose();
  }
}

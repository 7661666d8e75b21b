package proper.gui.core.list;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.ListModel;

/**
 * A JList that can offer a popup menu (right click) for selecting all or no items.
 */
public class List
  extends JList {

  /** the popup menu. */
  private JPopupMenu popupMenu;

  /** whether the popup menu is shown. */
  private boolean popupMenuEnabled;

  /**
   * Constructor.
   * 
   * @param model the model of the list
   */
  public List(ListModel model) {
    super(model);

    popupMenuEnabled = false;

    JMenuItem itemAll = new JMenuItem("Select all");
    itemAll.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (getModel().getSize() > 0)
          setSelectionInterval(0, getModel().getSize() - 1);
      }
    });
    JMenuItem itemNone = new JMenuItem("Select none");
    itemNone.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        clearSelection();
      }
    });
    popupMenu = new JPopupMenu();
    popupMenu.add(itemAll);
    popupMenu.add(itemNone);

    addMouseListener(new MouseAdapter() {
      public void mousePressed(MouseEvent e) {
        showPopup(e);
      }
      public void mouseReleased(MouseEvent e) {
        showPopup(e);
      }
    });
  }

  /**
   * shows the popup menu, if enabled and the event is the platform's popup trigger.
   * 
   * @param e the mouse event
   */
  private void showPopup(MouseEvent e) {
    if (popupMenuEnabled && isEnabled() && e.isPopupTrigger())
      popupMenu.show(this, e.getX(), e.getY());
  }

  /**
   * sets whether the popup menu is shown on right click.
   * 
   * @param enabled true to show it
   */
  public void setPopupMenuEnabled(boolean enabled) {
    popupMenuEnabled = enabled;
  }
}

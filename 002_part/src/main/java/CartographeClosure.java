import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * The <code>CartographeClosure</code> class is responsible to detect a frame
 * close event and to close the application associated to it.
 *
 */
class CartographeClosure extends WindowAdapter {
  /** the application to close. */
  private final Cartographe cartographe;

  /**
   * Creates an listener associated to the specified application.
   *
   * @param cartographe the application to close.
   */
  CartographeClosure(final Cartographe cartographe) {
    this.cartographe = cartographe;
  }

  @Override
  public void windowClosing(WindowEvent event) {
    this.cartographe.quitter();
  }
}

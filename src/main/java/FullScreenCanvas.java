import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * FullScreenCanvas
 *
 * Base Canvas class with full screen mode enabled.
 */
public class FullScreenCanvas extends Canvas {

  /**
   * Constructor Method
   * Sets full screen mode
   *
   */
  public FullScreenCanvas() {
     // Set in the constructor so every subclass is full screen from construction.
     setFullScreenMode(true);
  }

  public void paint(Graphics g) {
     // Draws nothing; subclasses do the drawing
  }


}

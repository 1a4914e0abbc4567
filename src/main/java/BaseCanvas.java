/*
 * Abstract full-screen GameCanvas base that leaves key events unsuppressed.
 */
import javax.microedition.lcdui.game.GameCanvas;

public abstract class BaseCanvas extends GameCanvas
{
    public BaseCanvas()
    {
        super(false);
        setFullScreenMode(true);
    }
}

/*
 * Runs the game as a MIDlet. The first startApp shows the RaceCanvas and starts one thread. While
 * the canvas is shown, that thread's run loop calls tick with 4 ms sleeps; while it is hidden, the
 * loop calls pauseApp and waits 500 ms. The volatile running flag is the stop signal; once it is
 * false the loop ends and calls notifyDestroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class ToxicRacer extends MIDlet implements Runnable
{
    public static Display display;
    private RaceCanvas gameView;
    private static Thread gameThread;
    public volatile boolean running = false;
    private boolean firstStart = true;

    public ToxicRacer()
    {
        gameView = new RaceCanvas(this); // passes pointer to MIDlet
        display = Display.getDisplay(this); // display of this MIDlet
    }

    public final void startApp()
    {
        // Only the first start creates the thread; later starts just resume the canvas.
        if (firstStart)
        {
            gameView.onShown(false);
            display.setCurrent(gameView);
            firstStart = false;
            running = true;

            gameThread = new Thread(this);
            gameThread.start();
        }
        else
        {
            System.out.println("startApp");
            gameView.onShown(true);
        }
    }

    public final void pauseApp()
    {
        System.out.println("pauseApp");
        gameView.pauseGame();
        notifyPaused();
    }

    public final void destroyApp(boolean unconditional)
    {
        try
        {
            // Cleared before join so the loop can exit and join return.
            running = false;

            if (gameThread != null)
            {
                gameThread.join();
            }
        }
        catch (Exception ex) {}

        notifyDestroyed();
    }

    public final void quit()
    {
        notifyDestroyed();
    }

    public final void run()
    {
        while (running)
        {
            try
            {
                if (gameView.isShown())
                {
                    gameView.tick();
                    Thread.sleep(4);
                    Thread.yield();
                }
                else
                {
                    pauseApp();
                    Thread.sleep(500);
                }
            }
            catch (Exception ex)
            {

            }
        }

        quit();

    }
}

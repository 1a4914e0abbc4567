import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * ToxicRacer started by MicroEmulator's windowless host, with its record store in files under
 * target/phone, and the means to press its keys and read what it leaves.
 */
final class Phone
{
    /**
     * Key codes the canvas receives for the game keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    static ToxicRacer midlet;
    static RaceCanvas canvas;

    // RaceCanvas's statics as a new process has them.
    private static final Map<Field, Object> STATICS = new HashMap<Field, Object>();

    /**
     * Taken when this class loads, before any test has run the game.
     */
    static
    {
        for (Field f : RaceCanvas.class.getDeclaredFields())
        {
            if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()))
            {
                f.setAccessible(true);
                // Only long[] values are copied. Any other array would be shared with the running
                // game.
                STATICS.put(f, copy(get(RaceCanvas.class, f.getName())));
            }
        }
    }

    private static Object copy(Object value)
    {
        return value instanceof long[] ? ((long[]) value).clone() : value;
    }

    /**
     * Starts the MIDlet as a new process would, its statics new; a fresh start also begins with an
     * empty record store.
     */
    static void start(boolean fresh) throws IllegalAccessException
    {
        File home = new File("target/phone");
        if (fresh)
        {
            // A fresh start deletes the record store files.
            delete(home);
        }
        for (Map.Entry<Field, Object> e : STATICS.entrySet())
        {
            // Statics are restored before the MIDlet starts, so it reads them as a new process
            // would.
            e.getKey().set(null, copy(e.getValue()));
        }
        // With --rms file, the emulator keeps the record store under user.home.
        System.setProperty("user.home", home.getAbsolutePath());
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "ToxicRacer"});
        midlet = (ToxicRacer) MIDletBridge.getCurrentMIDlet();
        canvas = (RaceCanvas) get(midlet, "gameView");
    }

    private static void delete(File f)
    {
        // listFiles gives null for a plain file or a missing path. Children go first because
        // File.delete fails on a non-empty directory.
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++)
        {
            delete(children[i]);
        }
        f.delete();
    }

    /** Presses and releases the keys as the emulator's keypad does; waits until the canvas has them. */
    static void press(int... keys) throws InterruptedException
    {
        for (int i = 0; i < keys.length; i++)
        {
            key(keys[i], true);
            key(keys[i], false);
        }
    }

    static void key(int code, boolean pressed) throws InterruptedException
    {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        if (pressed)
        {
            display.keyPressed(code);
        }
        else
        {
            display.keyReleased(code);
        }
        // An empty task run in turn with the events returns only after the key event before it has
        // been handled.
        onEventThread(new Runnable()
        {
            public void run()
            {
            }
        });
    }

    /** Runs the task in turn with the emulator's key and paint events, and waits for it. */
    static void onEventThread(final Runnable task) throws InterruptedException
    {
        final CountDownLatch done = new CountDownLatch(1);
        final Throwable[] failure = new Throwable[1];
        ToxicRacer.display.callSerially(new Runnable()
        {
            public void run()
            {
                try
                {
                    task.run();
                }
                catch (Throwable t)
                {
                    failure[0] = t;
                }
                done.countDown();
            }
        });
        // If the task has not run within 5 s, this returns without an error.
        done.await(5, TimeUnit.SECONDS);
        if (failure[0] != null)
        {
            // A failure on the event thread is raised again in the test thread.
            throw new AssertionError(failure[0]);
        }
    }

    static int state()
    {
        return ((Integer) get(canvas, "state")).intValue();
    }

    /** Waits until the game reaches the state, at most timeout ms of real time. */
    static void await(int state, long timeout) throws InterruptedException
    {
        long end = System.currentTimeMillis() + timeout;
        while (state() != state)
        {
            // Polls every 20 ms. The state is read once more after the timeout to report it.
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("state " + state() + ", expected " + state);
            }
            Thread.sleep(20);
        }
    }

    /** Splash (its timer run out), then the music prompt answered yes or no, then the main menu. */
    static void toMainMenu(boolean music) throws InterruptedException
    {
        expire("stateTimer");
        await(28, 2000);
        // Yes is FIRE followed by key code 0; no is DOWN then FIRE.
        press(music ? FIRE : DOWN, music ? 0 : FIRE);
        await(0, 2000);
    }

    /** What paint draws, as 0xRRGGBB at (x, y). */
    static int pixel(int x, int y) throws InterruptedException
    {
        // Painted off screen at the canvas size, on the event thread, so it never overlaps the
        // game's own paint.
        final Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        onEventThread(new Runnable()
        {
            public void run()
            {
                canvas.paint(image.getGraphics());
            }
        });
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte.
        return rgb[0] & 0xFFFFFF;
    }

    /**
     * The text that paint draws from (x, y), one character every 7 pixels, read from the glyph
     * colours of the tests' font sheet (src/test/resources/f.png: glyph n is red n*5, green
     * 255-n*5); a space where no glyph is.
     */
    static String text(int x, int y, int length) throws InterruptedException
    {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < length; i++)
        {
            // Samples 4 pixels into each 7-pixel cell. Red 10 gives n = 2, the letter c.
            int rgb = pixel(x + 7 * i + 4, y), n = (rgb >> 16) / 5;
            // A glyph's red and green always add up to 255; anything else is read as a space.
            boolean glyph = (rgb >> 16) + (rgb >> 8 & 0xFF) == 255;
            text.append(glyph ? "abcdefghijklmnopqrstuvwxyz0123456789:/!?#<>".charAt(n) : ' ');
        }
        return text.toString();
    }

    /** Ends one of the game's timers (stateTimer: splash, countdown; menuStartTime: result). */
    static void expire(String timer)
    {
        set(canvas, timer, Long.valueOf(0L));
    }

    static Car car(int i)
    {
        return ((Car[]) get(canvas, "cars"))[i];
    }

    /**
     * A second canvas of the running MIDlet, never shown, set racing in the mode on the track: its
     * race is stepped by the test alone.
     */
    static RaceCanvas race(int mode, int track)
    {
        RaceCanvas race = new RaceCanvas(midlet);
        set(race, "raceMode", Integer.valueOf(mode));
        set(race, "trackIndex", Integer.valueOf(track));
        // State 4 then 2, as a race goes from its start into racing, without waiting on the
        // countdown.
        call(race, "setState", Integer.valueOf(4));
        call(race, "setState", Integer.valueOf(2));
        return race;
    }

    /** Frames of the race's game loop, 20 ms each. */
    static void step(RaceCanvas race, int frames)
    {
        for (int i = 0; i < frames; i++)
        {
            // Each frame is given 20 ms before updateGame runs.
            race.frameDelta = 20f;
            call(race, "updateGame");
        }
    }

    static Object get(Object target, String name)
    {
        try
        {
            return field(target, name).get(target);
        }
        catch (IllegalAccessException e)
        {
            throw new IllegalStateException(e);
        }
    }

    static void set(Object target, String name, Object value)
    {
        try
        {
            field(target, name).set(target, value);
        }
        catch (IllegalAccessException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Object target, String name)
    {
        // A Class target means a static field. getDeclaredField sees only one class, so the loop
        // walks up the superclasses.
        for (Class c = target instanceof Class ? (Class) target : target.getClass(); c != null; c = c.getSuperclass())
        {
            try
            {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            }
            catch (NoSuchFieldException e)
            {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException(name);
    }

    static Object call(Object target, String name, Object... args)
    {
        try
        {
            // Takes the first method with the name and argument count, declared on the target's
            // own class only.
            for (Method m : target.getClass().getDeclaredMethods())
            {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
                {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
        throw new IllegalArgumentException(name);
    }
}

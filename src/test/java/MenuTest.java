/*
 * Checks the splash screen, the music prompt, every main menu item up to quit, and that settings
 * written on leaving the menu survive a restart. It does this by reading painted pixels, drawn
 * text and the canvas's fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class MenuTest
{
    private static final int BORDER = 0x805050, GREEN = 0x18AA00, RED = 0xC62800;

    private static Object canvas(String name)
    {
        return Phone.get(Phone.canvas, name);
    }

    private static int setting(String name)
    {
        // The settings are Byte statics in RaceCanvas.
        return ((Byte) Phone.get(RaceCanvas.class, name)).intValue();
    }

    @Test
    public void startShowsSplashThenMusicPromptThenMenuOverTheIdleTrack() throws Exception
    {
        Phone.start(true);
        assertEquals(1, Phone.state());
        assertEquals(0xC8A000, Phone.pixel(88, 110));
        // Four seconds in, the splash is still shown. The music prompt must then follow within
        // three more seconds.
        Thread.sleep(4000);
        assertEquals(1, Phone.state());
        Phone.await(28, 3000);
        assertEquals("enable music?", Phone.text(46, 78, 13));
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.await(0, 1000);
        assertEquals(0, setting("musicOn"));
        int track = ((Integer) canvas("trackIndex")).intValue();
        // The menu is drawn over the idle track, whose ground colour depends on whether the track
        // index is even or odd.
        assertEquals(track % 2 == 0 ? GREEN : RED, Phone.pixel(2, 110));
    }

    @Test
    public void mainMenuItems() throws Exception
    {
        Phone.start(true);
        Phone.toMainMenu(true);
        Phone.press(Phone.UP);
        // UP from the first item wraps the cursor to the last, 6.
        assertEquals(Byte.valueOf((byte) 6), canvas("mainCursor"));
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(0, setting("musicOn"));
        // Turning music off drops the player, and turning it back on starts a new one.
        assertNull(canvas("player"));
        Phone.press(Phone.FIRE);
        assertEquals(Player.STARTED, ((Player) canvas("player")).getState());
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(0, setting("vibraOn"));
        Phone.press(Phone.DOWN, Phone.FIRE);
        // With the first view setting, a border is drawn at the screen's left and top.
        assertEquals(BORDER, Phone.pixel(2, 110));
        assertEquals(BORDER, Phone.pixel(88, 5));
        int background = Phone.pixel(12, 110);
        assertEquals(((Integer) canvas("trackIndex")).intValue() % 2 == 0 ? GREEN : RED, background);
        Phone.press(Phone.FIRE);
        assertEquals(BORDER, Phone.pixel(12, 110));
        // The next setting widens the border by 10 pixels and pushes the ground colour to x = 22.
        assertEquals(background, Phone.pixel(22, 110));
        Phone.press(Phone.FIRE);
        assertEquals(0, ((Integer) canvas("viewMode")).intValue());
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(27, Phone.state());
        Phone.press(Phone.UP);
        // UP on the help screen moves to image 2 and loads its picture.
        assertEquals(2, ((Integer) canvas("imageIndex")).intValue());
        assertNotNull(canvas("infoImage"));
        Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertEquals(22, Phone.state());
        // Quit ends the MIDlet, so the key is not released.
        Phone.press(Phone.FIRE, Phone.DOWN);
        Phone.key(Phone.FIRE, true);
        // A held FIRE reaches state 12, and within half a second the MIDlet is destroyed and no
        // longer running.
        assertEquals(12, Phone.state());
        Thread.sleep(500);
        assertFalse(Phone.midlet.running);
        assertTrue((Boolean) Phone.get(Phone.midlet, "destroyed"));
    }

    @Test
    public void settingsAreSavedWhenTheMenuIsLeftAndReadBackAtTheNextStart() throws Exception
    {
        Phone.start(true);
        Phone.toMainMenu(true);
        Phone.press(Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        // The store still holds music on until the menu is left.
        assertEquals(1, RaceCanvas.loadRecord()[0]);
        Phone.press(Phone.UP, Phone.UP, Phone.FIRE);
        assertEquals(16, Phone.state());
        // Slot 0 holds music and slot 1 holds vibra, both written as 0 once the menu is left.
        assertEquals(0, RaceCanvas.loadRecord()[0]);
        assertEquals(0, RaceCanvas.loadRecord()[1]);
        Phone.press(Phone.LEFT, Phone.UP);
        Phone.key(Phone.FIRE, true);
        // The restart keeps the store, so both settings come back off.
        Phone.start(false);
        assertEquals(0, setting("musicOn"));
        assertEquals(0, setting("vibraOn"));
    }
}

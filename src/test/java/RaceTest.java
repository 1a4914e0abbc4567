/*
 * Runs single races in the emulator. It checks the opponents and result, driving, braking, turning
 * and fuel, the pause menu and host pause, and which song plays in the menu and in each race.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class RaceTest
{
    private static final int UP = Phone.UP, DOWN = Phone.DOWN, LEFT = Phone.LEFT, RIGHT = Phone.RIGHT, FIRE = Phone.FIRE;

    private static Object canvas(String name)
    {
        return Phone.get(Phone.canvas, name);
    }

    private static float number(String name)
    {
        return ((Number) canvas(name)).floatValue();
    }

    /** From the main menu: play, single race, the car, the skill and the track as they stand. */
    private static void singleRace(boolean countdown) throws Exception
    {
        // From the main menu, five FIREs reach the countdown, state 4. Expiring its timer skips
        // the countdown so that the race, state 2, starts at once.
        Phone.press(FIRE, FIRE, FIRE, FIRE, FIRE);
        assertEquals(4, Phone.state());
        if (!countdown)
        {
            Phone.expire("stateTimer");
        }
        Phone.await(2, 6000);
    }

    private static Player player()
    {
        return (Player) canvas("player");
    }

    @Test
    public void singleRaceAgainstThreeOpponentsEndsInItsResultThenTheGameModeMenu() throws Exception
    {
        Phone.start(true);
        Phone.toMainMenu(true);
        Phone.press(FIRE, FIRE, DOWN, FIRE, UP, FIRE, UP, FIRE);
        assertEquals(4, Phone.state());
        Thread.sleep(100);
        // About 100 ms after the race is set up, the countdown stands at 4.
        assertEquals(4, (int) number("countdown"));
        assertEquals(4, (int) number("carCount"));
        // The player's car, car 0, has tier 4, and the opponents have tiers 3, 4 and 5.
        int[] tiers = {4, 3, 4, 5};
        for (int i = 0; i < 4; i++)
        {
            assertEquals(tiers[i], Phone.car(i).tier);
        }
        Phone.await(2, 6000);
        assertEquals(0, (int) number("countdown"));
        // Painting the racing screen lets any exception it throws fail the test.
        Phone.pixel(0, 0);
        for (int i = 1; i < 4; i++)
        {
            Phone.set(Phone.car(i), "lapCount", Integer.valueOf(3));
        }
        // With three laps set, the opponents finish first, and the race ends within 10 seconds.
        Phone.await(5, 10000);
        assertEquals("looser!", Phone.text(67, 108, 7));
        int[] laps = (int[]) canvas("laps");
        // Each opponent ended with at least four laps, while the player stayed below four.
        assertTrue(laps[1] >= 4 && laps[2] >= 4 && laps[3] >= 4 && laps[0] < 4);
        // With no key pressed, the result gives way to the game mode menu, state 16, within 4
        // seconds.
        Phone.await(16, 4000);
    }

    @Test
    public void upDrivesAndBurnsFuelDownBrakesLeftAndRightTurnUntilTheFuelRunsOut() throws Exception
    {
        Phone.start(true);
        Phone.toMainMenu(true);
        singleRace(false);
        CarBody body = Phone.car(0).body;
        float x = body.x, y = body.y, angle = body.angle;
        Phone.key(UP, true);
        Thread.sleep(1000);
        Phone.key(UP, false);
        // The displacement is projected on the heading (sin angle, cos angle), so only forward
        // travel counts.
        assertTrue((body.x - x) * Math.sin(angle) + (body.y - y) * Math.cos(angle) > 10);
        assertTrue(number("fuel") < 50);
        float speed = (float) Math.hypot(body.vx, body.vy);
        Phone.key(DOWN, true);
        Thread.sleep(300);
        // Speed is taken as the length of (vx, vy), and braking must lower it.
        assertTrue(Math.hypot(body.vx, body.vy) < speed);
        Phone.key(DOWN, false);
        angle = body.angle;
        Phone.key(LEFT, true);
        Thread.sleep(300);
        Phone.key(LEFT, false);
        // Holding LEFT for 300 ms lowers the angle by more than 0.1, and holding RIGHT raises it.
        assertTrue(body.angle < angle - 0.1f);
        angle = body.angle;
        Phone.key(RIGHT, true);
        Thread.sleep(300);
        Phone.key(RIGHT, false);
        assertTrue(body.angle > angle + 0.1f);
        Phone.key(LEFT, true);
        Phone.press(UP);
        Phone.key(LEFT, false);
        // Releasing LEFT clears its flag even after UP was pressed and released while LEFT was
        // held.
        assertEquals(Boolean.FALSE, Phone.get(Phone.car(0), "steerLeft"));
        // Almost no fuel is left, so the next press of UP burns it and ends the race with
        // placeIndex 0.
        Phone.set(Phone.canvas, "fuel", Float.valueOf(0.01f));
        Phone.press(UP);
        Phone.await(5, 2000);
        assertEquals(0, (int) number("placeIndex"));
        Phone.pixel(0, 0);
    }

    @Test
    public void pauseMenuContinuesSetsMusicVibraViewShowsHelpAndEndsTheRace() throws Exception
    {
        Phone.start(true);
        Phone.toMainMenu(true);
        singleRace(false);
        Phone.press(FIRE);
        assertEquals(11, Phone.state());
        Phone.press(FIRE);
        assertEquals(2, Phone.state());
        // Toggling an item leaves the pause menu open with its cursor where it was, so the presses
        // that follow walk on to the next items.
        Phone.press(FIRE, DOWN, FIRE);
        assertEquals(0, ((Byte) Phone.get(RaceCanvas.class, "musicOn")).intValue());
        assertNull(player());
        Phone.press(FIRE, DOWN, FIRE, DOWN, FIRE);
        // Music comes back with a started player, vibra turns off, and the view changes to mode 1.
        assertEquals(Player.STARTED, player().getState());
        assertEquals(0, ((Byte) Phone.get(RaceCanvas.class, "vibraOn")).intValue());
        assertEquals(1, (int) number("viewMode"));
        Phone.press(DOWN, FIRE);
        assertEquals(27, Phone.state());
        // Help opened from the pause menu shows image 1, and FIRE returns to the pause menu, state
        // 11.
        assertEquals(1, (int) number("imageIndex"));
        Phone.press(FIRE);
        assertEquals(11, Phone.state());
        Phone.press(DOWN, FIRE);
        assertEquals(5, Phone.state());
        assertEquals(0, (int) number("placeIndex"));
    }

    @Test
    public void hostPauseOpensThePauseMenuAndReleasesTheMusicResumeRestartsTheSong() throws Exception
    {
        Phone.start(true);
        Phone.toMainMenu(true);
        singleRace(false);
        Phone.press(UP);
        Thread.sleep(300);
        MIDletAccess host = MIDletBridge.getMIDletAccess(Phone.midlet);
        // A host pause opens the pause menu, state 11, and releases the player. Resuming starts a
        // new player for the race song, 3.
        host.pauseApp();
        assertEquals(11, Phone.state());
        assertNull(player());
        float x = Phone.car(0).body.x;
        Thread.sleep(500);
        host.startApp();
        assertEquals(Player.STARTED, player().getState());
        assertEquals(3, ((Integer) Phone.get(RaceCanvas.class, "currentSong")).intValue());
        Phone.press(FIRE);
        Thread.sleep(50);
        // After FIRE continues, the car has moved by less than 10, so the half second spent paused
        // does not turn into a jump of the car.
        assertTrue(Math.abs(Phone.car(0).body.x - x) < 10);
    }

    @Test
    public void menuSongLoopsAndRacesPlayTheRaceSongsInTurn() throws Exception
    {
        Phone.start(true);
        Phone.toMainMenu(true);
        Player menuSong = player();
        assertEquals(1, ((Integer) Phone.get(RaceCanvas.class, "currentSong")).intValue());
        assertEquals(Player.STARTED, menuSong.getState());
        Thread.sleep(4000);
        // After 4 seconds the menu song is playing on a new player.
        assertNotSame(menuSong, player());
        assertEquals(Player.STARTED, player().getState());
        for (int song = 3; song <= 4; song++)
        {
            singleRace(false);
            // The first race plays song 3 and the next plays song 4.
            assertEquals(song, ((Integer) Phone.get(RaceCanvas.class, "currentSong")).intValue());
            assertEquals(Player.STARTED, player().getState());
            // The pause menu keeps its cursor: the first time it stands on continue, then on end race.
            Phone.press(FIRE);
            if (song == 3)
            {
                Phone.press(UP);
            }
            Phone.press(FIRE);
            Phone.expire("menuStartTime");
            Phone.await(16, 2000);
            Thread.sleep(200);
            // Back in the game mode menu, song 1 plays again.
            assertEquals(1, ((Integer) Phone.get(RaceCanvas.class, "currentSong")).intValue());
            // LEFT leads back to where singleRace's five FIREs start.
            Phone.press(LEFT);
        }
    }
}

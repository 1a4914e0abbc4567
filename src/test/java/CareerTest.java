/*
 * Plays the career through the emulated phone by key presses. It covers resetting the career, the
 * career menu and help, practice, prize races, the race that wins a car, and unlocking a track by
 * a fast lap. Values in RaceCanvas's statics are read back from the record store to show what was
 * saved.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CareerTest
{
    private static final int UP = Phone.UP, DOWN = Phone.DOWN, LEFT = Phone.LEFT, FIRE = Phone.FIRE;
    /**
     * These are the best and target times that a reset career reads back, one per track.
     */
    private static final long[] BEST = {61000L, 61000L, 90000L, 90000L}, TARGET = {60000L, 60000L, 100000L, 100000L};

    private static int number(String name)
    {
        return ((Number) Phone.get(Phone.canvas, name)).intValue();
    }

    private static int cash()
    {
        return ((Integer) Phone.get(RaceCanvas.class, "cash")).intValue();
    }

    private static int carIndex()
    {
        return ((Integer) Phone.get(RaceCanvas.class, "carIndex")).intValue();
    }

    private static long[] times(String name)
    {
        return (long[]) Phone.get(RaceCanvas.class, name);
    }

    /** The career as the record store holds it, read into RaceCanvas's statics. */
    private static void reload()
    {
        // Cash is set to -1 first, so a value the store does not supply shows up as -1 instead of
        // passing with the value left in memory.
        Phone.set(RaceCanvas.class, "cash", Integer.valueOf(-1));
        RaceCanvas.restoreRecord(RaceCanvas.loadRecord());
    }

    private static void toCareerMenu() throws Exception
    {
        Phone.start(true);
        Phone.toMainMenu(true);
        // From the main menu, these keys lead to the career menu, state 7.
        Phone.press(FIRE, DOWN, FIRE);
        assertEquals(7, Phone.state());
    }

    /** From the career menu, item n (on win a car!, the car it offers), then track t, then fire. */
    private static void career(int item, int track) throws Exception
    {
        // The cursor is moved down at most seven times, which stops the loop if the item is never
        // reached.
        for (int i = 0; i < 7 && number("careerCursor") != item; i++)
        {
            Phone.press(DOWN);
        }
        Phone.press(FIRE);
        // State 20 is where the car on offer is shown. A second FIRE accepts it and goes on to the
        // track list.
        if (Phone.state() == 20)
        {
            Phone.press(FIRE);
        }
        pick(track, UP);
        Phone.press(FIRE);
    }

    private static void pick(int track, int key) throws Exception
    {
        // At most four presses cycle through the tracks. The assert shows that the list is still
        // open.
        for (int i = 0; i < 4 && number("trackIndex") != track; i++)
        {
            Phone.press(key);
        }
        assertEquals(13, Phone.state());
    }

    /** The countdown skipped, the player's car one lap from the end, driven over the line. */
    private static void winRace() throws Exception
    {
        Phone.expire("stateTimer");
        Phone.await(2, 2000);
        // Setting three laps leaves only the current lap to drive. Pressing UP drives it, and the
        // result, state 5, must come within 6 seconds.
        Phone.set(Phone.car(0), "lapCount", Integer.valueOf(3));
        Phone.press(UP);
        Phone.await(5, 6000);
    }

    @Test
    public void gameModeMenuResetsTheCareerAfterConfirmingAndGoesBack() throws Exception
    {
        Phone.start(true);
        Phone.toMainMenu(true);
        Phone.press(FIRE);
        Phone.set(RaceCanvas.class, "cash", Integer.valueOf(5000));
        Phone.set(RaceCanvas.class, "carIndex", Integer.valueOf(4));
        // The arrays are changed in place through the references that the reflection read returns.
        times("bestTimes")[2] = 100L;
        times("targetTimes")[3] = 100L;
        Phone.press(DOWN, DOWN, FIRE);
        // State 17 is reached from the game mode menu's third item, and FIRE there leads on to
        // state 18.
        assertEquals(17, Phone.state());
        Phone.press(FIRE);
        assertEquals(18, Phone.state());
        reload();
        // After the reset, the store holds 200 cash, car 0 and the default times.
        assertEquals(200, cash());
        assertEquals(0, carIndex());
        assertArrayEquals(BEST, times("bestTimes"));
        assertArrayEquals(TARGET, times("targetTimes"));
        Phone.press(FIRE, DOWN);
        assertEquals(16, Phone.state());
        Phone.press(FIRE);
        assertEquals(0, Phone.state());
    }

    @Test
    public void careerMenuShowsStatusHelpAndGoesBack() throws Exception
    {
        toCareerMenu();
        assertEquals(0, number("raceMode"));
        Phone.press(FIRE);
        assertEquals(15, Phone.state());
        // Painting the status screen through pixel lets any exception it throws fail the test,
        // because onEventThread rethrows it.
        Phone.pixel(0, 0);
        Phone.press(FIRE, UP, UP, FIRE);
        assertEquals(27, Phone.state());
        Phone.press(FIRE, DOWN, FIRE);
        assertEquals(16, Phone.state());
    }

    @Test
    public void practiceRunsOnlyOnUnlockedTracksWithoutEndUntilEndRace() throws Exception
    {
        toCareerMenu();
        career(1, 2);
        // Track 2 is not unlocked, so FIRE leaves the track list open.
        assertEquals(13, Phone.state());
        pick(0, DOWN);
        Phone.press(FIRE);
        Phone.expire("stateTimer");
        Phone.await(2, 2000);
        assertEquals(1, number("carCount"));
        Phone.set(Phone.car(0), "lapCount", Integer.valueOf(5));
        Phone.press(UP);
        // Even with five laps set and two seconds of driving, the race stays in state 2: practice
        // has no end.
        Thread.sleep(2000);
        assertEquals(2, Phone.state());
        // The pause menu's end race item stops practice and returns to state 15.
        Phone.press(FIRE, UP, FIRE);
        assertEquals(15, Phone.state());
    }

    @Test
    public void careerRaceWonPaysTheTracksPrizeAndSavesIt() throws Exception
    {
        toCareerMenu();
        career(2, 1);
        assertEquals(4, Phone.state());
        winRace();
        assertEquals("winner!", Phone.text(67, 108, 7));
        assertEquals("cash won:800c", Phone.text(46, 128, 13));
        // The 800 prize is added to the starting 200.
        assertEquals(1000, cash());
        reload();
        assertEquals(1000, cash());
        // Expiring the timer ends the result screen.
        Phone.expire("menuStartTime");
        Phone.await(15, 2000);
    }

    @Test
    public void winningTheLastCarMakesItYoursAndShowsTheWinnerScreen() throws Exception
    {
        toCareerMenu();
        Phone.set(RaceCanvas.class, "cash", Integer.valueOf(100000));
        Phone.set(RaceCanvas.class, "carIndex", Integer.valueOf(10));
        RaceCanvas.saveRecord(2);
        // The record saved just before is read back by these keys.
        Phone.press(LEFT, FIRE);
        career(3, 0);
        assertEquals(4, Phone.state());
        // Cash reads 600 once the race is entered.
        assertEquals(600, cash());
        assertEquals(2, number("carCount"));
        // The single opponent has tier 11, the car on offer, one above the player's car 10.
        assertEquals(11, Phone.car(1).tier);
        winRace();
        assertEquals(5, number("placeIndex"));
        reload();
        // The won car is saved as the player's own.
        assertEquals(11, carIndex());
        Phone.expire("menuStartTime");
        Phone.await(23, 2000);
        Phone.press(FIRE);
        assertEquals(15, Phone.state());
    }

    @Test
    public void unlockTrackPaysItsCostAndALapUnderTheBestTimeUnlocksIt() throws Exception
    {
        toCareerMenu();
        career(4, 3);
        assertEquals(13, Phone.state());
        pick(1, DOWN);
        Phone.press(FIRE);
        // Entering the locked track takes the player's cash down to 0.
        assertEquals(0, cash());
        Phone.expire("stateTimer");
        Phone.await(2, 2000);
        times("bestTimes")[1] = 61234L;
        // The HUD draws 61234 as 061:23.
        assertEquals("best   :061:23", Phone.text(39, 208, 14));
        Phone.press(UP);
        for (int i = 0; i < 200 && ((int[]) Phone.get(Phone.canvas, "laps"))[0] < 1; i++)
        {
            Thread.sleep(20);
        }
        TrackGeometry track = (TrackGeometry) Phone.get(Phone.canvas, "track");
        CarBody body = Phone.car(0).body;
        // Placing the car on these two quads in turn completes the lap within fractions of a
        // second. Each 100 ms sleep lets the game loop see the position.
        for (int quad : new int[] {20, 41})
        {
            body.x = track.averageCoordinate(1, quad, 0, 4);
            body.y = track.averageCoordinate(1, quad, 1, 4);
            Thread.sleep(100);
        }
        Phone.await(5, 5000);
        assertEquals(6, number("placeIndex"));
        long lap = times("bestTimes")[1];
        // A lap this short beats the best time of 61234. It becomes both the best time and the
        // target time, and both are saved.
        assertTrue(lap < 5000);
        reload();
        assertEquals(lap, times("bestTimes")[1]);
        assertEquals(lap, times("targetTimes")[1]);
    }

    @Test
    public void careerIsSavedAndReadBackAtTheNextStart() throws Exception
    {
        toCareerMenu();
        Phone.set(RaceCanvas.class, "cash", Integer.valueOf(12345));
        Phone.set(RaceCanvas.class, "carIndex", Integer.valueOf(5));
        times("bestTimes")[2] = 70000L;
        times("targetTimes")[2] = 70000L;
        career(1, 0);
        assertEquals(4, Phone.state());
        // Phone.start(false) keeps the record store but restores the statics, so these values can
        // only come from what was saved on entering the race.
        Phone.start(false);
        assertEquals(12345, cash());
        assertEquals(5, carIndex());
        assertEquals(70000L, times("bestTimes")[2]);
        assertEquals(70000L, times("targetTimes")[2]);
    }
}

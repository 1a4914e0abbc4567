/*
 * Builds RaceCanvas races through Phone for a given mode and track, steps them frame by frame,
 * reads or sets their fields by name and checks the race rules against what those fields then
 * hold. Static RaceCanvas fields such as cash, carIndex, bestTimes and vibraOn outlive each race
 * and each test, so every test that asserts on one of them sets it first instead of relying on
 * test order.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of RaceCanvas that the jobs rest on, on races that the test steps itself. */
public class RulesTest
{
    /**
     * Runs once before every test in the class, so the static settings made here hold for all of
     * them.
     */
    @BeforeClass
    public static void start() throws Exception
    {
        Phone.start(true);
        Phone.set(RaceCanvas.class, "musicOn", Byte.valueOf((byte) 0));
        RaceCanvas.saveRecord(1);
    }

    /**
     * Widens any Number field to float so int, long and float fields read the same way; state and
     * placeIndex are cast back to int where compared.
     */
    private static float number(RaceCanvas race, String name)
    {
        return ((Number) Phone.get(race, name)).floatValue();
    }

    private static Car[] cars(RaceCanvas race)
    {
        return (Car[]) Phone.get(race, "cars");
    }

    private static TrackGeometry track(RaceCanvas race)
    {
        return (TrackGeometry) Phone.get(race, "track");
    }

    @Test
    public void opponentsFinishEveryTrackAndThePlayersFirstCarOnTheirAiLapsUnderTheStartingBestTimes()
    {
        // Per-track lap limits in milliseconds, compared against frames counted at 20 ms each.
        long[] best = {61000L, 61000L, 90000L, 90000L};
        for (int t = 0; t < 4; t++)
        {
            RaceCanvas race = Phone.race(6, t);
            // A huge damage value keeps the meter far from any limit over up to 15000 frames of
            // contact.
            Phone.set(race, "damage", Float.valueOf(1e9f));
            float[] marker = track(race).markerPositions[t][1];
            // Replaces car slot 1 with a new car placed at the track's second marker.
            cars(race)[1] = new Car(marker[0], marker[1], marker[2], track(race).getQuadCount(t), 3, true);
            int[] laps = (int[]) Phone.get(race, "laps");
            int lap = 0, lapStart = 0;
            // Caps the run at 15000 frames, 300 s at 20 ms a frame, and stops as soon as state
            // leaves 2.
            for (int frame = 0; frame < 15000 && number(race, "state") == 2; frame++)
            {
                Phone.step(race, 1);
                if (laps[1] != lap)
                {
                    // The change away from lap 0 ends the run-up to the line, so it is not timed.
                    // Example: a lap of 3000 frames is 60000 ms, under 61000 on tracks 0 and 1.
                    assertTrue("track " + t + " lap " + lap, lap == 0 || (frame - lapStart) * 20L < best[t]);
                    lap = laps[1];
                    lapStart = frame;
                }
            }
            assertEquals(5, (int) number(race, "state"));
            assertEquals(0, (int) number(race, "placeIndex"));
            // Cars 1 to 3 must each have counted at least 4 laps.
            assertTrue(laps[1] >= 4 && laps[2] >= 4 && laps[3] >= 4);
        }
    }

    @Test
    public void refuelZoneRefuelsRepairZoneRepairsAndAnEmptyTankEndsPractice()
    {
        RaceCanvas race = Phone.race(1, 0);
        CarBody body = cars(race)[0].body;
        int[][][] zones = {track(race).refuelQuads[0], track(race).repairQuads[0]};
        String[] meters = {"fuel", "damage"};
        for (int z = 0; z < 2; z++)
        {
            // Puts the car on the zone's middle, the average of its four corners.
            body.x = (zones[z][0][0] + zones[z][1][0] + zones[z][2][0] + zones[z][3][0]) / 4f;
            body.y = (zones[z][0][1] + zones[z][1][1] + zones[z][2][1] + zones[z][3][1]) / 4f;
            Phone.set(race, meters[z], Float.valueOf(20f));
            Phone.step(race, 50);
            // 50 frames raise the meter from 20 to about 25, 0.1 per frame.
            assertEquals(25f, number(race, meters[z]), 0.5f);
            assertEquals(Boolean.TRUE, Phone.get(race, z == 0 ? "refueling" : "repairing"));
        }
        // The car is still on the repair zone when the tank is emptied.
        Phone.set(race, "fuel", Float.valueOf(0f));
        Phone.step(race, 1);
        assertEquals(15, (int) number(race, "state"));
    }

    @Test
    public void offTrackCostsDamageTheEdgePushesBackAndAfterThreeSecondsTheCarIsPutBack() throws Exception
    {
        RaceCanvas race = Phone.race(1, 0);
        TrackGeometry track = track(race);
        Car car = cars(race)[0];
        int quad = 8;
        float cx = track.averageCoordinate(0, quad, 0, 4), cy = track.averageCoordinate(0, quad, 1, 4);
        // Runs from quad 7's middle to quad 9's; rotating it by (ay, -ax) over its length gives a
        // unit vector across the track.
        float ax = track.averageCoordinate(0, quad + 1, 0, 4) - track.averageCoordinate(0, quad - 1, 0, 4);
        float ay = track.averageCoordinate(0, quad + 1, 1, 4) - track.averageCoordinate(0, quad - 1, 1, 4);
        float length = (float) Math.hypot(ax, ay), sideX = ay / length, sideY = -ax / length;
        int out = 0;
        // Walks sideways one unit at a time until no quad searched from quad 8 holds the point;
        // out is then the edge distance.
        while (track.findContainingQuad(quad, 0, cx + sideX * out, cy + sideY * out) != -1)
        {
            out++;
        }
        car.body.x = cx + sideX * (out + 10);
        car.body.y = cy + sideY * (out + 10);
        ((int[]) Phone.get(race, "progress"))[0] = quad;
        // Progress is set to quad 8 first, so this frame sees the car just beside quad 8.
        Phone.step(race, 1);
        assertTrue(number(race, "damage") < 50f);
        Phone.step(race, 100);
        assertTrue(track.findContainingQuad(quad, 0, car.body.x, car.body.y) != -1);
        // Damage is raised so the long run below cannot use it up.
        Phone.set(race, "damage", Float.valueOf(1000f));
        car.body.x = cx + 5000f;
        // The sleeps let about four seconds of clock time pass, so a delay measured by the clock
        // rather than by frames can elapse.
        for (int i = 0; i < 200; i++)
        {
            Phone.step(race, 1);
            Thread.sleep(20);
        }
        // The car must end within 60 units of quad 8's middle, not near the point 5000 units away.
        assertTrue(Math.hypot(car.body.x - cx, car.body.y - cy) < 60);
    }

    @Test
    public void contactsCostDamageAndPushCarsApartGoingBackSaysWrongWay()
    {
        RaceCanvas race = Phone.race(6, 0);
        Car[] cars = cars(race);
        // Six units apart, which overlaps the cars; after 10 frames they must be more than 13
        // apart.
        cars[1].body.x = cars[0].body.x + 6f;
        cars[1].body.y = cars[0].body.y;
        Phone.step(race, 1);
        assertTrue(number(race, "damage") < 50f);
        Phone.step(race, 10);
        assertTrue(Math.hypot(cars[1].body.x - cars[0].body.x, cars[1].body.y - cars[0].body.y) > 13f);
        TrackGeometry track = track(race);
        // Moves the player from quad 5 to quad 4, against the race direction.
        for (int quad = 5; quad >= 4; quad--)
        {
            cars[0].body.x = track.averageCoordinate(0, quad, 0, 4);
            cars[0].body.y = track.averageCoordinate(0, quad, 1, 4);
            Phone.step(race, 1);
        }
        // wrongWayUntil is a clock deadline, so it must lie in the future.
        assertTrue(((Long) Phone.get(race, "wrongWayUntil")).longValue() > System.currentTimeMillis());
    }

    /**
     * Overwrites only the first laps.length counters; later cars keep their counts.
     */
    private static void finish(RaceCanvas race, int... laps)
    {
        System.arraycopy(laps, 0, (int[]) Phone.get(race, "laps"), 0, laps.length);
        Phone.call(race, "checkFinish");
    }

    @Test
    public void careerPrizesByPlaceDuelAndTimeTrialThenTheResultTimesOutToTheStatus()
    {
        // Traced below: player on 4 laps, opponents on 1 gives placeIndex 3 and 800; one opponent
        // also on 4 gives 1 and 400; two give 2 and 200.
        int[] places = {3, 1, 2};
        int[] prizes = {800, 400, 200};
        for (int won = 0; won < 3; won++)
        {
            // Resetting cash each round makes the assertion see only this race's prize.
            Phone.set(RaceCanvas.class, "cash", Integer.valueOf(0));
            RaceCanvas race = Phone.race(2, 1);
            finish(race, 4, won > 0 ? 4 : 1, won > 1 ? 4 : 1, 1);
            assertEquals(places[won], (int) number(race, "placeIndex"));
            assertEquals(prizes[won], ((Integer) Phone.get(RaceCanvas.class, "cash")).intValue());
        }
        RaceCanvas race = Phone.race(2, 1);
        finish(race, 3, 4, 4, 4);
        assertEquals(0, (int) number(race, "placeIndex"));
        assertEquals(5, (int) number(race, "state"));

        Phone.set(RaceCanvas.class, "carIndex", Integer.valueOf(0));
        race = Phone.race(5, 0);
        finish(race, 3, 4);
        // With carIndex 0 and the first two counts 3 and 4, placeIndex is 4 and carIndex stays 0.
        assertEquals(4, (int) number(race, "placeIndex"));
        assertEquals(0, ((Integer) Phone.get(RaceCanvas.class, "carIndex")).intValue());

        // Only track 0 has a best time, 61000 ms; a 70000 ms race gives placeIndex 7, a 50000 ms
        // race 6 and becomes both the best and the target time.
        Phone.set(RaceCanvas.class, "bestTimes", new long[] {61000L, 0L, 0L, 0L});
        long[] lastLaps = {70000L, 50000L};
        for (int i = 0; i < 2; i++)
        {
            race = Phone.race(4, 0);
            Phone.set(race, "lastLap", Integer.valueOf(3));
            Phone.set(race, "bestTime", Long.valueOf(70000L));
            Phone.set(race, "elapsedTime", Long.valueOf(lastLaps[i]));
            finish(race, 4);
            finish(race, 4);
            assertEquals(7 - i, (int) number(race, "placeIndex"));
        }
        assertEquals(50000L, ((long[]) Phone.get(RaceCanvas.class, "bestTimes"))[0]);
        assertEquals(50000L, ((long[]) Phone.get(RaceCanvas.class, "targetTimes"))[0]);
        // With menuStartTime at zero the time since it is the whole clock value, so one frame
        // moves state to 15.
        Phone.set(race, "menuStartTime", Long.valueOf(0L));
        Phone.step(race, 1);
        assertEquals(15, (int) number(race, "state"));
    }

    @Test
    public void recordLayoutWrittenBySaveRecordIsReadBackByRestoreRecord()
    {
        // Values that cross byte boundaries: 255 and 256 straddle the first byte, 16777216 needs
        // the fourth.
        long[] best = {1L, 255L, 70000L, 16777216L}, target = {2L, 256L, 99999L, 123456L};
        Phone.set(RaceCanvas.class, "cash", Integer.valueOf(123456));
        Phone.set(RaceCanvas.class, "carIndex", Integer.valueOf(7));
        Phone.set(RaceCanvas.class, "bestTimes", best.clone());
        Phone.set(RaceCanvas.class, "targetTimes", target.clone());
        Phone.set(RaceCanvas.class, "vibraOn", Byte.valueOf((byte) 0));
        RaceCanvas.saveRecord(3);
        byte[] data = RaceCanvas.loadRecord();
        // 71 bytes: 7 leading bytes, then two blocks of four 8-byte times.
        assertEquals(71, data.length);
        assertEquals(0, data[0]);
        assertEquals(0, data[1]);
        assertEquals(7, data[2]);
        // Cash 123456 is 0x01E240, stored low byte first from byte 3, each byte less 128.
        assertEquals((byte) (0x40 - 128), data[3]);
        assertEquals((byte) (0xE2 - 128), data[4]);
        assertEquals((byte) (0x01 - 128), data[5]);
        // bestTimes start at byte 7; targetTimes start 32 bytes later, at 39, with the same offset
        // of 128.
        assertEquals((byte) (1 - 128), data[7]);
        assertEquals((byte) (2 - 128), data[39]);

        Phone.set(RaceCanvas.class, "vibraOn", Byte.valueOf((byte) 1));
        RaceCanvas.saveRecord(1);
        Phone.set(RaceCanvas.class, "cash", Integer.valueOf(0));
        RaceCanvas.saveRecord(2);
        Phone.set(RaceCanvas.class, "cash", Integer.valueOf(5));
        // Cash and bestTimes are changed before restoring, so the checks prove the values come
        // from the record: the later saves kept vibraOn 1 and cash 0.
        Phone.set(RaceCanvas.class, "bestTimes", new long[4]);
        RaceCanvas.restoreRecord(RaceCanvas.loadRecord());
        assertEquals(1, ((Byte) Phone.get(RaceCanvas.class, "vibraOn")).intValue());
        assertEquals(0, ((Integer) Phone.get(RaceCanvas.class, "cash")).intValue());
        assertEquals(7, ((Integer) Phone.get(RaceCanvas.class, "carIndex")).intValue());
        assertArrayEquals(best, (long[]) Phone.get(RaceCanvas.class, "bestTimes"));
        assertArrayEquals(target, (long[]) Phone.get(RaceCanvas.class, "targetTimes"));
    }
}

/*
 * Checks TrackGeometry's quad search, its refuel and repair zones and its blocking-edge test, each
 * on every track's own data.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrackGeometryTest
{
    private final TrackGeometry track = new TrackGeometry();

    /**
     * A quad's middle is its four corners' average in one coordinate, 0 for x and 1 for y.
     */
    private static float middle(int[][] quad, int coordinate)
    {
        return (quad[0][coordinate] + quad[1][coordinate] + quad[2][coordinate] + quad[3][coordinate]) / 4f;
    }

    @Test
    public void everyQuadIsFoundFromAnyStartAndAPointOffTheTrackInNone()
    {
        // Quad 0 of track 0 has its middle at (250, 854.25).
        assertEquals(250f, track.averageCoordinate(0, 0, 0, 4), 0f);
        assertEquals(854.25f, track.averageCoordinate(0, 0, 1, 4), 0f);
        for (int t = 0; t < 4; t++)
        {
            int count = track.getQuadCount(t);
            for (int q = 0; q < count; q++)
            {
                float x = track.averageCoordinate(t, q, 0, 4), y = track.averageCoordinate(t, q, 1, 4);
                assertEquals(q, track.findContainingQuad(0, t, x, y));
                // Searching also from the mirrored index count - 1 - q shows the result does not
                // depend on where the search starts.
                assertEquals(q, track.findContainingQuad(count - 1 - q, t, x, y));
            }
            assertEquals(-1, track.findContainingQuad(3, t, 5000f, 5000f));
        }
    }

    @Test
    public void refuelAndRepairZonesHoldTheirMiddleAndNotTheStart()
    {
        for (int t = 0; t < 4; t++)
        {
            int[][] refuel = track.refuelQuads[t], repair = track.repairQuads[t];
            assertTrue(track.isInsideRefuelZone(t, middle(refuel, 0), middle(refuel, 1)));
            assertTrue(track.isInsideRepairZone(t, middle(repair, 0), middle(repair, 1)));
            float[] start = track.markerPositions[t][0];
            assertFalse(track.isInsideRefuelZone(t, start[0], start[1]));
            assertFalse(track.isInsideRepairZone(t, start[0], start[1]));
        }
    }

    @Test
    public void blockingEdgeIsASideEdgeWithItsOutwardNormal()
    {
        // Track 0, quad 0: its outer side runs from (368, 931) to (221, 918).
        assertTrue(track.findBlockingEdge(0, 0, 300f, 960f));
        // Edge (368, 931) to (221, 918) runs by (-147, -13); turning it gives (-13, 147), pointing
        // away from the track.
        assertEquals(-13f, track.edgeDx, 0f);
        assertEquals(147f, track.edgeDy, 0f);
        // No edge is found, and edgeDy still holds the earlier 147, since a miss leaves the fields
        // as they were.
        assertFalse(track.findBlockingEdge(0, 0, 250f, 854.25f));
        assertEquals(147f, track.edgeDy, 0f);
        // Past the pair edge that joins the next quad: not blocked.
        assertFalse(track.findBlockingEdge(0, 1, 250f, 854.25f));
    }
}

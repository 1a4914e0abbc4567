/**
 * 赛道几何形状定义。定义了所有赛道的顶点坐标、墙壁、栏杆，以及与顶点的位置判定方法
 */
public final class TrackGeometry {

    /**
     * start positions, one per track
     */
    public float[][] startPositions;
    /**
     * refuelling zone quads, one per track
     */
    public int[][][] refuelQuads;
    /**
     * repair zone quads, one per track
     */
    public int[][][] repairQuads;
    /**
     * marker positions, four per track
     */
    public float[][][] markerPositions;


    /**
     * Each track is a flat list of {x, y, flag} points read in consecutive pairs. Segment s is the
     * quad built from pairs s and s+1, which are points 2s to 2s+3, so neighbouring segments share
     * a pair. Only x and y feed the containment tests; the third value is reached only through
     * averageCoordinate with coordinate 2.
     */
    private int[][][] trackPoints; // used for finding position on track,
    /**
     * Maps corner 0..3 of a quad to an offset from its first point. The order 0, 1, 3, 2 walks the
     * first pair and then the second pair backwards, so consecutive corners trace the outline.
     * Reading the points as 0, 1, 2, 3 would join them across the diagonals, and the edge tests in
     * isInsideQuad and findBlockingEdge would no longer describe the quad.
     */
    private int[] vertexOrder;

    /**
     * Set only by findBlockingEdge, and only when it returns true, to the unnormalised normal of
     * the side edge the point lies outside. After a false result they still hold the previous
     * values, and before any hit they are 0.
     */
    public float edgeDx, edgeDy; /* 碰撞边缘 */

    /**
     * Fills every per-track table; all of them are indexed by the same track number, 0 to 3.
     * vertexOrder and trackPoints must both be set before any query method runs, since every test
     * indexes through them.
     */
    public TrackGeometry() {
        /**
         * x1,y1,x2,y2,x3,y3,x4,y4
         */
        int[][][][] quads = {
                // track 0
                {
                        { // 0
                                {19, 783},
                                {48, 449},
                                {206, 774},
                                {231, 436}
                        },
                        { // 1
                                {-294, 633},
                                {-281, 455},
                                {44, 638},
                                {77, 447}
                        },
                        { // 2
                                {-109, 467},
                                {-125, 308},
                                {66, 456},
                                {50, 289}
                        }
                },


                // track 1
                {
                        { // 0
                                {-668, 785},
                                {-654, 619},
                                {-492, 747},
                                {-475, 581}
                        },
                        { // 1
                                {-492, 747}, {-475, 581},
                                {-153, 774}, {-147, 598}
                        }
                },

                // track 2
                {
                        { // 0
                                {-671, 1071},
                                {-680, 951},
                                {-350, 1054},
                                {-367, 903}
                        },
                        {
                                // 1
                                {121, 1076},
                                {110, 920},
                                {448, 1065},
                                {425, 914}
                        },
                        { // 2
                                {-504, 781},
                                {-501, 181},
                                {-353, 744},
                                {-359, 132}
                        },
                        { // 3
                                {-182, 465},
                                {-185, 10},
                                {-40, 442},
                                {-40, -15}
                        },
                        { // 4
                                {-359, 749},
                                {-359, 607},
                                {292, 752},
                                {275, 607}
                        },
                        { // 5
                                {130, 610},
                                {138, 155},
                                {275, 607},
                                {278, 141}
                        }
                },

                // track 3
                {
                        { // 0
                                {-1315, 422},
                                {-1315, 257},
                                {-1140, 441},
                                {-1125, 291}
                        },
                        { // 1
                                {-1150, 441},
                                {-1150, -214},
                                {-980, 451},
                                {-980, -214}
                        },
                        { // 2
                                {-1150, -200},
                                {-1125, -355},
                                {-639, -209},
                                {-610, -355}
                        },
                        { // 3
                                {-950, 772},
                                {-975, 291},
                                {-819, 733},
                                {-819, 247}
                        },
                        { // 4
                                {-814, 582},
                                {-810, 252},
                                {-625, 592},
                                {-635, 262}
                        },
                        { // 5
                                {-630, 592},
                                {-630, 432},
                                {60, 592},
                                {65, 446}
                        },
                        { // 6
                                {-119, 592},
                                {-115, -355},
                                {55, 621},
                                {55, -356}
                        },
                        { // 7
                                {45, -25},
                                {55, -336},
                                {211, -54},
                                {235, -370}
                        },
                        { // 8
                                {79, 772},
                                {16, 471},
                                {230, 752},
                                {220, 442}
                        }
                }
        };
        // note: the first pair of each track is repeated at the end to close the loop
        trackPoints = new int[][][]{
                // track 0
                {
                        {221, 918, 0}, {197, 784, 1},
                        {368, 931, 0}, {214, 784, 1},
                        {344, 791, 0}, {218, 771, 1},
                        {358, 627, 0}, {228, 610, 1},
                        {375, 469, 0}, {238, 449, 1},
                        {361, 329, 0}, {241, 428, 1},
                        {214, 298, 0}, {221, 425, 1},
                        {190, 302, 0}, {74, 435, 1},
                        {176, 288, 0}, {60, 298, 1},
                        {139, 145, 0}, {60, 275, 1},
                        {-7, 158, 0}, {40, 271, 1},

                        {-175, 172, 0}, {-124, 295, 1},
                        {-319, 168, 0}, {-144, 295, 1},
                        {-271, 302, 0}, {-137, 312, 1},
                        {-271, 316, 0}, {-120, 452, 1},
                        {-277, 326, 0}, {-267, 446, 1},
                        {-431, 271, 0}, {-291, 442, 1},
                        {-425, 411, 0}, {-295, 456, 1},
                        {-438, 572, 0}, {-308, 617, 1},
                        {-445, 712, 0}, {-312, 641, 1},
                        {-301, 771, 0}, {-295, 651, 1},
                        {-134, 777, 0}, {-127, 654, 1},
                        {-124, 781, 0}, {23, 644, 1},
                        {-117, 794, 0}, {9, 781, 1},
                        {-93, 938, 0}, {16, 794, 1},
                        {57, 931, 0}, {29, 794, 1},
                        {221, 918, 0}, {197, 784, 1}},
// track 1

                {
                        {-119, 913, 0}, {-149, 789, 1},
                        {33, 919, 0}, {-129, 793, 1},
                        {7, 779, 0}, {-129, 773, 1},
                        {10, 759, 0}, {-119, 626, 1},
                        {23, 753, 0}, {37, 629, 0},
                        {183, 729, 0}, {60, 636, 0},
                        {193, 586, 0}, {57, 609, 0},
                        {193, 566, 0}, {50, 466, 0},
                        {207, 559, 0}, {207, 439, 0},
                        {363, 596, 0}, {227, 456, 0},
                        {357, 456, 0}, {230, 429, 0},
                        {343, 293, 0}, {217, 259, 0},
                        {337, 153, 0}, {213, 236, 0},
                        {190, 119, 0}, {197, 239, 0},
                        {170, 116, 0}, {40, 259, 0},
                        {163, 99, 0}, {37, 119, 0},
                        {173, -40, 0}, {33, 99, 0},
                        {27, -20, 0}, {13, 96, 0},
                        {7, -30, 0}, {-136, 96, 0},
                        {3, -46, 0}, {-116, -46, 0},
                        {27, -180, 0}, {-116, -70, 0},
                        {-119, -190, 0}, {-132, -66, 0},
                        {-296, -203, 0}, {-306, -80, 0},
                        {-469, -216, 0}, {-476, -93, 0},
                        {-609, -176, 0}, {-499, -93, 0},
                        {-632, -40, 0}, {-502, -70, 0},
                        {-652, 123, 0}, {-512, 93, 0},
                        {-642, 259, 0}, {-516, 113, 0},
                        {-489, 239, 0}, {-496, 119, 0},
                        {-472, 236, 0}, {-346, 119, 0},
                        {-466, 256, 0}, {-342, 266, 0},
                        {-459, 419, 0}, {-319, 429, 0},
                        {-462, 433, 0}, {-332, 569, 1},
                        {-479, 446, 0}, {-476, 563, 1},
                        {-652, 479, 0}, {-649, 596, 1},
                        {-799, 469, 0}, {-672, 596, 1},
                        {-806, 609, 0}, {-686, 616, 1},
                        {-816, 779, 0}, {-686, 789, 1},
                        {-782, 916, 0}, {-682, 813, 1},
                        {-636, 926, 0}, {-659, 813, 1},
                        {-466, 893, 0}, {-492, 766, 1},
                        {-292, 896, 0}, {-316, 786, 1},
                        {-119, 913, 0}, {-149, 789, 1},
                },
// track 2
                {
                        {-32, 1042, 0}, {-45, 934, 0},
                        {99, 1048, 1}, {-24, 929, 0},
                        {91, 921, 1}, {-35, 910, 0},
                        {96, 905, 1}, {-13, 781, 1},
                        {115, 897, 1}, {128, 789, 1},
                        {273, 895, 1}, {289, 773, 1},
                        {411, 897, 1}, {308, 781, 1},
                        {426, 760, 0}, {308, 757, 1},
                        {413, 604, 0}, {294, 602, 1},
                        {445, 451, 0}, {313, 446, 1},
                        {411, 295, 0}, {284, 293, 1},
                        {445, 142, 0}, {310, 137, 1},
                        {411, 13, 0}, {313, 116, 1},
                        {276, 2, 0}, {294, 111, 1},
                        {120, 23, 0}, {139, 134, 1},
                        {-19, 8, 1}, {118, 129, 1},
                        {4, 137, 1}, {123, 150, 1},
                        {-32, 293, 1}, {96, 303, 1},
                        {-6, 446, 1}, {115, 462, 1},
                        {-3, 467, 1}, {99, 594, 1},
                        {-24, 470, 1}, {-40, 578, 1},
                        {-182, 488, 1}, {-198, 604, 1},
                        {-201, 483, 1}, {-343, 573, 1},
                        {-196, 464, 1}, {-325, 441, 1},
                        {-227, 309, 1}, {-351, 287, 1},
                        {-193, 155, 1}, {-320, 129, 1},
                        {-219, 21, 1}, {-322, 113, 1},
                        {-359, -7, 0}, {-341, 108, 1},
                        {-518, 31, 0}, {-497, 150, 1},
                        {-650, 21, 0}, {-510, 155, 1},
                        {-636, 145, 0}, {-512, 171, 1},
                        {-665, 303, 0}, {-539, 324, 1},
                        {-647, 454, 0}, {-512, 477, 1},
                        {-663, 615, 0}, {-536, 633, 1},
                        {-647, 765, 0}, {-520, 784, 1},
                        {-663, 902, 1}, {-523, 813, 1},
                        {-523, 924, 1}, {-504, 815, 1},
                        {-365, 887, 1}, {-346, 765, 1},
                        {-349, 892, 1}, {-204, 789, 1},
                        {-341, 908, 1},
                        {-222, 929, 0}, {-338, 1040, 1},
                        {-230, 950, 0}, {-193, 1071, 0},
                        {-204, 950, 0}, {-32, 1042, 0},
                        {-45, 934, 0},
                },
// track 3
                {
                        {-1000, -495, 0}, {-959, -369, 1},
                        {-1173, -499, 0}, {-1130, -372, 1},
                        {-1323, -522, 0}, {-1134, -366, 1},
                        {-1281, -380, 0}, {-1136, -357, 1},
                        {-1304, -221, 0}, {-1162, -198, 1},
                        {-1311, -62, 0}, {-1170, -37, 1},
                        {-1308, 90, 0}, {-1164, 121, 1},
                        {-1313, 111, 0}, {-1164, 261, 1},
                        {-1323, 118, 0}, {-1317, 243, 1},
                        {-1479, 102, 0}, {-1329, 245, 1},
                        {-1473, 252, 0}, {-1329, 258, 1},
                        {-1470, 411, 0}, {-1324, 419, 1},
                        {-1478, 557, 0}, {-1326, 430, 1},
                        {-1323, 567, 0}, {-1316, 435, 1},
                        {-1155, 591, 0}, {-1145, 454, 1},
                        {-1145, 596, 0}, {-991, 465, 1},
                        {-1139, 604, 0}, {-999, 604, 1},
                        {-1103, 765, 0}, {-965, 768, 1},
                        {-1106, 912, 0}, {-960, 781, 1},
                        {-948, 918, 0}, {-950, 784, 1},
                        {-777, 886, 0}, {-779, 744, 1},
                        {-618, 894, 0}, {-767, 743, 1},
                        {-620, 749, 0}, {-767, 734, 1},
                        {-618, 744, 0}, {-795, 593, 1},
                        {-612, 743, 0}, {-640, 604, 1},
                        {-440, 749, 0}, {-468, 613, 1},
                        {-270, 747, 0}, {-295, 619, 1},
                        {-102, 729, 0}, {-129, 596, 1},
                        {-89, 729, 0}, {26, 628, 1},
                        {-83, 741, 0}, {62, 774, 1},
                        {-81, 883, 0}, {60, 787, 1},
                        {72, 926, 0}, {72, 790, 1},
                        {243, 897, 0}, {243, 761, 1},
                        {404, 909, 0}, {251, 762, 1},
                        {401, 765, 0}, {251, 750, 1},
                        {365, 603, 0}, {221, 590, 1},
                        {376, 442, 0}, {232, 429, 1},
                        {374, 295, 0}, {226, 419, 1},
                        {215, 279, 0}, {218, 416, 1},
                        {205, 277, 0}, {60, 442, 1},
                        {203, 268, 0}, {56, 295, 1},
                        {199, 106, 0}, {49, 135, 1},
                        {202, 96, 0}, {49, -10, 1},
                        {212, 96, 0}, {203, -37, 1},
                        {364, 106, 0}, {215, -40, 1},
                        {362, -37, 0}, {220, -52, 1},
                        {371, -199, 0}, {229, -211, 1},
                        {395, -363, 0}, {251, -372, 1},
                        {340, -502, 0}, {245, -382, 1},
                        {188, -523, 0}, {233, -388, 1},
                        {19, -491, 0}, {60, -358, 1},
                        {-151, -531, 0}, {-108, -397, 1},
                        {-303, -504, 0}, {-112, -392, 1},
                        {-264, -360, 0}, {-118, -382, 1},
                        {-284, -199, 0}, {-144, -221, 1},
                        {-289, -38, 0}, {-150, -64, 1},
                        {-289, 121, 0}, {-147, 97, 1},
                        {-284, 280, 0}, {-138, 258, 1},
                        {-288, 292, 0}, {-136, 405, 1},
                        {-297, 298, 0}, {-294, 430, 1},
                        {-466, 291, 0}, {-462, 423, 1},
                        {-477, 289, 0}, {-620, 413, 1},
                        {-481, 279, 0}, {-626, 268, 1},
                        {-484, 132, 0}, {-626, 258, 1},
                        {-642, 123, 0}, {-637, 256, 1},
                        {-813, 106, 0}, {-805, 237, 1},
                        {-823, 103, 0}, {-965, 271, 1},
                        {-826, 90, 0}, {-969, 118, 1},
                        {-829, -67, 0}, {-975, -41, 1},
                        {-825, -76, 0}, {-968, -181, 1},
                        {-816, -80, 0}, {-810, -214, 1},
                        {-646, -67, 0}, {-642, -196, 1},
                        {-490, -59, 0}, {-629, -198, 1},
                        {-484, -204, 0}, {-623, -212, 1},
                        {-456, -364, 0}, {-600, -370, 1},
                        {-508, -508, 0}, {-603, -386, 1},
                        {-661, -516, 0}, {-618, -388, 1},
                        {-832, -532, 0}, {-788, -400, 1},
                        {-1000, -495, 0}, {-959, -369, 1},
                }
        };

        // One x, y pair per track, indexed like the other tables; for example, track 3 starts at
        // (-825, 445).
        startPositions = new float[][]{{110f, 657f}, {-271f, 683f}, {130f, 941f}, {-825f, 445f}};
        // Four points per track, stored as two pairs exactly like one track segment, so
        // isInsideQuad with quad 0 reads corners [0], [1], [3], [2]. For track 0 that outline is
        // (-276,755), (-272,704), (-147,711), (-152,762).
        refuelQuads = new int[][][]{
                // track 0
                {
                        {-276, 755}, {-272, 704},
                        {-152, 762}, {-147, 711}
                },
                // track 1
                {
                        {-441, 878}, {-453, 823},
                        {-312, 891}, {-324, 838}
                },
                {
                        {-499, 906}, {-491, 857},
                        {-380, 874}, {-373, 825}
                },
                {
                        {-678, -501}, {-662, -449},
                        {-807, -513}, {-789, -461}
                }
        };
        // Same layout as refuelQuads: four points per track forming one quad, which is tested as
        // quad 0. The trailing comment on each entry gives its track.
        repairQuads = new int[][][]{
                {
                        {290, 587}, {244, 578},
                        {304, 475}, {256, 468}
                }, // track 0
                {
                        {-396, 295}, {-348, 301},
                        {-390, 410}, {-341, 414}
                }, // track1
                {
                        {362, 728}, {312, 725},
                        {348, 620}, {303, 619}
                }, // track2
                {
                        {122, 250}, {73, 260},
                        {116, 140}, {68, 150}
                }, // track3
        };
        // Four triples per track. The third value is the same within a track but differs between
        // tracks: 1.5, 1.4 and -1.5.
        markerPositions = new float[][][]{
                { // track 0
                        {135f, 877f, 1.5f},
                        {95f, 824f, 1.5f},
                        {85f, 880f, 1.5f},
                        {50f, 830f, 1.5f}
                },
                { // track 1
                        {-207f, 875f, 1.5f},
                        {-233f, 823f, 1.5f},
                        {-252f, 874f, 1.5f},
                        {-280f, 822f, 1.5f}
                },
                { // track 2
                        {-115f, 1021f, 1.4f},
                        {-132f, 974f, 1.4f},
                        {-154f, 1028f, 1.4f},
                        {-173f, 982f, 1.4f}
                },
                { // track 3
                        {-887f, -425f, -1.5f},
                        {-880f, -484f, -1.5f},
                        {-836f, -432f, -1.5f},
                        {-836f, -491f, -1.5f}
                }
        };

        // Used as the corner walk by every containment and edge test below.
        vertexOrder = new int[]{0, 1, 3, 2};
    }

    /**
     * Returns the mean of one coordinate over the four corners of the given segment: 0 for x, 1
     * for y, 2 for the third value. Each pass adds the same four values, so repeat cancels out of
     * the result, and a repeat of 0 divides 0 by 0 and yields NaN. Example: track 0, segment 0,
     * coordinate 0 sums 221 + 197 + 214 + 368 = 1000 and returns 250; coordinate 1 gives 3417 / 4
     * = 854.25.
     */
    public final float averageCoordinate(int trackIndex, int segment, int coordinate, int repeat) {
        float result = 0;

        for (int pass = 0; pass < repeat; pass++) {
            for (int corner = 0; corner < 4; corner++) {
                // (segment << 1) is the index of the segment's first point. vertexOrder adds 0, 1,
                // 3 or 2, so the sum reaches two points into the following pair, and segment must
                // leave room for points 2s to 2s+3.
                result += trackPoints[trackIndex][(segment << 1) + vertexOrder[corner]][coordinate];
            }
        }

        // repeat << 2 is the number of values added: four corners per pass.
        return result / (repeat << 2);
    }

    /**
     * Searches the track's segments for one containing (x, y), starting from a derived index and
     * wrapping round. It returns the first hit, or -1 when the point lies in none of them. Each
     * segment is tried at most once, so a point off the track costs one test per segment.
     */
    public final int findContainingQuad(int startSegment, int trackIndex, float x, float y) {
        // Same value as getQuadCount, because the closing pair repeats the first.
        int maxStep = (trackPoints[trackIndex].length / 2) - 1;
        // The start is twice startSegment, reduced modulo the segment count in the loop. On track
        // 0, which has 26 segments, startSegment 15 gives offset 30, so the search tries segment 4
        // first, then 5 up to 25, then 0 to 3. A negative startSegment can make the sum negative;
        // Java's % keeps the sign, and the array access then throws.
        int offset = startSegment * 2;

        for (int step = 0; step < maxStep; step++) {
            // The modulo wraps the index, so segments before the start are still reached after the
            // last one.
            if (isInsideQuad(trackIndex, trackPoints, (step + offset) % maxStep, x, y)) {
                return (step + offset) % maxStep;
            }
        }

        // Points lying exactly on an edge count as inside, so -1 means the point lies beyond some
        // edge of every segment.
        return -1;
    }

    /**
     * Tests only quad 0 of refuelQuads[i]; i must be a track index 0..3.
     */
    public final boolean isInsideRefuelZone(int i, float x, float y) {
        // With quad 0 the corners come from refuelQuads[i][0], [1], [3] and [2], the same walk
        // used for track segments; the result is simply that containment test.
        if (isInsideQuad(i, refuelQuads, 0, x, y)) {
            return true;
        }
        return false;
    }

    /**
     * Tests only quad 0 of repairQuads[i], with the same corner order as track quads.
     */
    public final boolean isInsideRepairZone(int i, float x, float y) {
        // For track 0 the corner average (273.5, 527) passes all four edges. (273.5, 600) fails
        // the first edge, from (290,587) to (244,578): (273.5 - 290) * -9 + (600 - 587) * 46 =
        // 746.5 > 0.
        if (isInsideQuad(i, repairQuads, 0, x, y)) {
            return true;
        }
        return false;
    }

    // inside when the point is on the inner side of all four edges
    public final boolean isInsideQuad(int i, int[][][] quads, int quad, float x, float y) {
        // Turns the quad number into the index of its first point. Quad q covers points 2q to 2q+3
        // of quads[i], so any array laid out in pairs like trackPoints can be tested.
        quad <<= 1;
        for (int edge = 0; edge < 4; edge++) {
            // (dx, dy) is the edge direction given a quarter turn: for direction (ex, ey) from
            // this corner to the next, it is (ey, -ex). With corners wound as in the track data,
            // it points away from the quad. Track 0 segment 0, edge 0, from (221,918) to
            // (197,784), gives (-134, 24).
            float dx = quads[i][quad + vertexOrder[(edge + 1) % 4]][1] - quads[i][quad + vertexOrder[edge]][1],
                    dy = quads[i][quad + vertexOrder[edge]][0] - quads[i][quad + vertexOrder[(edge + 1) % 4]][0];

            // A positive dot product of the corner-to-point vector with that normal puts the point
            // beyond this edge's line, so one failing edge ends the test. Zero, a point on the
            // line, counts as inside. For track 0 segment 0, the point (250, 854.25) gives 29 *
            // -134 + (-63.75) * 24 = -5416 on edge 0.
            if (((x - quads[i][quad + vertexOrder[edge]][0]) * dx
                    + (y - quads[i][quad + vertexOrder[edge]][1]) * dy) > 0.0f) {
                return false;
            }
        }
        // The result is the overlap of four half-planes, which matches the quad's area when the
        // quad is convex.
        return true;
    }

    // checks only the side edges (1 and 3) and keeps the first one the point is outside of
    public final boolean findBlockingEdge(int i, int quad, float x, float y) {
        int edge = 0;
        // Index of the segment's first point, as in isInsideQuad; quad must leave room for points
        // 2q to 2q+3 in trackPoints[i].
        quad <<= 1;

        for (edge = 0; edge < 4; ++edge) {
            // Edges 0 and 2 run across a point pair: points 2q to 2q+1, and 2q+3 to 2q+2. Segment
            // q shares these pairs with its neighbours, so leaving through them moves into another
            // segment rather than past a boundary. Edges 1 and 3 run from one pair to the next.
            if (edge != 0 && edge != 2) {
                // Same normal as in isInsideQuad, read from trackPoints. Edge 1 runs from point
                // 2q+1 to 2q+3, and edge 3 runs from 2q+2 back to 2q.
                float dx = trackPoints[i][quad + vertexOrder[(edge + 1) % 4]][1]
                        - trackPoints[i][quad + vertexOrder[edge]][1],
                        dy = trackPoints[i][quad + vertexOrder[edge]][0]
                                - trackPoints[i][quad + vertexOrder[(edge + 1) % 4]][0];

                // Edge 1 is tried before edge 3, so if the point is outside both, edge 1's normal
                // is the one kept. Track 0 segment 0, edge 1, from (197,784) to (214,784), has
                // normal (0, -17). The point (210, 780) then gives (780 - 784) * -17 = 68 > 0 and
                // is reported.
                if (((x - trackPoints[i][quad + vertexOrder[edge]][0]) * dx
                        + (y - trackPoints[i][quad + vertexOrder[edge]][1]) * dy) > 0.0f
                ) {
                    // Stores the outward normal, not normalised, so its length equals the edge
                    // length. Track 0 quad 0, edge 3 (368,931)->(221,918) gives edgeDx = -13 and
                    // edgeDy = 147.
                    edgeDx = dx;
                    edgeDy = dy;
                    return true;
                }
            }
        }
        // False when the point is on the inner side of both side lines, or on them. edgeDx and
        // edgeDy are then left as they were, so they describe this call only after a true result.
        return false;
    }

    /**
     * Counts pairs minus one, because the final pair repeats the first to close the loop. Track 0
     * has 27 pairs and so 26 segments, numbered 0 to 25.
     */
    public final int getQuadCount(int track) {
        return (trackPoints[track].length / 2) - 1;
    }

}

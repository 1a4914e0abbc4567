/*
 * Drives a Car directly, without the emulator: lap counting and the wrong-way flag as checkpoints
 * are passed, steering built from its two keys, and throttle, brake and turning traced over frames
 * of 0.02 time units.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CarTest
{
    /**
     * One frame in the order the physics needs: update, then the body moved over its step, then
     * commit so the shape takes the pose the body reached. Fifty frames make one unit of time.
     */
    private static void drive(Car car, int steps)
    {
        for (int i = 0; i < steps; i++)
        {
            car.update(0.02f);
            car.body.integrate();
            car.commit();
        }
    }

    @Test
    public void lapsCountOverTheFinishForwardAndAreTakenBackGoingBack()
    {
        Car car = new Car(0f, 0f, 0f, 26, 0, false);
        assertEquals(1, car.passCheckpoint(0));
        // Going back from quad 0 over the finish to 25 takes the lap back to 0. The next forward
        // quad, 1, gives it back, and the run through 25 to 0 makes it 2.
        assertEquals(0, car.passCheckpoint(25));
        assertEquals(1, car.passCheckpoint(1));
        for (int q = 2; q < 26; q++)
        {
            assertEquals(1, car.passCheckpoint(q));
            assertFalse(car.wrongWay);
        }
        assertEquals(2, car.passCheckpoint(0));
    }

    @Test
    public void goingToALowerQuadIsTheWrongWayButNotToQuadZeroOrNone()
    {
        Car car = new Car(0f, 0f, 0f, 26, 0, false);
        car.passCheckpoint(5);
        car.passCheckpoint(4);
        assertTrue(car.wrongWay);
        car.passCheckpoint(-1);
        assertFalse(car.wrongWay);
        assertEquals(4, car.checkpoint);
        car.passCheckpoint(0);
        assertFalse(car.wrongWay);
    }

    @Test
    public void steeringTakesItsLimitEachWayAndCentresOnBothOrNone()
    {
        Car car = new Car(0f, 0f, 0f, 0, false);
        car.steerLimit = 0.5f;
        // Each held key sets the full limit its way: +0.5 for left, -0.5 for right. With both keys
        // held, or neither, the angle is 0.
        car.steerLeft(true);
        assertEquals(0.5f, car.steerAngle, 0f);
        car.steerRight(true);
        assertEquals(0f, car.steerAngle, 0f);
        car.steerLeft(false);
        assertEquals(-0.5f, car.steerAngle, 0f);
        car.steerRight(false);
        assertEquals(0f, car.steerAngle, 0f);
    }

    @Test
    public void throttleDrivesAlongTheHeadingBrakeBacksLeftTurnsCounterClockwise()
    {
        Car car = new Car(0f, 0f, 0f, 3, true);
        car.accelerate = true;
        drive(car, 50);
        // At angle 0 the heading is (0, 1), so one unit of throttle carries the car up y while x
        // stays put.
        assertTrue(car.body.y > 5f);
        assertEquals(0f, car.body.x, 0.01f);
        car.steerLimit = 0.6f;
        car.steerLeft(true);
        drive(car, 20);
        // Steering left lowers the angle, so the heading's x part, sinAngle, turns negative.
        assertTrue(car.body.angle < -0.2f);
        assertTrue(car.sinAngle < 0f);
        car.steerLeft(false);
        car.steerRight(true);
        drive(car, 40);
        assertTrue(car.body.angle > 0.2f);

        Car backing = new Car(0f, 0f, 0f, 3, true);
        backing.brake = true;
        drive(backing, 50);
        assertTrue(backing.body.y < -1f);
    }
}

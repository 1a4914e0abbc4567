/*
 * Checks CarBody contacts and edge pushes, grip, the turn cap and reset, on cars built directly
 * and stepped by hand.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PhysicsTest
{
    @Test
    public void contactSendsTwoCarsApartWeighedByTheirMasses()
    {
        // Tier 0 weighs 9, tier 9 weighs 6; a runs into b from behind.
        Car a = new Car(0f, 0f, 0f, 0, false), b = new Car(0f, 10f, 0f, 9, false);
        a.body.vy = 60f;
        // Closing is -60 and parting is max(30, 20) = 30, so the impulse is 90 / (1/9 + 1/6) =
        // 324. That takes a to 24 and b to 54: they part at 30, and the momentum of 540 is kept.
        a.body.collide(0f, 5f, 0f, -1f, b, b.body);
        assertTrue(a.body.colliding && b.body.colliding);
        assertEquals(-30f, a.body.vy - b.body.vy, 0.001f);
        assertEquals(9f * 60f, 9f * a.body.vy + 6f * b.body.vy, 0.01f);

        Car c = new Car(0f, 0f, 0f, 0, false), d = new Car(0f, 8f, 0f, 0, false);
        // Two equal cars at rest part at the floor of 20, taking -10 and +10. A second contact
        // finds them already parting at 20 and adds nothing.
        c.body.collide(0f, 4f, 0f, -1f, d, d.body);
        assertTrue(d.body.vy - c.body.vy > 0f);
        float parting = d.body.vy - c.body.vy;
        c.body.collide(0f, 4f, 0f, -1f, d, d.body);
        assertEquals(parting, d.body.vy - c.body.vy, 0.001f);
        c.integrate(0.1f, 50f);
        c.body.integrate();
        assertFalse(c.body.colliding);
        assertTrue(c.body.y < 0f);
    }

    @Test
    public void edgePushMovesTheBodyAndGripTakesMostOfTheSidewaysSpeed()
    {
        Car car = new Car(0f, 0f, 0f, 0, false);
        car.body.push(0f, 0f, -1.3f, 0f);
        assertTrue(car.body.colliding);
        car.integrate(0.05f, 50f);
        car.body.integrate();
        assertTrue(car.body.x < 0f);
        // Grip keeps 1 - 8 * 0.05 = 0.6 of the sideways speed. vx goes from -1.3 to -0.78, above
        // -0.91, and x moves to about -0.04.
        assertTrue(car.body.vx > -1.3f * 0.7f);
        assertEquals(0f, car.body.vy, 0f);
    }

    @Test
    public void turnRateIsCappedAndResetPutsTheCarAtRestOnItsSpawn()
    {
        Car car = new Car(0f, 0f, 1f, 0, false);
        car.body.applyForce(0f, 10f, 1000f, 0f);
        car.integrate(0.1f, 50f);
        car.body.integrate();
        // The torque of the push is capped at 50 degrees per unit of time, so 0.1 units turn the
        // angle by about -0.087.
        assertEquals(1f - Math.toRadians(50) * 0.1f, car.body.angle, 0.001f);
        car.spawn.x = 40f;
        car.spawn.y = -20f;
        car.reset();
        assertEquals(40f, car.body.x, 0f);
        assertEquals(-20f, car.body.y, 0f);
        assertEquals(0f, car.body.vx + car.body.vy, 0f);
        // Reset keeps the heading: commit gives the shape the angle the body had turned to.
        assertEquals(1f - Math.toRadians(50) * 0.1f, car.shape.angle, 0.001f);
    }
}

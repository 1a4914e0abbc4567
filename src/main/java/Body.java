/**
 * A rigid body in the track plane. The heading is (sin angle, cos angle). Forces wait in the body
 * until Vehicle.integrate turns them into velocity and turn rate.
 */
public class Body
{
    public float x, y, angle;
    public float vx, vy;
    public float[] cornerX, cornerY;
    public int cornerCount;

    float turnRate;
    float forceX, forceY, torque;

    /**
     * Adds the force (fx, fy) acting at (px, py), and its torque about the centre.
     */
    public final void applyForce(float px, float py, float fx, float fy)
    {
        forceX += fx;
        forceY += fy;
        // Torque is the 2D cross product of the lever arm from the centre and the force: a force
        // (0, 1) applied one unit right of the centre gives torque 1.
        torque += (px - x) * fy - (py - y) * fx;
    }

    /**
     * Clears motion and pending forces only; position and angle stay where they are.
     */
    public final void stop()
    {
        vx = 0f;
        vy = 0f;
        turnRate = 0f;
        forceX = 0f;
        forceY = 0f;
        torque = 0f;
    }
}

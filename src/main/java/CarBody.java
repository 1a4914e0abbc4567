/**
 * The moving body of a car: edge pushes and contacts change its velocity, and integrate moves it
 * over the step that Vehicle.integrate last set.
 */
public final class CarBody extends Body
{
    // A contact always leaves two cars parting at least this fast.
    private static final float MIN_PARTING = 20.0f;
    private static final float RESTITUTION = 0.5f;

    public boolean colliding = false;

    /**
     * Set by Vehicle.integrate; integrate moves the body by this step.
     */
    float step;
    private final Vehicle vehicle;

    public CarBody(Vehicle vehicle)
    {
        this.vehicle = vehicle;
    }

    /**
     * An impulse on the velocity, given as the velocity change it makes.
     */
    public final void push(float px, float py, float fx, float fy)
    {
        // The point is not used, and the change is not divided by mass, so a push never turns the
        // body.
        vx += fx;
        vy += fy;
        colliding = true;
    }

    /**
     * A contact with another car at (px, py); (nx, ny) is the unit normal from the other car toward
     * this one. While the two close or part too slowly along it, an impulse weighed by both masses
     * sends them apart.
     */
    public final void collide(float px, float py, float nx, float ny, Car other, CarBody otherBody)
    {
        // Relative speed along the normal, positive when this car moves away from the other.
        float closing = (vx - otherBody.vx) * nx + (vy - otherBody.vy) * ny;
        // Target parting speed is half the approach speed, but never under MIN_PARTING. An
        // approach at 60 (value -60) gives 30; cars at rest give 20.
        float parting = Math.max(-closing * RESTITUTION, MIN_PARTING);

        if (closing < parting)
        {
            // Dividing by the sum of the inverse masses keeps momentum. With masses 9 and 6 and a
            // change of 90, the impulse is 90 / (5/18) = 324.
            float impulse = (parting - closing) / (1f / vehicle.mass + 1f / other.mass);
            vx += impulse / vehicle.mass * nx;
            vy += impulse / vehicle.mass * ny;
            otherBody.vx -= impulse / other.mass * nx;
            otherBody.vy -= impulse / other.mass * ny;
        }

        // Both flags are set even when no impulse was needed.
        colliding = true;
        otherBody.colliding = true;
    }

    public final void integrate()
    {
        x += vx * step;
        y += vy * step;
        angle += turnRate * step;
        // The flag lasts one step: a push or contact marks only the step it happened in.
        colliding = false;
    }
}

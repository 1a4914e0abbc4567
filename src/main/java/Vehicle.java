/**
 * The physics of a car: its body, the outline shape that shows where the body is going, and the
 * spawn point that a crashed car restarts from.
 */
public class Vehicle
{
    // Share of the sideways velocity that the tyres take away per unit of time.
    private static final float GRIP = 8.0f;
    // Quadratic air drag: with it the force of a car gives it its top speed.
    private static final float DRAG = 0.0016f;

    public CarBody body = new CarBody(this);
    public Body shape = new Body();
    public Body spawn = new Body();
    public float mass = 1.0f;
    public float inertia = 1.0f;

    /**
     * Turns the pending force and torque into velocity and turn rate, keeps the car's grip, applies
     * drag, caps the turn rate at maxTurn degrees per unit of time, and places the shape at the pose
     * that the step will reach.
     */
    public final void integrate(float timestep, float maxTurn)
    {
        CarBody body = this.body;

        // The new velocity is kept in locals until grip and drag are applied below.
        float vx = body.vx + body.forceX / mass * timestep;
        float vy = body.vy + body.forceY / mass * timestep;

        float limit = (float) Math.toRadians(maxTurn);
        // The turn rate is set from this step's torque, not added to the last rate. maxTurn 50
        // caps it at about 0.873 rad per unit of time.
        body.turnRate = Math.max(-limit, Math.min(limit, body.torque / inertia));

        // Pending forces are cleared so each one acts in one step only.
        body.forceX = 0f;
        body.forceY = 0f;
        body.torque = 0f;

        float sin = (float) Math.sin(body.angle);
        float cos = (float) Math.cos(body.angle);
        // Velocity split along the heading (sin, cos) and across it.
        float forward = vx * sin + vy * cos;
        float side = vx * cos - vy * sin;

        // With a step of 0.05, 60% of the sideways speed is kept. A step of 0.125 or more removes
        // it all.
        side *= Math.max(0f, 1f - GRIP * timestep);
        // Drag grows with speed. The factor is held at 0 so drag never reverses the car.
        forward *= Math.max(0f, 1f - DRAG * Math.abs(forward) * timestep);

        body.vx = forward * sin + side * cos;
        body.vy = forward * cos - side * sin;
        body.step = timestep;

        // The shape shows where the body will be once CarBody.integrate runs with the same step.
        shape.x = body.x + body.vx * timestep;
        shape.y = body.y + body.vy * timestep;
        shape.angle = body.angle + body.turnRate * timestep;
    }

    /**
     * Ends the step: the shape takes the pose that the body reached.
     */
    public final void commit()
    {
        shape.x = body.x;
        shape.y = body.y;
        shape.angle = body.angle;
    }

    /**
     * Puts the car at the spawn point, at rest, with its heading kept.
     */
    public final void reset()
    {
        body.stop();
        body.x = spawn.x;
        body.y = spawn.y;
        commit();
    }
}

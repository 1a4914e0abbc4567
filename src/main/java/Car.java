/**
 * Models one racing car. Each update turns the accelerate and brake flags and the steering angle
 * into two equal forces at the body's front corners, hands the step to the inherited integrate,
 * then rebuilds the four corner points of shape from its position and angle. The steerLeft and
 * steerRight calls fold their two key flags into the single steering angle. passCheckpoint counts
 * laps by comparing the last checkpoint with the new one, and flags driving backwards. Two
 * 3-second wall-clock timers run: a blink phase started at construction, and the deadline that
 * isTimedOut arms on its first call.
 */
public final class Car extends Vehicle
{
    /**
     * End time in milliseconds for isTimedOut; 0 means the timer is not armed.
     */
    private long deadline = 0;
    public boolean visible = true;
    /**
     * While blinking is true, updateBlink runs until the clock passes blinkEnd.
     */
    private long blinkEnd = 0;
    private boolean blinking = false;
    private int lapCount = 0;
    /**
     * Index of the last checkpoint (checks - 1); it stays 0 when the five-argument constructor is
     * used directly.
     */
    private int finishIndex = 0;
    private boolean boosted = false;
    public int checkpoint = 0;
    public boolean accelerate = false;
    public boolean brake = false;
    public float steerAngle = 0.0f;
    /**
     * Steering angle for full left; full right uses its negation.
     */
    public float steerLimit;
    public boolean penalized = false;

    /**
     * Hold the body angle's sine and cosine during the force step, then are overwritten with the
     * shape angle's values for the corner step.
     */
    public float sinAngle, cosAngle;
    /**
     * Offsets from the body centre to the two front points where forces are applied, recomputed
     * every update.
     */
    public float frontLeftDx, frontLeftDy;
    public float frontRightDx, frontRightDy;

    public int tier;
    /**
     * Half of width and length give the corner offsets in update; both also feed the inertia.
     */
    private float width = 7.0f;
    public float length = 13.0f;

    private byte spareByte = 0;

    public boolean wrongWay = false;

    private boolean steerLeft = false;
    private boolean steerRight = false;

    public Car(float x, float y, float angle, int checks, int tier, boolean boosted)
    {
        this(x, y, angle, tier, boosted);

        // With 10 checkpoints finishIndex is 9; starting on it means the first pass into
        // checkpoints 0-3 adds a lap.
        this.finishIndex = (checks - 1);

        this.checkpoint = this.finishIndex;

    }

    public Car(float x, float y, float angle, int tier, boolean boosted)
    {
        float[][] coefficients = new float[][]
        {
            {
                0.5f, 1f
            },
            {
                0.5f, 1f
            },
            {
                0.5f, 1f
            },
            {
                0.5f, 1f
            },
            {
                0.5f, 1f
            },
            {
                0.5f, 1f
            },
            {
                0.5f, 1f
            },
            {
                0.5f, 1f
            },
            {
                0.5f, 1f
            },
            {
                0.5f, 1f
            },
            {
                0.5f, 1f
            },
            {
                0.5f, 1f
            }
        };

        // Places the body and gives it room for four corners.
        this.body.x = x;
        this.body.y = y;
        this.body.cornerX = new float[4];
        this.body.cornerY = new float[4];
        this.body.cornerCount = 4;
        this.body.angle = angle;

        // The shape's corner arrays are refilled at the end of every update.
        shape.cornerX = new float[4];
        shape.cornerY = new float[4];
        shape.cornerCount = 4;

        this.boosted = boosted;

        // inertia derived from the car's width and length
        this.inertia = (width * width / 4f * (length * length / 4f) / 4f);

        // Integer division: tier 0 gives mass 9, tier 3 gives 8, tier 6 gives 7.
        this.mass = 9 - tier / 3;
        this.tier = tier;

        startBlinking();
    }

    public final void resetTimer()
    {
        deadline = 0;
    }

    public final void startBlinking()
    {
        blinking = true;
        // The blink window lasts 3000 ms from now.
        blinkEnd = System.currentTimeMillis() + 3000;
    }

    private void updateBlink()
    {
        if (blinking)
        {
            long delta = blinkEnd - System.currentTimeMillis();

            if (delta > 0)
            {
                // delta is at most 3000 while blinking, so delta / 3000 is 0 almost always and
                // visible flips on every call; at delta 1500, 1500 / 3000 = 0 and it flips.
                if (delta / 3000 % 2 == 0)
                {
                    visible = !visible;
                }
            }
            else
            {
                blinking = false;
                // Once the window ends the car is left visible.
                visible = true;
            }
        }
    }

    public final int passCheckpoint(int current)
    {
        // Going from the finish checkpoint into one of checkpoints 0-3 adds a lap; with
        // finishIndex 9, a move from 9 to 0 gives lapCount + 1.
        if ((this.checkpoint == finishIndex) && (current < 4))
        {
            this.lapCount++;
        }

        // The reverse move, from checkpoint 0-3 back onto the finish checkpoint, takes the lap off
        // again.
        if ((this.checkpoint < 4) && (current == finishIndex))
        {
            this.lapCount--;
        }

        wrongWay = false;

        // A negative current leaves the stored checkpoint unchanged.
        if (current > -1)
        {
            // Moving to a lower checkpoint other than 0 counts as wrong way: from 5 to 3 sets it,
            // but from 9 to 0 does not.
            if ((this.checkpoint > current) && (current > 0))
            {
                System.out.println("Wrong Way!!");
                wrongWay = true;
            }

            this.checkpoint = current;
        }

        return this.lapCount;
    }

    private void updateSteering()
    {

        // Exactly one side held gives full steering; both sides or neither give 0.
        if (steerLeft && !steerRight)
        {
            steerAngle = steerLimit;
            return;
        }

        if (steerRight && !steerLeft)
        {
            steerAngle = -steerLimit;
            return;
        }

        steerAngle = 0.0f;
    }

    public final void steerLeft(boolean steer)
    {
        steerLeft = steer;
        updateSteering();
    }

    public final void steerRight(boolean steer)
    {
        steerRight = steer;
        updateSteering();
    }

    public final boolean isTimedOut()
    {
        if (deadline == 0)
        {
            // The first call after a reset arms a 3-second deadline, so later calls measure from
            // that call.
            deadline = System.currentTimeMillis() + 3000;
        }

        if (deadline - System.currentTimeMillis() < 0)
        {
            // Expiry disarms the timer and clears penalized, so the next call starts a new 3
            // seconds.
            resetTimer();
            penalized = false;
            return true;
        }

        return false;
    }

    public final void update(float timestep)
    {
        updateBlink();

        Body body = this.body;

        float angle = body.angle;
        sinAngle = (float) Math.sin(angle);
        cosAngle = (float) Math.cos(angle);

        float offset = 4.0f;

        // At angle 0 (sin 0, cos 1) the left point is at (-4, 4) and the right point at (4, 4).
        frontLeftDx = offset * sinAngle - offset * cosAngle;
        frontLeftDy = offset * cosAngle + offset * sinAngle;

        frontRightDx = offset * sinAngle + offset * cosAngle;
        frontRightDy = offset * cosAngle - offset * sinAngle;

        // With no input no force is added, but integrate still runs below.
        if ((accelerate || brake || steerAngle != 0f))
        {
            float vx = 0f;
            float vy = 0f;
            float force;
            angle = body.angle + steerAngle;

            if (brake)
            {
                // For tier 2, braking gives -10, accelerating 32 + 3 × 2 = 38, and steering alone
                // 20.
                force = -(6 + tier * 2);
            }
            else if (accelerate)
            {
                force = (32 + (tier + 1) * 2);
            }
            else
            {
                force = 20f;
            }
            // The force points along the body angle plus steering, and the same vector is applied
            // at both front points.
            vx = (float) (force * Math.sin(angle));
            vy = (float) (force * Math.cos(angle));

            // push at both front corners
            float sx = body.x;
            float sy = body.y;
            body.applyForce(sx + frontLeftDx, sy + frontLeftDy, vx, vy);
            body.applyForce(sx + frontRightDx, sy + frontRightDy, vx, vy);
        }

        // tier 4 gives max(50, 44) = 50; tier 6 gives 66.
        float maxTurn = Math.max(50f, tier * 11f);

        // A boosted car always passes 60 instead of maxTurn.
        super.integrate(timestep, boosted ? 60f : maxTurn);

        float sx = 0.5f * width;
        float sy = 0.5f * length;

        // corner points of the shape
        Body shape = this.shape;
        // The corners follow shape's angle and position, not body's.
        sinAngle = (float) Math.sin(shape.angle);
        cosAngle = (float) Math.cos(shape.angle);

        float cx = shape.x;
        float cy = shape.y;
        // At angle 0 with half sizes 3.5 and 6.5, the corners run (cx-6.5, cy+3.5), (cx-6.5,
        // cy-3.5), (cx+6.5, cy-3.5), (cx+6.5, cy+3.5), going round the rectangle.
        shape.cornerX[0] = cx + sx * sinAngle -  sy * cosAngle;
        shape.cornerY[0] = cy + sx * cosAngle +  sy * sinAngle;
        shape.cornerX[1] = cx - sx * sinAngle -  sy * cosAngle;
        shape.cornerY[1] = cy - sx * cosAngle +  sy * sinAngle;
        shape.cornerX[2] = cx - sx * sinAngle +  sy * cosAngle;
        shape.cornerY[2] = cy - sx * cosAngle -  sy * sinAngle;
        shape.cornerX[3] = cx + sx * sinAngle +  sy * cosAngle;
        shape.cornerY[3] = cy + sx * cosAngle -  sy * sinAngle;
    }
}

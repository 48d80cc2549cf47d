package cz.ixvovo.TraceMe.tracking;

/**
 * Constant-velocity Kalman filter for a single axis, with position and velocity as state; dt is
 * fixed at construction, not measured between calls.
 */
class KalmanFilter {

    private final double dt;
    private final double dtSquared;
    private final double dtSquaredHalf;
    private final double dtCubedHalf;
    private final double dt4Quarter;
    private final double posNoise;
    private final double posVelNoise;
    private final double velNoise;
    private final double accelNoise;

    // Estimate of the position
    private double estimate;
    // Velocity
    private double velocity;
    // Matrix P - State covariance
    private double variancePos;
    private double covariancePosVel;
    private double varianceVel;
    private double varianceAccel;

    /**
     * Constructor
     *
     * @param dt    the time interval in seconds
     * @param noise the process noise
     */
    public KalmanFilter(double dt, double noise) {
        this.dt = dt;
        dtSquared = dt * dt;
        dtSquaredHalf = dtSquared / 2D;
        dtCubedHalf = dtSquared * dt / 2D;
        dt4Quarter = dtSquared * dtSquared / 4D;
        double noiseSquared = noise * noise;
        // Process noise scales with powers of dt, e.g. dt 1 and noise 10 give posNoise 25,
        // posVelNoise 50, accelNoise 100.
        posNoise = dt4Quarter * noiseSquared;
        posVelNoise = dtCubedHalf * noiseSquared;
        velNoise = posVelNoise;
        accelNoise = noiseSquared * dtSquared;
        variancePos = posNoise;
        covariancePosVel = posVelNoise;
        varianceVel = velNoise;
        varianceAccel = accelNoise;
    }

    /**
     * Returns the current state estimate
     *
     * @return estimate
     */
    public double getEstimate() {
        return estimate;
    }

    /**
     * Time update (prediction)
     *
     * @param x_accel acceleration
     */
    public void predict(double x_accel) {
        estimate = estimate + velocity * dt + dtSquaredHalf * x_accel;
        velocity += dt * x_accel;
        // Update Matrix P - State covariance
        covariancePosVel += dt * varianceAccel;
        variancePos += dt * (varianceVel + covariancePosVel);
        varianceVel += dt * varianceAccel;
        varianceAccel += accelNoise;
        variancePos += posNoise;
        covariancePosVel += posVelNoise;
        varianceVel += velNoise;
    }


    /**
     * Measurement update (correction)
     *
     * @param measurement      the measured value
     * @param measurementNoise the measurement noise (standard deviation)
     */
    public void correct(double measurement,
                        double measurementNoise) {

        // Innovation
        double y_t = measurement - estimate;
        // Inverse of the innovation covariance
        double inverseS_t = 1.0 / (measurementNoise * measurementNoise + variancePos);

        // Compute Kalman gain factors
        double Kp_t = variancePos * inverseS_t;
        double Kv_t = inverseS_t * varianceVel;

        // Correct predicted state
        estimate += Kp_t * y_t;
        velocity += Kv_t * y_t;

        // Posteriori covariance update
        double oldVariancePos = variancePos;
        double oldCovariancePosVel = covariancePosVel;
        variancePos -= Kp_t * oldVariancePos;
        covariancePosVel -= Kp_t * oldCovariancePosVel;
        varianceVel -= Kv_t * oldVariancePos;
        varianceAccel -= Kv_t * oldCovariancePosVel;
    }

    /**
     * Sets the initial state estimate and covariance
     *
     * @param position the position to use for the initial state
     * @param velocity the velocity to use for the initial state
     * @param noise    the initial noise
     */
    public void init(double position, double velocity, double noise) {
        // Overwrites any earlier state; the covariance has the same shape as in the constructor
        // but is scaled by the given noise.
        this.estimate = position;
        this.velocity = velocity;
        double noiseSquared = noise * noise;
        variancePos = dt4Quarter * noiseSquared;
        covariancePosVel = dtCubedHalf * noiseSquared;
        varianceVel = covariancePosVel;
        varianceAccel = noiseSquared * dtSquared;
    }


    /**
     * Gets the estimated standard deviation
     *
     * @return the standard deviation
     */
    public double getStandardDeviation() {
        return Math.sqrt(varianceAccel / dtSquared);
    }
}

/*
 * Moves a value toward a target with a critically damped spring; callers set or snap the target
 * and call step each frame until it returns false.
 */
package com.galnelix.tvhome;

/** Small critically damped spring. */
final class MotionSpring {
    float value;
    float velocity;
    float target;
    private final float frequency;
    private final float tolerance;

    MotionSpring(float initial, float frequency, float tolerance) {
        value = target = initial;
        this.frequency = frequency;
        this.tolerance = tolerance;
    }

    void target(float value) { target = value; }

    void snap(float value) { target = this.value = value; velocity = 0; }

    /** Advances by the given seconds and snaps to the target once motion is within tolerance. */
    boolean step(float seconds) {
        // A zero or negative step changes nothing and only reports whether motion remains.
        if (seconds <= 0) return moving();
        // Closed-form solution x(t) = target + (delta + (v + ω·delta)·t)·e^(−ωt), exact for any
        // step size.
        double delta = value - target, temp = velocity + frequency * delta;
        double amount = Math.exp(-frequency * seconds);
        value = (float)(target + (delta + temp * seconds) * amount);
        velocity = (float)((velocity - frequency * temp * seconds) * amount);
        if (!moving()) { snap(target); return false; }
        return true;
    }

    private boolean moving() {
        // The velocity limit is tolerance × frequency, so a faster spring may settle with more
        // residual speed.
        return Math.abs(value - target) > tolerance || Math.abs(velocity) > tolerance * frequency;
    }
}

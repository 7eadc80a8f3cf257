/*
 * Holds the pair computeFling returns: the interpolated curve value and the slope of the segment
 * it falls in.
 */
package app.motion;

public final class FlingResult {
    public final float distanceCoefficient;
    public final float velocityCoefficient;

    public FlingResult(float distanceCoefficient, float velocityCoefficient) {
        this.distanceCoefficient = distanceCoefficient;
        this.velocityCoefficient = velocityCoefficient;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof FlingResult)) {
            return false;
        }
        FlingResult flingResult = (FlingResult) other;
        // Float.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==, so
        // equals stays consistent with Float.hashCode.
        return Float.compare(this.distanceCoefficient, flingResult.distanceCoefficient) == 0 && Float.compare(this.velocityCoefficient, flingResult.velocityCoefficient) == 0;
    }

    @Override
    public int hashCode() {
        // Combines both hashes with the usual 31 multiplier, so swapping the two values usually
        // changes the hash.
        return Float.hashCode(this.velocityCoefficient) + (Float.hashCode(this.distanceCoefficient) * 31);
    }

    @Override
    public String toString() {
        StringBuilder t = new StringBuilder("FlingResult(distanceCoefficient=");
        t.append(this.distanceCoefficient);
        t.append(", velocityCoefficient=");
        return A.e_2.g(t, this.velocityCoefficient, ')');
    }
}

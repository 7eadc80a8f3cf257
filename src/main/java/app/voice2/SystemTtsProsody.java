/*
 * Immutable pair of integer rate and pitch with value equality, hashing and text built over both
 * fields.
 */
package app.voice2;

import format.Formatting;

public final class SystemTtsProsody {
    public final int pitch;
    public final int rate;

    /**
     * Rate comes first, then pitch; both are stored as given, with no range checks.
     */
    public SystemTtsProsody(int rate, int pitch) {
        this.rate = rate;
        this.pitch = pitch;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SystemTtsProsody)) {
            return false;
        }
        SystemTtsProsody systemTtsProsody = (SystemTtsProsody)obj;
        return this.rate == systemTtsProsody.rate && this.pitch == systemTtsProsody.pitch;
    }

    @Override
    public final int hashCode() {
        // For example, rate 2 and pitch 3 hash to 2 * 31 + 3 = 65, so equal pairs always hash
        // equal.
        int result = Integer.hashCode(this.rate) * 0x1F;
        return this.pitch + result;
    }

    @Override
    public final String toString() {
        return Formatting.appendField(new StringBuilder().append("SystemTtsProsody(rate=").append(this.rate).append(", pitch="), this.pitch, ')');
    }
}

/*
 * Value holder for a folder record made of a long start, an int block count and an int compression
 * code. Equality, hashing and text all use these three fields.
 */
package app.voice2;

import format.Formatting;
import stream.HashHelper;

public final class CabFolder {
    public final long start;
    public final int blockCount;
    public final int compression;

    public CabFolder(int blockCount, int compression, long start) {
        this.start = start;
        this.blockCount = blockCount;
        this.compression = compression;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CabFolder)) {
            return false;
        }
        CabFolder cabFolder = (CabFolder)obj;
        return this.start == cabFolder.start && this.blockCount == cabFolder.blockCount && this.compression == cabFolder.compression;
    }

    @Override
    public final int hashCode() {
        // The hash of start is multiplied by 31 and folded with blockCount through
        // HashHelper.combine, then the hash of compression is added. Every field compared in
        // equals feeds the hash, so equal folders hash equal.
        return Integer.hashCode(this.compression) + HashHelper.combine(this.blockCount, Long.hashCode(this.start) * 0x1F, 0x1F);
    }

    @Override
    public final String toString() {
        // Builds CabFolder(start=..., blockCount=..., compression=...), with appendField given the
        // compression value and the closing parenthesis.
        return Formatting.appendField(new StringBuilder().append("CabFolder(start=").append(this.start).append(", blockCount=").append(this.blockCount).append(", compression="), this.compression, ')');
    }
}

/*
 * Value pair of file lists, roots and failures, compared and hashed by list contents rather than
 * identity.
 */
package app.voice2;

import java.io.File;
import java.util.List;

public final class PartialResult {
    public final List<File> failures;
    public final List<File> roots;

    /**
     * The constructor takes roots first and failures second, though the fields are declared the
     * other way round.
     */
    public PartialResult(List<File> list, List<File> list2) {
        this.roots = list;
        this.failures = list2;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PartialResult)) {
            return false;
        }
        PartialResult partialResult = (PartialResult)obj;
        return this.roots.equals(partialResult.roots) && this.failures.equals(partialResult.failures);
    }

    @Override
    public final int hashCode() {
        int result = this.roots.hashCode();
        // The hash is failures.hashCode() plus 31 times roots.hashCode(), covering the same two
        // lists that equals compares.
        return this.failures.hashCode() + result * 0x1F;
    }

    @Override
    public final String toString() {
        return "Partial(roots=" + this.roots + ", failures=" + this.failures + ')';
    }
}

// Adapter: androidx.compose.runtime.Composer under an invented readable name: the real Composer's members
// plus isSkipping, endGroup and changedFlag. H.p_2 (the minified name) extends it, so one wrapper serves
// the project's classes of both kinds.
package runtime;

import androidx.compose.runtime.Composer;

public abstract class UiComposer extends H.DelegatingComposer {
    protected UiComposer(Composer composer) {
        super(composer);
    }

    public boolean isSkipping() {
        return composer.getSkipping();
    }

    /** Ends a node (true) or a group (false). */
    public void endGroup(boolean node) {
        if (node) composer.endNode(); else composer.endReplaceGroup();
    }

    public boolean changedFlag(boolean value) {
        return composer.changed(value);
    }
}

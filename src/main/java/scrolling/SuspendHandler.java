package scrolling;

import coroutines.SuspendFrame;
import functions.Clock;
import node.LayoutScope;

/**
 * Implementations return either the coroutine suspension marker or a finished value such as
 * Unit.
 */
public interface SuspendHandler {
    Object run(LayoutScope layoutScope, Clock boundsProvider, SuspendFrame continuation);
}

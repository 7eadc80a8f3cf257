// Adapter: androidx.lifecycle.LifecycleEventObserver under a minified name.
package b

interface g_2 : androidx.lifecycle.LifecycleEventObserver

/*
 * Reloads user dictionary entries from a store and publishes them into a mutable state, as a
 * two-argument suspend block. create builds a fresh instance that carries the same store and
 * states plus the given scope and completion, and invoke runs that instance's invokeSuspend at
 * once. The reload runs only while loadEnabledState holds true. If the reload fails, the store's
 * current entries are published instead.
 */
package app.voice.ui;

import java.util.LinkedHashMap;
import java.util.List;

import base.Outcome;
import kotlin.Unit;
import continuation.Resumable;
import coroutine.SuspendBlock;
import app.dictionary.UserDictionaryStore;
import functions.BinaryFunction;
import helpers.Common;
import runtime.MutableValue;
import runtime.ReadableValue;
import scope.TaskScope;

public final class CacheLoadSuspend extends SuspendBlock implements BinaryFunction {
    public Object scope;
    public final MutableValue loadEnabledState;
    public final UserDictionaryStore dictionaryStore;
    public final MutableValue entriesState;

    public CacheLoadSuspend(MutableValue loadEnabledState, UserDictionaryStore dictionaryStore,
            MutableValue entriesState, Resumable completion) {
        super(2, completion);
        this.loadEnabledState = loadEnabledState;
        this.dictionaryStore = dictionaryStore;
        this.entriesState = entriesState;
    }

    @Override
    public final Resumable create(Object scope, Resumable completion) {
        UserDictionaryStore dictionaryStore = this.dictionaryStore;
        MutableValue entriesState = this.entriesState;
        // A new instance per call keeps each run's scope on its own object, so two runs started
        // from the same block never share the scope field.
        CacheLoadSuspend task = new CacheLoadSuspend(loadEnabledState, dictionaryStore, entriesState, completion);
        task.scope = scope;
        return task;
    }

    @Override
    public final Object invoke(Object o1, Object o3) {
        // The value returned by invokeSuspend is dropped; callers always get Unit.
        CacheLoadSuspend task = (CacheLoadSuspend) create((TaskScope) o1, (Resumable) o3);
        Unit unit = Unit.INSTANCE;
        task.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        Common.throwOnFailure(result);
        TaskScope scope = (TaskScope) this.scope;
        ReadableValue loadEnabledState = this.loadEnabledState;
        LinkedHashMap cache = VoiceSettingsScreensKt.cache;
        // When the flag is false the block returns Unit without touching entriesState or the
        // store.
        if ((Boolean) loadEnabledState.getValue()) {
            MutableValue entriesState = this.entriesState;
            UserDictionaryStore dictionaryStore = this.dictionaryStore;
            Object entries;
            try {
                // Locking on the store serialises reloads that share it, so two runs never call
                // reload on the same store at the same time.
                synchronized (dictionaryStore) {
                    entries = dictionaryStore.reload();
                }
            } catch (Throwable e) {
                // A thrown reload becomes a failure value instead of propagating, so the fallback
                // check below still runs and entriesState is always set while loading is enabled.
                entries = Common.createFailure(e);
            }
            // Fall back to the entries already held by the store when loading failed
            UserDictionaryStore store = this.dictionaryStore;
            entriesState.setValue((List) (Outcome.exceptionOrNull(entries) != null ? store.getEntries() : entries));
        }
        return Unit.INSTANCE;
    }
}

package com.nuance.android.vocalizer;

import android.content.res.AssetFileDescriptor;

/** Stand-in (the legacy engine's Java API is a device here): where the engine reads a voice pack. */
public interface VocalizerExternalDataProvider {
    /** The pack's header text, naming its voices and their components. */
    String getHeaders();

    /** The data file of a component ("synth/bet3"), or null when the pack lacks it. */
    AssetFileDescriptor openDataFile(String name);
}

package com.nuance.android.vocalizer;

/** Stand-in (the legacy engine's Java API is a device here): told when a speak request ends. */
public interface VocalizerListener {
    /** status: 0 spoken, {@link VocalizerEngine#STOPPED} stopped, negative failed. */
    void onSpeakCompleted(String id, int status);
}

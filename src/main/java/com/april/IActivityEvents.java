/*
 * Declares how plug-ins register callbacks for the activity's creation, which get the saved state,
 * and for its destruction.
 */
package com.april;

import android.os.Bundle;

import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Lets plug-ins run code when the engine's activity is created or destroyed. Callbacks return
 * null.
 */
public interface IActivityEvents
{
    void registerOnCreate(Function<Bundle, Void> callback);

    void registerOnDestroy(Supplier<Void> callback);
}

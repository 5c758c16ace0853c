/* Stand-in for Gson's internal ObjectConstructor, as SourceAdapter implements it. */
package com.google.gson.internal;

public interface ObjectConstructor {
    Object construct();
}

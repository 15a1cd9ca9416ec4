// Stand-in for the Airship SDK's JsonMap (com.urbanairship.json.JsonMap), which no registry here
// serves; only the type that EmailRegistrationOptions.options takes. It talks to no network and
// keeps an unmodifiable copy of what it is given.
package com.urbanairship.json;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class JsonMap {

    private final Map<String, Object> map;

    public JsonMap(@Nullable Map<String, ?> map) {
        this.map = map == null ? Collections.emptyMap() : Collections.unmodifiableMap(new HashMap<>(map));
    }
}

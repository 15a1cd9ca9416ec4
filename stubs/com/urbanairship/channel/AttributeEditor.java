// Stand-in for the Airship SDK's AttributeEditor (com.urbanairship.channel.AttributeEditor), which
// no registry here serves. It talks to no network: apply() writes the collected changes into the
// attributes of the contact that made the editor.
package com.urbanairship.channel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.LinkedHashMap;
import java.util.Map;

public class AttributeEditor {

    private final Map<String, String> mTarget;
    /** Pending changes in order; a null value removes the attribute. */
    private final Map<String, String> mChanges = new LinkedHashMap<>();

    public AttributeEditor(@NonNull Map<String, String> target) {
        mTarget = target;
    }

    @NonNull
    public AttributeEditor setAttribute(@NonNull String key, @Nullable String value) {
        mChanges.put(key, value);
        return this;
    }

    public void apply() {
        for (Map.Entry<String, String> change : mChanges.entrySet()) {
            if (change.getValue() == null) {
                mTarget.remove(change.getKey());
            } else {
                mTarget.put(change.getKey(), change.getValue());
            }
        }
        mChanges.clear();
    }
}

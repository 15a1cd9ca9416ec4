// Stand-in for the Airship SDK's JsonMap (com.urbanairship.json.JsonMap), which no registry here
// serves; only the type that EmailRegistrationOptions.options takes. It talks to no network.
package com.urbanairship.json;

public final class JsonMap {
}

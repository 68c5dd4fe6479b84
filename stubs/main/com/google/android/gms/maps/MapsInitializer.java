// Stand-in for Google Maps' MapsInitializer: the real one binds to Google Play services, which
// Robolectric lacks; the in-memory map of this stand-in needs no set-up.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static void initialize(Context context) {
    }
}

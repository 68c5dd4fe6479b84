// Stand-in glue: Robolectric's LocationManager has no test providers, so this shadow gives them:
// a location set on a test provider becomes that provider's location, and, as on a phone, only
// an app chosen as mock location app in the developer settings may add one.
package standin;

import android.location.Location;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

@Implements(LocationManager.class)
public class ShadowMockLocationManager extends ShadowLocationManager {
    /** Whether the app is the mock location app; a phone's default is that it is not. */
    public static volatile boolean mockLocationApp = false;

    private void checkMockLocationApp() {
        if (!mockLocationApp) throw new SecurityException("com.obdetia.skypro is not the mock location app");
    }

    @Implementation
    protected void addTestProvider(String provider, boolean requiresNetwork, boolean requiresSatellite,
                                   boolean requiresCell, boolean hasMonetaryCost, boolean supportsAltitude,
                                   boolean supportsSpeed, boolean supportsBearing, int powerRequirement, int accuracy) {
        checkMockLocationApp();
        setProviderEnabled(provider, false);
    }

    @Implementation
    protected void setTestProviderEnabled(String provider, boolean enabled) {
        checkMockLocationApp();
        setProviderEnabled(provider, enabled);
    }

    @Implementation
    protected void setTestProviderLocation(String provider, Location location) {
        checkMockLocationApp();
        simulateLocation(provider, location);
    }

    @Implementation
    protected void removeTestProvider(String provider) {
        checkMockLocationApp();
        setProviderEnabled(provider, false);
        setLastKnownLocation(provider, null);
    }
}

// Stand-in for Google Play services (the host app behind play-services-location, not on these
// machines): a Robolectric shadow of LocationServices whose FusedLocationProviderClient delivers the
// fixes of Android's LocationManager (simulated by Robolectric) to the app's unchanged calls.
// Registered for every run in src/test/resources/robolectric.properties.
package ncheck.stub;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocationServices.class)
public class PlayServicesLocation {

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return client(activity);
    }

    /** Only the two calls the app makes: requestLocationUpdates(request, callback, looper) and removeLocationUpdates(callback). */
    private static FusedLocationProviderClient client(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Map<LocationCallback, LocationListener> listeners = new HashMap<>();
        return (FusedLocationProviderClient) Proxy.newProxyInstance(PlayServicesLocation.class.getClassLoader(),
                new Class<?>[]{FusedLocationProviderClient.class}, (proxy, method, args) -> {
                    if (method.getName().equals("requestLocationUpdates") && args.length == 3 && args[1] instanceof LocationCallback) {
                        // Play services refuses location requests from an app without a location permission
                        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            throw new SecurityException("No location permission");
                        }
                        LocationCallback callback = (LocationCallback) args[1];
                        LocationListener listener = location -> callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
                        listeners.put(callback, listener);
                        // The LocationRequest in args[0] is ignored: updates come from the GPS
                        // provider alone, with no minimum time or distance, whereas the real
                        // client follows the request's priority and interval.
                        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener, (Looper) args[2]);
                        Location last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        if (last != null) {
                            listener.onLocationChanged(last);
                        }
                        return Tasks.forResult(null);
                    }
                    if (method.getName().equals("removeLocationUpdates") && args[0] instanceof LocationCallback) {
                        LocationListener listener = listeners.remove(args[0]);
                        if (listener != null) {
                            manager.removeUpdates(listener);
                        }
                        return Tasks.forResult(null);
                    }
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "FusedLocationProviderClient stand-in";
                    }
                    // Every other client method, such as getLastLocation, throws here, while the
                    // real client serves them.
                    throw new UnsupportedOperationException(method.getName() + " is not served by the Play services stand-in");
                });
    }
}

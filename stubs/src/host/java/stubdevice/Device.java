// Stand-in for the device parts that the Android host here (Robolectric) lacks: sets them up for the app.
package stubdevice;

import android.app.Application;
import android.provider.CalendarContract;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Sets up the device's calendar provider (CalendarProvider, authority com.android.calendar) for the
 * running application, as a device has it. The device's Geocoder is GeocoderShadow, which
 * robolectric.properties puts in force. The start calls setUp() before the launcher activity opens,
 * and the tests make the same call.
 */
public final class Device {

    private static Application setUpFor;

    private Device() {
    }

    /** Registers the calendar provider once for each application the host starts. */
    public static void setUp() {
        if (setUpFor != RuntimeEnvironment.getApplication()) {
            Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
            setUpFor = RuntimeEnvironment.getApplication();
        }
    }
}

/*
 * Checks that DeviceSettings.updateDevice returns false for a reply equal to the registered one,
 * and true when a setting, a person field or a restricted location differs. Every case registers a
 * fresh reply() first and then changes one field of another fresh copy. The cases therefore don't
 * build on each other, and it is equal content, not the same object, that must count as unchanged.
 */
package com.pelnenor.ncheckcloud.util;

import static org.junit.Assert.*;

import com.pelnenor.ncheckcloud.logic.communication.bo.DeviceView;
import com.pelnenor.ncheckcloud.logic.communication.bo.Person;
import com.pelnenor.ncheckcloud.logic.communication.bo.RestrictedLocation;
import com.pelnenor.ncheckcloud.logic.communication.bo.SettingsKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest {

    // The same reply each time it is built
    private static DeviceView reply() {
        DeviceView view = new DeviceView();
        Person person = new Person();
        person.setThumbnail(new byte[]{1, 2});
        view.setPerson(person);
        // Only the first SettingsKey is used; it is "1" here and becomes "0" in the first change
        // below.
        view.getSettings().put(SettingsKey.values()[0].name(), "1");
        view.getRestrictedLocations().add(new RestrictedLocation());
        return view;
    }

    @Test
    public void updateReportsChangedSettingsPersonOrLocations() {
        DeviceSettings.registerDevice(reply());
        assertFalse(DeviceSettings.updateDevice(reply()));
        String key = SettingsKey.values()[0].name();
        for (Consumer<DeviceView> change : Arrays.<Consumer<DeviceView>>asList(v -> v.getSettings().put(key, "0"),
                v -> v.getPerson().setEmail("ann@example.org"), v -> v.getRestrictedLocations().get(0).setRadius(50))) {
            DeviceSettings.registerDevice(reply());
            DeviceView view = reply();
            change.accept(view);
            assertTrue(DeviceSettings.updateDevice(view));
        }
    }
}

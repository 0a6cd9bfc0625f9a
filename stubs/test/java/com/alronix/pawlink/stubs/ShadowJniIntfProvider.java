package com.alronix.pawlink.stubs;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Part of the libADPL stand-in: registers ShadowJniIntf with Robolectric (found through
 * META-INF/services), has com.prirotro.adpl instrumented so the shadow replaces JniIntf's native
 * methods, and resets the shadow after every test (Robolectric calls the resetters of the shadows
 * that providers list, not of shadows named only in robolectric.properties).
 */
public class ShadowJniIntfProvider implements ShadowProvider {
    @Override
    public void reset(ClassTracker tracker) {
        ShadowJniIntf.reset();
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[] {"com.prirotro.adpl"};
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Collections.singletonList(
                new AbstractMap.SimpleImmutableEntry<>("com.prirotro.adpl.JniIntf", ShadowJniIntf.class.getName()));
    }
}

/*
 * Checks that Assertion.assertThat throws AssertionException only on a false condition, and that
 * assert and debug levels are read from system properties named after the class or its package
 * followed by ".assert" or ".debug".
 */
package com.dorroto;

import static org.junit.Assert.*;

import org.junit.Test;

public class AssertionTest {

    @Test
    public void failedAssertionThrows() {
        Assertion.assertThat(true, "unused");
        try {
            Assertion.assertThat(false, "owner == null");
            fail();
        }
        catch (AssertionException expected) {
        }
        try {
            Assertion.assertThat(false);
            fail();
        }
        catch (AssertionException expected) {
        }
    }

    @Test
    public void levelsComeFromNearestProperty() {
        String name = AssertionTest.class.getName();
        try {
            // With none of these properties set, asserting is on and debugging is off.
            assertTrue(Assertion.isAsserting(AssertionTest.class));
            assertFalse(Debug.isDebugging(AssertionTest.class));
            // The package-wide properties apply because no property is set for this class itself.
            System.setProperty("com.dorroto.assert", "0");
            System.setProperty("com.dorroto.debug", "80");
            // A level of 0 turns asserting off, and 80 becomes the debug level as it stands.
            assertFalse(Assertion.isAsserting(AssertionTest.class));
            assertEquals(80, Debug.getDebugLevel(AssertionTest.class, 0));
            // The class's own setting wins over its package's.
            System.setProperty(name + ".assert", "50");
            assertEquals(50, Assertion.getAssertLevel(AssertionTest.class, 0));
            // A value that is no integer is logged as a warning, and the default is used.
            System.setProperty(name + ".assert", "high");
            assertEquals(Assertion.MEDIUM, Assertion.getAssertLevel(AssertionTest.class, Assertion.MEDIUM));
        }
        finally {
            // Clearing the properties keeps them from leaking into other tests that run in the
            // same JVM.
            System.clearProperty("com.dorroto.assert");
            System.clearProperty("com.dorroto.debug");
            System.clearProperty(name + ".assert");
        }
    }
}

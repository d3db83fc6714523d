/*
 * The tests fix how BootConfiguration.load layers its sources over a defaults Properties object
 * for a named configuration. Only keys starting with one of the given prefixes are kept. The
 * second test shows that a loader chain that yields nothing leaves a result equal to the defaults.
 */
package ch.ralleren.ibus.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Properties;
import org.junit.Test;

public class BootConfigurationTest {
    /**
     * Keys outside these prefixes, such as "other.setting" and "unrelated.setting", must be
     * dropped.
     */
    private static final String[] DOMAIN = { "ibus.app", "ibus.addr", "ibus.log", "ibus.url" };

    @Test
    public void laterLoadersOverrideEarlierOnesWithinTheDomain() {
        Properties defaults = new Properties();
        defaults.setProperty("ibus.url.default", "kept");
        defaults.setProperty("ibus.log.level", "info");
        // The finally block clears both system properties, since they are global to the JVM and
        // would leak into later tests.
        System.setProperty("ibus.app.name", "fromcmdl");
        System.setProperty("unrelated.setting", "x");
        try {
            // "warn" and "areahost" are not set in this test, so they must come from the sources
            // that the "test" configuration reads.
            Properties p = BootConfiguration.load(defaults, "test", DOMAIN);
            assertEquals("kept", p.getProperty("ibus.url.default"));
            assertEquals("warn", p.getProperty("ibus.log.level"));      // file over default
            assertEquals("areahost", p.getProperty("ibus.addr.host"));  // areafile over file
            assertEquals("fromcmdl", p.getProperty("ibus.app.name"));   // system property over file
            // This key lies outside DOMAIN, so it must be absent whichever source holds it.
            assertNull(p.getProperty("other.setting"));
            assertNull(p.getProperty("unrelated.setting"));
        } finally {
            System.clearProperty("ibus.app.name");
            System.clearProperty("unrelated.setting");
        }
    }

    @Test
    public void unknownLoadersAndMissingFilesLeaveTheDefaults() {
        // In the chain, "nosuch" names a factory class that does not exist and "unknown" has no
        // factory entry. cmdlfile is pointed at a missing file, and none of these may throw.
        BootConfiguration.CFG.setProperty("ibus.config.broken.loader", "nosuch:unknown:cmdlfile:areafile");
        BootConfiguration.CFG.setProperty("ibus.config.nosuch.factory", "no.such.Factory");
        System.setProperty("ibus.config.cmdlfile.name", "/missing.txt");
        try {
            Properties defaults = new Properties();
            defaults.setProperty("ibus.log.level", "info");
            Properties p = BootConfiguration.load(defaults, "broken", DOMAIN);
            // Equal to the defaults means nothing was added and nothing was dropped.
            assertEquals(defaults, p);
        } finally {
            System.clearProperty("ibus.config.cmdlfile.name");
        }
    }
}

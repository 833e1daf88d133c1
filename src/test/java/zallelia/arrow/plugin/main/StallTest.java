/*
 * Checks that a launch left at create, never resumed, reports travou by itself after 150 s.
 */
package zallelia.arrow.plugin.main;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StallTest extends AppRun {
    @Test public void launchNeverResumedSendsTravouAfter150s() throws Exception {
        long t0 = System.currentTimeMillis();
        run().create();
        report("travou", 170);
        assertTrue(System.currentTimeMillis() - t0 >= 150000);
    }
}

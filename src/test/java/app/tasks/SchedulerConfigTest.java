/*
 * Checks computeNextDelay with a 1000 ms base and a 60000 ms maximum. Attempt 1 gives 1000,
 * attempt 3 gives 10905, and the flag turns 10905 into 59.
 */
package app.tasks;

import static org.junit.Assert.assertEquals;

import app.jobs.SchedulerJob;
import java.util.HashMap;
import org.junit.Test;

public class SchedulerConfigTest {
    @Test
    public void delayBacksOffBetweenFloorAndMax() {
        HashMap values = new HashMap();
        values.put(SchedulerJob.DEFAULT, new BackoffValues(1000, 60000));
        SchedulerConfig c = new SchedulerConfig(() -> 0L, values);
        SchedulerJob j = SchedulerJob.DEFAULT;
        assertEquals(1000, c.computeNextDelay(j, 0, 1, false));
        assertEquals(10905, c.computeNextDelay(j, 0, 3, false));
        assertEquals(59, c.computeNextDelay(j, 0, 3, true));
        // A second argument of 30000 becomes the delay itself.
        assertEquals(30000, c.computeNextDelay(j, 30000, 1, false));
        // 90000 exceeds the maximum, so the delay is capped at 60000.
        assertEquals(60000, c.computeNextDelay(j, 90000, 1, false));
    }
}

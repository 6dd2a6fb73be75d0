/*
 * Tests three things: ChannelHandler's pruning of stored daily usage, its case 6 element filter,
 * and AppListUtil.filterPackages. The expected maps show set entries cut down to today's stamp,
 * emptied entries removed, and other values untouched. The active count is set to the number of
 * keys still holding today, or removed when that number is zero.
 */
package app.vpn;

import static org.junit.Assert.*;

import coroutines.CoroutineElement;
import coroutinecontext.ContextElement;
import java.util.*;
import org.junit.Test;
import preferences.MutablePreferences;
import preferences.PreferenceKey;
import usage.DailyUsage;

public class HeartbeatFilterTest {
    /**
     * A stamp far in the past, so it never equals today.
     */
    static final String OLD = "2000-01-01";

    Map prune(Object... keysAndValues) {
        MutablePreferences prefs = new MutablePreferences(new HashMap());
        // Steps by two: even indices are keys and odd ones their values; an odd argument count
        // fails on the last index.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            prefs.set((PreferenceKey) keysAndValues[i], keysAndValues[i + 1]);
        }
        new ChannelHandler(new DailyUsage()).invoke(prefs);
        return prefs.asMap();
    }

    @Test
    public void keepsOnlyTodayPerSdkAndCount() {
        String today = DailyUsage.dayStamp(System.currentTimeMillis());
        PreferenceKey a = new PreferenceKey("a"), b = new PreferenceKey("b"), other = new PreferenceKey("o");
        assertEquals(Map.of(a, Set.of(today), other, "x", DailyUsage.ACTIVE_COUNT_KEY, 1L),
                prune(a, Set.of(today, OLD), b, Set.of(OLD), other, "x"));
    }

    @Test
    public void countRemovedAtZero() {
        assertEquals(Map.of(), prune(DailyUsage.ACTIVE_COUNT_KEY, 3L, new PreferenceKey("b"), Set.of(OLD)));
    }

    @Test
    public void filterPackagesTrimsAndValidates() {
        // "a." plus 253 characters makes 255, which is accepted; one more character is rejected.
        String max = "a." + "b".repeat(253);
        // The expected result drops null, trims spaces, and keeps only dotted names; "ab", "com",
        // "1a.b", "a..b" and "a.b-c" are all refused.
        assertEquals(List.of("com.a", "a.b", max), AppListUtil.filterPackages(Arrays.asList(
                null, " com.a ", "a.b", "ab", "com", "1a.b", "a..b", "a.b-c", max, max + "b")));
    }

    @Test
    public void defaultKindKeepsOnlyCoroutineElements() {
        CoroutineElement element = new CoroutineElement() { };
        // Case 6 returns coroutine elements unchanged and null for any other context element.
        assertSame(element, new ChannelHandler(6).invoke(element));
        assertNull(new ChannelHandler(6).invoke(new ContextElement() { }));
    }
}

/*
 * A single Kotlin Function1 whose invoke picks its behaviour from the integer kind: trim a string,
 * validate a package name, log an error, prune daily-usage preferences, test for null, pass a
 * value through, or narrow a context element. Kinds 0, 1, 4 and 5 are the steps of
 * AppListUtil.filterPackages. The DailyUsage constructor selects kind 3, and any kind outside 0 to
 * 5 reaches the default branch.
 */
package app.vpn;

import android.util.Log;

import java.util.Map;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class ChannelHandler implements Function1 {
    public final int kind;

    /**
     * The argument is not stored; it only selects kind 3.
     */
    public ChannelHandler(usage.DailyUsage dailyUsage) {
        this.kind = 3;
    }

    @Override
    public final Object invoke(Object obj) {
        // Each case casts obj to the type it expects, so a value of the wrong type for the kind
        // throws ClassCastException.
        switch (this.kind) {
            case 0:
                String str = (String) obj;
                return StringsKt.trim(str).toString();
            case 1:
                String packageName = (String) obj;
                int length = packageName.length();
                boolean valid = false;
                // Length must lie between 3 and 255 inclusive before the regex runs; "a.b" (length
                // 3) passes and matches, while a 256-character name is rejected without matching.
                if (3 <= length && length < 256) {
                    Regex pattern = AppListUtil.PACKAGE_NAME_PATTERN;
                    if (pattern.matches(packageName)) {
                        valid = true;
                    }
                }
                return Boolean.valueOf(valid);
            case 2:
                String message = (String) obj;
                Log.e("GoStd", message);
                return Unit.INSTANCE;
            // Each Set-valued preference that contains today's stamp is replaced by a set holding
            // only today, and every other Set-valued entry is removed. The number kept is then
            // written under ACTIVE_COUNT_KEY, or that key is removed when none remain. For
            // example, three sets of which one contains today leave one entry and a count of 1.
            case 3:
                preferences.MutablePreferences prefs = (preferences.MutablePreferences) obj;
                preferences.PreferenceKey countKey = usage.DailyUsage.ACTIVE_COUNT_KEY;
                Map map = prefs.asMap();
                Map rawMap = prefs.preferencesMap;
                long activeCount = 0;
                for (Object item : map.entrySet()) {
                    Map.Entry entry = (Map.Entry) item;
                    if (!(entry.getValue() instanceof Set)) {
                        continue;
                    }
                    preferences.PreferenceKey key = (preferences.PreferenceKey) entry.getKey();
                    Set days = (Set) entry.getValue();
                    String today = usage.DailyUsage.dayStamp(System.currentTimeMillis());
                    if (!days.contains(today)) {
                        // entries without today's stamp are dropped
                        prefs.checkNotFrozen();
                        rawMap.remove(key);
                        continue;
                    }
                    prefs.set(key, Set.of(today));
                    activeCount++;
                }
                if (activeCount == 0) {
                    prefs.checkNotFrozen();
                    rawMap.remove(countKey);
                } else {
                    prefs.set(countKey, Long.valueOf(activeCount));
                }
                return null;
            case 4:
                // Yields TRUE for null; filterPackages pairs it with a FilteringSequence that
                // keeps only elements where the predicate is false, so nulls are dropped.
                return Boolean.valueOf((obj) == null);
            case 5:
                return obj;
            default:
                // Returns the element only when it is a CoroutineElement, otherwise null.
                coroutinecontext.ContextElement element2 = (coroutinecontext.ContextElement) obj;
                return element2 instanceof coroutines.CoroutineElement ? (coroutines.CoroutineElement) element2 : null;
        }
    }

    public ChannelHandler(int kind) {
        this.kind = kind;
    }
}

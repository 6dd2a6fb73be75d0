/*
 * Queries the package manager for launcher activities and turns each distinct package, other than
 * the caller's own, into a map holding its package name, display label and a system flag.
 * filterPackages builds a lazy Kotlin sequence pipeline from ChannelHandler function objects
 * chosen by kind: 4 tests for null, 0 trims, 1 validates and 5 passes values through. It then
 * materializes the result into a list. PACKAGE_NAME_PATTERN is shared with ChannelHandler kind 1,
 * which matches names against it.
 */
package app.vpn;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.sequences.FilteringSequence;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import kotlin.sequences.TransformingSequence;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public abstract class AppListUtil {
    /**
     * Needs at least two dot-separated segments, each starting with a letter followed by letters,
     * digits or underscores, and Regex.matches requires the whole string to match;
     * "com.example_app" matches, while "example" and "com.1app" do not.
     */
    public static final Regex PACKAGE_NAME_PATTERN = new Regex("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+");

    /**
     * Returns a raw list of maps keyed "package", "label" and "system", in the order the query
     * returns them, with one entry per package even when a package has several launcher
     * activities.
     */
    public static ArrayList installedLaunchableApps(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Intent launcherIntent = new Intent("android.intent.action.MAIN").addCategory("android.intent.category.LAUNCHER");
        // Android 13 (TIRAMISU) and later need the ResolveInfoFlags overload and older releases
        // take the int overload; both pass no flags.
        List<ResolveInfo> resolveInfos = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? packageManager.queryIntentActivities(launcherIntent, PackageManager.ResolveInfoFlags.of(0L)) : packageManager.queryIntentActivities(launcherIntent, 0);
        HashSet seenPackages = new HashSet();
        ArrayList apps = new ArrayList();
        for (ResolveInfo resolveInfo : resolveInfos) {
            ActivityInfo activityInfo = resolveInfo.activityInfo;
            if (activityInfo != null) {
                ApplicationInfo applicationInfo = activityInfo.applicationInfo;
                if (applicationInfo != null) {
                    String packageName = applicationInfo.packageName;
                    // The caller's own package is skipped, and seenPackages.add returns false for
                    // a package already seen, which drops duplicates coming from extra launcher
                    // activities.
                    if (packageName != null && !packageName.equals(context.getPackageName()) && seenPackages.add(packageName)) {
                        String label = packageName;
                        try {
                            // If loading the label throws, label keeps the package name; a label
                            // that is empty after trimming also falls back to the package name
                            // when the map is built.
                            label = StringsKt.trim(applicationInfo.loadLabel(packageManager).toString()).toString();
                        } catch (Exception ignored) {
                        }
                        // "system" means preinstalled and never updated (FLAG_SYSTEM without FLAG_UPDATED_SYSTEM_APP)
                        apps.add(MapsKt.mapOf(new Pair[]{new Pair("package", packageName), new Pair("label", label.length() != 0 ? label : packageName), new Pair("system", Boolean.valueOf((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 && (applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0))}));
                    }
                }
            }
        }
        return apps;
    }

    /**
     * Drops null entries, trims the rest and keeps only well-formed package names.
     */
    public static List filterPackages(List list) {
        Sequence source = CollectionsKt.asSequence(list);
        ChannelHandler isNull = new ChannelHandler(4);
        FilteringSequence nonNull = new FilteringSequence(source, false, isNull);
        ChannelHandler trimmer = new ChannelHandler(0);
        TransformingSequence trimmed = new TransformingSequence(nonNull, trimmer);
        ChannelHandler isValid = new ChannelHandler(1);
        FilteringSequence valid = new FilteringSequence(trimmed, true, isValid);
        ChannelHandler identity = new ChannelHandler(5);
        TransformingSequence result = new TransformingSequence(valid, identity);
        return SequencesKt.toList(result);
    }
}

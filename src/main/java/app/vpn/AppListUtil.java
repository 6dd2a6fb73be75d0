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

import collections.IterableSequence;
import collections.Maps;

public abstract class AppListUtil {
    public static final text.Regex PACKAGE_NAME_PATTERN = new text.Regex();

    /**
     * Returns one map per package that has a launcher activity, excluding this app. When a package
     * has several launcher activities, only the first is kept.
     */
    public static ArrayList installedLaunchableApps(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Intent launcherIntent = new Intent("android.intent.action.MAIN").addCategory("android.intent.category.LAUNCHER");
        // API 33 and later need the ResolveInfoFlags overload; older releases take int flags.
        List<ResolveInfo> resolveInfos = Build.VERSION.SDK_INT >= 33 ? packageManager.queryIntentActivities(launcherIntent, PackageManager.ResolveInfoFlags.of(0L)) : packageManager.queryIntentActivities(launcherIntent, 0);
        HashSet seenPackages = new HashSet();
        ArrayList apps = new ArrayList();
        for (ResolveInfo resolveInfo : resolveInfos) {
            ActivityInfo activityInfo = resolveInfo.activityInfo;
            if (activityInfo != null) {
                ApplicationInfo applicationInfo = activityInfo.applicationInfo;
                if (applicationInfo != null) {
                    String packageName = applicationInfo.packageName;
                    if (packageName != null && !packageName.equals(context.getPackageName()) && seenPackages.add(packageName)) {
                        String label = packageName;
                        try {
                            // A label that fails to load keeps the package name; a blank label is
                            // also replaced by the package name below.
                            label = text.Strings.trim(applicationInfo.loadLabel(packageManager).toString()).toString();
                        } catch (Exception ignored) {
                        }
                        // "system" means preinstalled and never updated (FLAG_SYSTEM without FLAG_UPDATED_SYSTEM_APP)
                        apps.add(Maps.mapOf(new tuples.Pair[]{new tuples.Pair("package", packageName), new tuples.Pair("label", label.length() != 0 ? label : packageName), new tuples.Pair("system", Boolean.valueOf((applicationInfo.flags & 1) != 0 && (applicationInfo.flags & 128) == 0))}));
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
        // Trimming runs before validation, so " com.a " is kept as "com.a". A non-null element
        // that is not a String fails the trim cast.
        IterableSequence source = new IterableSequence(0, list);
        ChannelHandler isNull = new ChannelHandler(4);
        sequences.FilteringSequence nonNull = new sequences.FilteringSequence(source, false, isNull);
        ChannelHandler trimmer = new ChannelHandler(0);
        sequences.TransformingSequence trimmed = new sequences.TransformingSequence(nonNull, trimmer, 1);
        ChannelHandler isValid = new ChannelHandler(1);
        sequences.FilteringSequence valid = new sequences.FilteringSequence(trimmed, true, isValid);
        ChannelHandler identity = new ChannelHandler(5);
        sequences.TransformingSequence result = new sequences.TransformingSequence(valid, identity, 0);
        return sequences.SequenceUtils.toList(new sequences.SequenceWrapper(result));
    }
}

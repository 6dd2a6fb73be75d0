/*
 * Holds a per-app mode string and a package list as one value, compared by both fields, so two
 * specs with equal modes and equal lists are equal and hash alike. ALL is mode "all" with an empty
 * list.
 */
package app.vpn;

import java.util.List;

import kotlin.collections.EmptyList;

public final class PerAppSpec {
    public static final PerAppSpec ALL = new PerAppSpec("all", EmptyList.INSTANCE);
    public final String mode;
    public final List packages;

    public PerAppSpec(String mode, List packages) {
        this.mode = mode;
        this.packages = packages;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if ((obj instanceof PerAppSpec) && this.mode.equals(((PerAppSpec) obj).mode)) {
                return this.packages.equals(((PerAppSpec) obj).packages);
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return this.packages.hashCode() + (this.mode.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "Spec(mode=" + this.mode + ", packages=" + this.packages + ")";
    }
}

/*
 * Immutable value that holds a cached tile profile: the config text, the per-app routing, and the
 * expiry and save times in milliseconds. equals, hashCode and toString all use all four fields.
 */
package app.vpn;

public final class Profile {
    public final long savedAt;
    public final PerAppSpec routing;
    public final long expiresAt;
    public final String config;

  public Profile(String config, PerAppSpec routing, long expiresAt, long savedAt) {
    super();
    this.config = config;
    this.routing = routing;
    this.expiresAt = expiresAt;
    this.savedAt = savedAt;
  }

  @Override
  public boolean equals(Object other) {
      if (this == other) {
          return true;
      }
      if (!(other instanceof Profile)) {
          return false;
      }
      Profile that = (Profile) other;
      // config and routing are dereferenced directly, so a null in either one throws
      // NullPointerException here and in hashCode.
      return this.config.equals(that.config)
              && this.routing.equals(that.routing)
              && this.expiresAt == that.expiresAt
              && this.savedAt == that.savedAt;
  }

  @Override
  public int hashCode() {
    // The fields are folded in the order config, routing, expiresAt, savedAt, and each step
    // multiplies the running total by 31.
    return (((this.config.hashCode() * 31 + this.routing.hashCode()) * 31 + Long.hashCode(this.expiresAt)) * 31) + Long.hashCode(this.savedAt);
  }

  @Override
  public String toString() {
    return "Profile(config=" + this.config + ", routing=" + this.routing + ", expiresAt=" + this.expiresAt + ", savedAt=" + this.savedAt + ')';
  }
}

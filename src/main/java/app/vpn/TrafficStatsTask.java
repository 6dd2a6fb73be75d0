package app.vpn;

import android.net.TrafficStats;

import java.util.Map;
import java.util.TimerTask;

import u5.n_2;

/**
 * Device-wide traffic totals (TrafficStats) and the rates since the previous run, converted to
 * bits per second and published as a stats event.
 */
public final class TrafficStatsTask extends TimerTask {
    public final n_2 timeSnapshot;
    public final n_2 rxSnapshot;
    public final n_2 txSnapshot;

  public TrafficStatsTask(n_2 timeSnapshot, n_2 rxSnapshot, n_2 txSnapshot) {
    this.timeSnapshot = timeSnapshot;
    this.rxSnapshot = rxSnapshot;
    this.txSnapshot = txSnapshot;
  }

  @Override
  public void run() {
      n_2 txSnapshot = this.txSnapshot;
      n_2 rxSnapshot = this.rxSnapshot;
      long rx = TrafficStats.getTotalRxBytes();
      long tx = TrafficStats.getTotalTxBytes();
      long now = System.currentTimeMillis();
      // Each snapshot's f holds the value from the previous run, and all three are updated
      // together at the end.
      long elapsed = now - this.timeSnapshot.f;
      if (elapsed < 1L) {
         // At least 1 ms avoids division by zero when two runs fall in the same millisecond.
         elapsed = 1L;
      }

      long downDelta = rx - rxSnapshot.f;
      if (downDelta < 0L) {
         // A negative delta, for example after a counter reset, is reported as 0 rather than a
         // negative rate.
         downDelta = 0L;
      }
      // Bytes become bits per second. For example, 125000 bytes over 1000 ms gives 125000 × 8 ×
      // 1000 / 1000 = 1000000 bps.
      long downBps = downDelta * 8L * 1000L / elapsed;

      long upDelta = tx - txSnapshot.f;
      if (upDelta < 0L) {
         upDelta = 0L;
      }
      long upBps = upDelta * 8L * 1000L / elapsed;

      tuples.Pair[] entries = new tuples.Pair[5];
      entries[0] = new tuples.Pair("type", "stats");
      entries[1] = new tuples.Pair("downBytes", rx);
      entries[2] = new tuples.Pair("upBytes", tx);
      entries[3] = new tuples.Pair("downBps", downBps);
      entries[4] = new tuples.Pair("upBps", upBps);
      Map event = collections.Maps.mapOf(entries);
      app.support.ValueConsumer listener = VpnStatus.listener;
      if (listener != null) {
          VpnStatus.mainHandler.post(new app.tasks.TaskRunner(10, listener, event));
      }

      // Snapshots advance after publishing, so the next run measures from this sample.
      rxSnapshot.f = rx;
      txSnapshot.f = tx;
      this.timeSnapshot.f = now;
  }
}

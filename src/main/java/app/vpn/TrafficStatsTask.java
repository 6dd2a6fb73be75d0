package app.vpn;

import android.net.TrafficStats;

import java.util.Map;
import java.util.TimerTask;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Ref.LongRef;

/**
 * Device-wide traffic totals (TrafficStats) and the rates since the previous run, converted to
 * bits per second and published as a stats event.
 */
public final class TrafficStatsTask extends TimerTask {
    public final LongRef timeSnapshot;
    public final LongRef rxSnapshot;
    public final LongRef txSnapshot;

  public TrafficStatsTask(LongRef timeSnapshot, LongRef rxSnapshot, LongRef txSnapshot) {
    this.timeSnapshot = timeSnapshot;
    this.rxSnapshot = rxSnapshot;
    this.txSnapshot = txSnapshot;
  }

  @Override
  public void run() {
      LongRef txSnapshot = this.txSnapshot;
      LongRef rxSnapshot = this.rxSnapshot;
      long rx = TrafficStats.getTotalRxBytes();
      long tx = TrafficStats.getTotalTxBytes();
      long now = System.currentTimeMillis();
      // Each snapshot's element holds the value from the previous run, and all three are updated
      // together at the end.
      long elapsed = now - this.timeSnapshot.element;
      if (elapsed < 1L) {
         // At least 1 ms avoids division by zero when two runs fall in the same millisecond.
         elapsed = 1L;
      }

      long downDelta = rx - rxSnapshot.element;
      if (downDelta < 0L) {
         // A negative delta, for example after a counter reset, is reported as 0 rather than a
         // negative rate.
         downDelta = 0L;
      }
      // Bytes become bits per second. For example, 125000 bytes over 1000 ms gives 125000 × 8 ×
      // 1000 / 1000 = 1000000 bps.
      long downBps = downDelta * 8L * 1000L / elapsed;

      long upDelta = tx - txSnapshot.element;
      if (upDelta < 0L) {
         upDelta = 0L;
      }
      long upBps = upDelta * 8L * 1000L / elapsed;

      Pair[] entries = new Pair[5];
      entries[0] = new Pair("type", "stats");
      entries[1] = new Pair("downBytes", rx);
      entries[2] = new Pair("upBytes", tx);
      entries[3] = new Pair("downBps", downBps);
      entries[4] = new Pair("upBps", upBps);
      Map event = MapsKt.mapOf(entries);
      app.support.ValueConsumer listener = VpnStatus.listener;
      if (listener != null) {
          VpnStatus.mainHandler.post(new app.tasks.TaskRunner(10, listener, event));
      }

      // Snapshots advance after publishing, so the next run measures from this sample.
      rxSnapshot.element = rx;
      txSnapshot.element = tx;
      this.timeSnapshot.element = now;
  }
}

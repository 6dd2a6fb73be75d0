package androidx.lifecycle;

import app.support.ValueConsumer;
import app.vpn.VpnStatus;

/** Posted status work; kind 7 hands the state to every listener in VpnStatus.listeners. */
public final class r_2 implements Runnable {
    public final int kind;
    public final Object state;

    public r_2(int kind, Object state) {
        this.kind = kind;
        this.state = state;
    }

    @Override
    public void run() {
        for (Object listener : VpnStatus.listeners) {
            ((ValueConsumer) listener).accept(this.state);
        }
    }
}

package app.vpn;

import app.support.ValueConsumer;

/** Posted status work; kind 7 hands the state to every listener in VpnStatus.listeners. */
public final class StatusListenersTask implements Runnable {
    public final int kind;
    public final Object state;

    public StatusListenersTask(int kind, Object state) {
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

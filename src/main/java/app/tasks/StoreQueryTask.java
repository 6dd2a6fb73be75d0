/*
 * Critical-section task that runs one of two store queries for a delivery target inside a store
 * transaction: kind 0 returns a Boolean, and any other kind returns an Iterable.
 */
package app.tasks;

import app.storage.EventStore;
import app.storage.StoreQuery;
import app.sync.CriticalSection;
import app.transport.DeliveryTarget;

public final class StoreQueryTask implements CriticalSection {
    public final int kind;
    public final UploadCoordinator owner;
    public final DeliveryTarget key;

    public StoreQueryTask(UploadCoordinator owner, DeliveryTarget key, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.key = key;
    }

    @Override
    public final Object execute() {
        switch (this.kind) {
            case 0:
                EventStore store = this.owner.eventStore;
                // getClass() throws a NullPointerException when the coordinator has no event
                // store.
                store.getClass();
                DeliveryTarget transportContext = this.key;
                Boolean result = (Boolean) store.inTransaction(new StoreQuery(store, transportContext, 0));
                // Unboxing throws a NullPointerException if the query returned null, so a null
                // never reaches the caller.
                result.booleanValue();
                return result;
            default:
                EventStore store2 = this.owner.eventStore;
                store2.getClass();
                DeliveryTarget transportContext2 = this.key;
                return (Iterable) store2.inTransaction(new StoreQuery(store2, transportContext2, 1));
        }
    }
}

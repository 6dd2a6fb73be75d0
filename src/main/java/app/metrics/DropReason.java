package app.metrics;

import proto.encode.ProtoEnum;

/** Why events were dropped, as a numbered value the encoder writes by number. */
public enum DropReason implements ProtoEnum {
    MESSAGE_TOO_OLD(1),
    INVALID_PAYLOD(2);

    public final int number;

    DropReason(int number) {
        this.number = number;
    }

    @Override
    public int getNumber() {
        return this.number;
    }
}

package proto.encode;

/** A numbered enum value; ProtoEncoder writes its number instead of its ordinal. */
public interface ProtoEnum {
    int getNumber();
}

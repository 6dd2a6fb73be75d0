package p4;

/** Element type of LibboxListIterator's array constructor. */
public final class x_2 {
}

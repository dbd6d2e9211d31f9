/**
 * Widget whose layer can be set at construction.
 */
public final class CountedRecord extends Widget {

    public CountedRecord() {
    }

    public CountedRecord(int parent) {
        layer = parent;
    }
}

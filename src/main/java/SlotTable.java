// Fixed table of up to 30 entries with a count
public final class SlotTable {
    int count;
    Gravity[] entries;

    public SlotTable() {
        this.entries = new Gravity[30];
        this.count = 0;
    }
}

// ObjectCache - objects keyed by int, hashed into buckets
public final class ObjectCache {
    int[][] keys = new int[673][]; // Key storage (dynamic arrays)
    Object[][] values = new Object[673][]; // Value storage
    boolean[][] flags = new boolean[673][]; // Per-entry flags

    public final Object get(int key) {
        // Reinitialize if any table is missing
        if (this.keys == null || this.values == null || this.flags == null) {
            this.keys = new int[0][];
            this.values = new Object[0][];
            this.flags = new boolean[0][];
        }

        // Hash key to find bucket
        int bucket = hash(key);

        // Find key within bucket
        int index = indexOf(bucket, key);

        // Return null if not found
        if (index < 0) {
            return null;
        }

        // Return value
        return this.values[bucket][index];
    }

    final int indexOf(int bucket, int key) {
        // Search bucket for key
        int result = -1;
        if (this.keys[bucket] != null) {
            for (int i = 0; i < this.keys[bucket].length; i++) {
                if (this.keys[bucket][i] == key) {
                    result = i;
                    break;
                }
            }
        }
        return result;
    }

    final int hash(int key) {
        // Integer mixing hash reduced to a bucket index
        int hash1 = key - 1644122275;
        int hash2 = hash1 * -1644122275 - 1644122275;
        int hash3 = hash2 * -1644122275 - 1644122275 + key;
        int hash4 = hash3 * -1644122275 - 1644122275;
        return ((hash4 ^ hash4 >> 10) * -1644122275 - 1644122275 >>> 16) % this.keys.length;
    }
}

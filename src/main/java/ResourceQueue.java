/**
 * Loads animation resources by id into a shared ObjectCache, either on demand through get or
 * gradually through a queue of ids that process works through by percentage. Each loaded id gets
 * an AnimationPlayer built from ResourceReader data. The player is stored in the cache's hashed
 * buckets of parallel key, value and flag arrays, with the flag set on store and cleared by
 * release. A single instance is shared through getInstance.
 */
public final class ResourceQueue {
	int[] pending;
	ObjectCache cache;
	private int pendingIndex;
	private static ResourceQueue instance;

	public static ResourceQueue getInstance() {
		if (instance == null) {
			instance = new ResourceQueue();
		}
		return instance;
	}

	private ResourceQueue() {
		pendingIndex = 0;
		cache = new ObjectCache();
	}

	public final void enqueue(int[] ids) {
		int[] merged;
		if (pending == null || pending.length == 0) {
			// With nothing pending, the caller's array becomes the queue itself rather than a
			// copy.
			merged = ids;
		} else {
			merged = new int[pending.length + ids.length];
			for (int i = 0; i < pending.length; i++) {
				merged[i] = pending[i];
			}
			for (int i = 0; i < ids.length; i++) {
				merged[pending.length + i] = ids[i];
			}
		}
		pending = merged;
		// Restarting at 0 walks ids already handled again; load returns early for any that are
		// still cached.
		pendingIndex = 0;
	}

	public final void process(int budget) {
		if (pending == null) {
			return;
		}
		// budget is the percentage of the whole queue that should be done after this call; with 10
		// ids, 50 loads up to index 5, and 100 loads the rest and clears the queue. Entries of -1
		// are skipped.
		int batchSize = Math.min(budget, 100);
		int maxCount = pending.length * batchSize / 100;
		while (pendingIndex < maxCount) {
			if (pending[pendingIndex] != -1) {
				load(pending[pendingIndex]);
			}
			pendingIndex++;
		}
		if (pendingIndex >= pending.length) {
			pending = null;
		}
	}

	private void load(int id) {
		if (cache == null) {
			cache = new ObjectCache();
		}
		Object cached = cache.get(id);
		if (cached != null) {
			return;
		}
		AnimationPlayer player = new AnimationPlayer(ResourceReader.load(id, true));
		ObjectCache store = cache;
		Object object = player;
		int key = id;
		if (store.keys == null || store.values == null || store.flags == null) {
			store.keys = new int[0][];
			store.values = new Object[0][];
			store.flags = new boolean[0][];
		}
		int hash = store.hash(key);
		int index;
		// Buckets are parallel arrays: an existing key is overwritten in place, an empty bucket
		// gets one-element arrays, and an occupied one is copied into arrays one longer with the
		// new entry last.
		if ((index = store.indexOf(hash, key)) != -1) {
			store.values[hash][index] = object;
		} else {
			if (store.keys[hash] == null) {
				store.keys[hash] = new int[1];
				store.keys[hash][0] = key;
				store.values[hash] = new Object[1];
				store.values[hash][0] = object;
				store.flags[hash] = new boolean[1];
				store.flags[hash][0] = true;
			} else {
				int found = 0;
				for (int slot = 0; slot < store.keys[hash].length; slot++) {
					if (store.keys[hash][slot] == key) {
						store.values[hash][slot] = object;
						store.flags[hash][slot] = true;
						found = 1;
						break;
					}
				}
				if (found == 0) {
					int[] keys = new int[store.keys[hash].length + 1];
					Object[] objects = new Object[store.values[hash].length + 1];
					boolean[] bools = new boolean[store.flags[hash].length + 1];
					for (int slot = 0; slot < store.keys[hash].length; slot++) {
						keys[slot] = store.keys[hash][slot];
						objects[slot] = store.values[hash][slot];
						bools[slot] = store.flags[hash][slot];
					}
					keys[keys.length - 1] = key;
					objects[objects.length - 1] = object;
					bools[objects.length - 1] = true;
					store.keys[hash] = keys;
					store.values[hash] = objects;
					store.flags[hash] = bools;
				}
			}
		}
	}

	public final AnimationPlayer get(int id) {
		if (id == -1) {
			return null;
		}
		AnimationPlayer player;
		if ((player = (AnimationPlayer) cache.get(id)) == null) {
			load(id);
			player = (AnimationPlayer) cache.get(id);
		}
		return player;
	}

	public final void release(int id, boolean flag) {
		if (id == -1) {
			return;
		}
		// Loading a missing id first ensures there is an entry whose flag can be cleared; the
		// player itself stays in the cache.
		if (cache == null || cache.get(id) == null) {
			get(id);
		}
		ObjectCache store = cache;
		int key = id;
		int hash = store.hash(key);
		int index;
		if ((index = store.indexOf(hash, key)) >= 0) {
			store.flags[hash][index] = false;
		}
	}
}

/*
 * Keeps string key-value pairs in an RMS record store, each record holding the text
 * storeName:key:value, and mirrors them in a static Hashtable so reads never touch the store.
 * Calls must go construct, open, then put or get: open loads every record into the cache, put
 * updates the cache and then rewrites or adds a record, and close closes the store and drops the
 * cache.
 */
import java.util.Hashtable;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class KeyValueStore {

	private boolean isOpen = false;

	private String storeName;

	private RecordStore recordStore;

	/**
	 * Shared by all instances and by the static getters; each constructor call replaces it with an
	 * empty table, and close sets it to null.
	 */
	private static Hashtable cache;

	public KeyValueStore() {
		cache = new Hashtable();
	}

	public final void open(String storeName) throws RecordStoreFullException,
			RecordStoreNotFoundException, RecordStoreException {
		// A second open on an open instance does nothing, even with another store name.
		if (isOpen)
			return;
		this.storeName = storeName;
		recordStore = RecordStore.openRecordStore(storeName, true);
		isOpen = true;
		RecordEnumeration re = recordStore.enumerateRecords(null, null, true);
		while (re.hasNextElement()) {
			int record = re.nextRecordId();
			loadRecord(new String(recordStore.getRecord(record)));
		}
		re.destroy();
	}

	private String loadRecord(String loadString)
			throws RecordStoreNotFoundException {
		// The key is the text between the first and second colon and the value is everything after
		// the second, so values may contain colons but keys may not; e.g. scores:best:12:5 gives
		// key best and value 12:5. The prefix must be non-empty and is not compared with
		// storeName.
		int split1 = loadString.indexOf(":");
		int split2 = loadString.indexOf(":", split1 + 1);
		if (split1 > 0 && split2 > split1) {
			String key = loadString.substring(split1 + 1, split2);
			String value = loadString.substring(split2 + 1, loadString.length());
			cache.put(key, value);
			return key;
		} else
			throw new RecordStoreNotFoundException("Error record item:"
					+ loadString.getClass());
	}

	public final void close() {
		if (isOpen) {
			try {
				recordStore.closeRecordStore();
				recordStore = null;
				isOpen = false;
				if (cache != null) {
					cache.clear();
				}
				cache = null;
				System.gc();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	private void appendRecord(String key, String value) throws RecordStoreNotOpenException,
			RecordStoreFullException, RecordStoreException {
		String record = this.storeName + ":" + key + ":" + value;
		recordStore.addRecord(record.getBytes(), 0, record.getBytes().length);
		cache.put(key, value);
	}

	public final void put(String key, String value) throws RecordStoreNotOpenException,
			InvalidRecordIDException, RecordStoreFullException, RecordStoreException {
		// A known key is rewritten in place by scanning for the first record whose key matches; a
		// new key becomes a new record.
		if (cache.containsKey(key)) {
			cache.put(key, value);
			RecordEnumeration re = recordStore.enumerateRecords(null, null,
					true);
			while (re.hasNextElement()) {
				int recordId = re.nextRecordId();
				String recordKey = parseKey(new String(recordStore
						.getRecord(recordId)));
				if (key.equals(recordKey)) {
					String record = this.storeName + ":" + key + ":" + value;
					byte[] bytes = record.getBytes();
					recordStore.setRecord(recordId, bytes, 0, bytes.length);
					break;
				}
			}
			re.destroy();
		} else {
			appendRecord(key, value);
		}
	}

	public static String get(String key) throws RecordStoreNotOpenException,
			InvalidRecordIDException, RecordStoreException {
		try {
			// After close the cache is null; the resulting exception is caught here and null is
			// returned.
			return (String) cache.get(key);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	public static int getInt(String key, int def) {
		int ret;
		try {
			String value = (String) cache.get(key);
			// Falls back to def when the key is missing, the text is not a decimal int, or the
			// cache is gone; e.g. "12" gives 12, "abc" gives def.
			if (value == null)
				ret = def;
			else
				ret = Integer.parseInt(value);
		} catch (Exception ex) {
			ret = def;
		}
		return ret;
	}

	private static String parseKey(String record)
			throws RecordStoreNotFoundException {
		int split1 = record.indexOf(":");
		int split2 = record.indexOf(":", split1 + 1);
		if (split1 > 0 && split2 > split1) {
			return record.substring(split1 + 1, split2);
		} else
			throw new RecordStoreNotFoundException("Error record item:"
					+ record.getClass());
	}

	public final void putBytes(String key, byte[] value)
			throws RecordStoreNotOpenException, RecordStoreFullException,
			RecordStoreException {
		// Bytes go through a String in the platform default encoding, and getBytes converts back
		// the same way.
		put(key, new String(value));
	}

	public final byte[] getBytes(String key) throws RecordStoreNotOpenException,
			InvalidRecordIDException, RecordStoreException {
		String value = get(key);
		if (value == null)
			return null;
		else
			return value.getBytes();
	}
}

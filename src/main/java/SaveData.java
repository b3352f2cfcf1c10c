/*
 * Saves and restores three game settings as one 80-byte record, record 1 of the store named by
 * recordStoreName. saveSettings packs the fields and writeRecord opens, writes and closes the
 * store; loadSettings reads the record back through readRecord and unpacks the same offsets. Store
 * errors are caught and ignored, and a missing record leaves the fields as they were.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * 存档数据
 */
public final class SaveData {

	public static String recordStoreName = "XJOYS";

	public static void saveSettings() {
		byte[] data = new byte[80];
		// Layout: byte 0 is 0 when isOfficeVersion is true and 1 otherwise, byte 1 is activeTime,
		// bytes 2 to 5 are gameScore; the rest stay zero.
		data[0] = (byte) (gameSms.isOfficeVersion ? 0 : 1);
		data[1] = gameSms.activeTime;
		writeInt(data, 2, gameSms.gameScore);
		writeRecord(recordStoreName, data);
	}

	public static boolean loadSettings() {
		byte[] data = readRecord(recordStoreName);
		if (data != null) {
			gameSms.isOfficeVersion = data[0] == 0 ? true : false;
			gameSms.activeTime = data[1];
			gameSms.gameScore = readInt(data, 2);
		}
		return gameSms.isOfficeVersion;
	}

	private static int writeInt(byte[] buffer, int offset, int n) {
		// Big-endian: 300 is written as 00 00 01 2C; the return is offset plus 4.
		buffer[offset++] = (byte) ((n >> 24) & 0xFF);
		buffer[offset++] = (byte) ((n >> 16) & 0xFF);
		buffer[offset++] = (byte) ((n >> 8) & 0xFF);
		buffer[offset++] = (byte) ((n) & 0x00FF);
		return offset;
	}

	private static int readInt(byte[] buffer, int offset) {
		// Masking with 0xFF stops negative bytes sign-extending over the higher bytes.
		return ((buffer[offset++] & 0xFF) << 24)
				| ((buffer[offset++] & 0xFF) << 16)
				| ((buffer[offset++] & 0xFF) << 8) | (buffer[offset++] & 0x00FF);
	}

	private static void writeRecord(String recordName, byte[] data) {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore(recordName, true);
			// A new store gets an empty record first so that record id 1 exists for setRecord.
			if (recordStore.getNumRecords() < 1)
				recordStore.addRecord(null, 0, 0);
			recordStore.setRecord(1, data, 0, data.length);
		} catch (RecordStoreException ex) {
		} finally {
			if (recordStore != null)
				try {
					recordStore.closeRecordStore();
				} catch (RecordStoreNotOpenException ex1) {
				} catch (RecordStoreException ex1) {
				}
		}
	}

	private static byte[] readRecord(String recordName) {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore(recordName, false);
			if (recordStore == null || recordStore.getNumRecords() < 1) {
				return null;
			} else
				return recordStore.getRecord(1);
		} catch (RecordStoreException ex) {
			return null;
		} finally {
			if (recordStore != null)
				try {
					recordStore.closeRecordStore();
				} catch (RecordStoreNotOpenException ex1) {
				} catch (RecordStoreException ex1) {
				}
		}
	}
}

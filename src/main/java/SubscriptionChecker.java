import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;

/** This class checks the subscription by loading a file from an
 * authorisation server using HTTP GET. */
public class SubscriptionChecker {
	private String enabledFlag;
	private String baseUrl;
	private String serviceCode;
	private int maxAttempts;
	private int windowSeconds;
	private byte[] record;

	/** Result of the check: -3 before updateAttempts() has run, 0 = not
	 * subscribed, 1 = allowed to play, 2 = the server answered 'U'.
	 * A negative value after updateAttempts() means the check failed.
	 */
	public int status;

	/** Opens the connection on its own thread so that the caller can
	 * time out. */
	class Fetcher implements Runnable {
		String url;
		InputStream is;
		HttpConnection conn;
		Exception e;
		boolean running;

		public void setUrl(String url) {
			this.url = url;
		}

		public void run() {
			running = true;
			try {
				conn = (HttpConnection)Connector.open(url,
					Connector.READ, true);
				conn.setRequestMethod("GET");
				is = conn.openInputStream();
			} catch (Exception e) {
				this.e = e;
			}
			running = false;
		}
		public void close() throws IOException {
			if (is != null) {
				is.close();
				is = null;
			}
			if (conn != null) {
				conn.close();
				conn = null;
			}
			e = null;
		}
	}

	Fetcher fetcher = new Fetcher();

	/** Constructor: set up the subscription checker. The record "auth"
	 * holds four 4-byte integers:
	 *<OL>
	 * <LI>The time (seconds since 1/1/1970) of the last attempt.</LI>
	 * <LI>The time that the current window began.</LI>
	 * <LI>The number of attempts made in this window without asking the server.</LI>
	 * <LI>The number of failed server checks in a row.</LI>
	 *</OL>
	 * @param enabledFlag "Y" if the subscription is to be checked.
	 * @param baseUrl The URL that serviceCode is appended to.
	 * @param serviceCode The part of the URL naming the file to fetch.
	 * @param maxLoginAttemptsText Number of starts allowed in a window
	 * without asking the server, or null.
	 * @param maxSecondsForLoginsText Length of a window in seconds, or null.
	 */
	public SubscriptionChecker(String enabledFlag, String baseUrl,
		String serviceCode, String maxLoginAttemptsText, String maxSecondsForLoginsText) {
		this.enabledFlag = enabledFlag;
		this.baseUrl = baseUrl;
		this.serviceCode = serviceCode;

		maxAttempts = (maxLoginAttemptsText) != null ? Integer.parseInt(maxLoginAttemptsText)-1 : (0);
		windowSeconds = (maxSecondsForLoginsText) != null ? Integer.parseInt(maxSecondsForLoginsText) : (0);

		status = -3;

		try {
			RecordStore recordStore = RecordStore.openRecordStore("auth", true);
			if (recordStore.getNumRecords() == 0) {
				record = new byte[16];
				for(int i=0; i < 16; i++) {
					record[i] = 0;
				}
				writeInt(maxAttempts, 8);
				recordStore.addRecord(record, 0, 16);
			} else {
				record = recordStore.getRecord(1);
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {}
	}

	/** Sets status, asking the server when needed, and updates the
	 * stored record.
	 */
	public void updateAttempts() {
		byte[] responseFields = new byte[1];

		if (!enabledFlag.equals("Y")) {
			status = 1;
			return;
		}

		// seconds since 1/1/1970
		int now = (int)(System.currentTimeMillis()/((long)1000));
		int lastAttemptTime = readInt(0);
		int windowStartTime = readInt(4);
		int windowErrors = readInt(8);
		int totalErrors = readInt(12);

		// ask the server once the free attempts are used up, the clock
		// went back, or the window has passed
		if (windowErrors >= maxAttempts ||
			lastAttemptTime >= now ||
			now - windowStartTime >= windowSeconds) {
			status = checkRemote(serviceCode, responseFields);

			if (status >= 0) {
				if (responseFields[0] == 'U') {
					status = 2;
				} else if (responseFields[0] == 'N') {
					status = 0;
				} else {
					status = 1;
				}
			}
			if (status != -1 && status != -2) {
				if (status == 0) {
					// no more free attempts in this window
					windowErrors = maxAttempts;
				} else if (status > 0) {
					// start a new window
					windowErrors = 0;
					totalErrors = 0;
					windowStartTime = now;
				}
			} else {
				if (totalErrors >= 3) {
					// permanent failure
					return;
				}
				totalErrors++;
				windowErrors = maxAttempts;
				status = 1;
			}
		} else {
			status = 1;
			windowErrors++;
		}

		writeInt(now, 0);
		writeInt(windowStartTime, 4);
		writeInt(windowErrors, 8);
		saveRecord(totalErrors, 12);
	}

	private boolean saveRecord(int total, int attempts) {
		writeInt(total, attempts);
		try {
			RecordStore recordStore = RecordStore.
				openRecordStore("auth", true);
			recordStore.setRecord(1, record, 0, 16);
			recordStore.closeRecordStore();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private void writeInt(int val, int offset) {
		offset += 3;
		record[offset--] = (byte)val;
		val >>= 8;
		record[offset--] = (byte)val;
		val >>= 8;
		record[offset--] = (byte)val;
		val >>= 8;
		record[offset--] = (byte)val;
	}

	private int readInt(int offset) {
		int val = record[offset++];
		val <<= 8; val += record[offset++]&255;
		val <<= 8; val += record[offset++]&255;
		val <<= 8; val += record[offset++]&255;
		return(val);
	}

	/** Read remote info.
	 * @return
	 * <OL>
	 * <LI>-2 if a SecurityException was thrown
	 * <LI>-1 if the request failed otherwise or the server answered with a code
	 * other than 200
	 * <LI>else 1
	 * </OL>
	 * @param responseFormatFields appended to the base URL
	 * @param buffer receives the answer, read after the first six bytes
	 */
	public int checkRemote(String responseFormatFields, byte[] buffer) {
		InputStream is = null;
		int status = -1;
		long idleTime = 0;

		try {
			// a previous request is still running
			if (fetcher.running)
				throw new Exception("OLD ATTEMPT INCOMPLETE");

			fetcher.close();
			fetcher.setUrl(baseUrl + responseFormatFields);

			long stateTime = System.currentTimeMillis();
			new Thread(fetcher).start();
			while (fetcher.is == null && fetcher.e == null) {
				if (System.currentTimeMillis() > stateTime) {
					idleTime += System.currentTimeMillis() - stateTime;
				}
				// give up after 45 seconds
				if (idleTime > 45000) {
					throw new Exception("TIMEOUT");
				}
				stateTime = System.currentTimeMillis();
				Thread.sleep(2000);
			}
			if (fetcher.e != null) {
				throw fetcher.e;
			}

			is = fetcher.is;
			is.skip(6);

			is.read(buffer);
			if (fetcher.conn.getResponseCode() != 200) {
				buffer[0] = 0;
			} else {
				status = 1;
			}
		} catch (Exception e) {
			if (e instanceof SecurityException) {
				status = -2;
			}
		}
		if (!(fetcher.running)) {
			try {
				fetcher.close();
			} catch (Exception e) {}
		}
		return(status);
	}
}

/*
 * Keeps a license in a record store named "license" and contacts a server to get or extend it. The
 * constructor loads one record holding a state byte, a credit count, a last-check time and an
 * expiry. checkState spends a credit or checks the time window on each use. saveState writes the
 * same layout back. activateLicense posts a form body through postRequest, reads a fixed-position
 * key from the reply and updates the fields before saving. startRequest runs either server call on
 * a new thread and leaves its return code in the field result.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class LicenseManager {
	/**
	 * Return code of the last call started by startRequest, written by its background thread.
	 */
	int result;
	private String message = null;
	/**
	 * Starts at 48, which checkState rejects, so with no saved record the license is unusable
	 * until activation sets 49 or 50.
	 */
	private byte state = 48;
	private long creditCount;
	private long expiry;
	private long lastCheck;
	/**
	 * Server Date header from the last postRequest, in milliseconds, subtracted from a granted
	 * lifetime when smaller than it.
	 */
	private long graceMillis;
	
	public LicenseManager() {
		RecordStore rs = null;
		
		try {
			// Opening without create throws when no store exists, and the empty catch then keeps
			// the defaults. The read order must match saveState.
			rs = RecordStore.openRecordStore("license", false);
			if (rs != null) {
				RecordEnumeration e = rs.enumerateRecords(null, null, false);
				ByteArrayInputStream bais = new ByteArrayInputStream(e
						.nextRecord());
				DataInputStream dis = new DataInputStream(bais);
				
				state = dis.readByte();
				creditCount = dis.readLong();
				lastCheck = dis.readLong();
				expiry = dis.readLong();
			}
		} catch (Exception e) {
		}
		try {
			if (rs != null) {
				rs.closeRecordStore();
			}
		} catch (RecordStoreException rse) {
		}
	}
	
	public String getMessage() {
		return message;
	}
	
	public long getExpiry() {
		return expiry;
	}
	
	/**
	 * Returns 5 when the license cannot be used and otherwise the saveState code. With state 49
	 * and creditCount 3 the count drops to 2 and is saved; at 0 it returns 5 without saving.
	 */
	public int checkState() {
		long now = System.currentTimeMillis();
		int result = 200;
		
		message = null;
		switch (state) {
		case 49:
			if (creditCount > 0) {
				creditCount -= 1;
			} else {
				return 5;
			}
			result = saveState();
			break;
		case 50:
			// saveState moves lastCheck forward to the current time, so setting the clock back
			// before the last use makes this check fail.
			if ((now >= lastCheck) && (now < expiry)) {
				result = saveState();
			} else {
				return 5;
			}
			break;
		default:
			return 5;
		}
		return result;
	}
	
	public void refresh() {
		validate();
	}
	
	public int validate() {
		return saveState();
	}
	
	/**
	 * reqType 0 requests price advice and any other value activates.
	 */
	public void startRequest(final String url, final int reqType) {
		new Thread() {
			public void run() {
				if (reqType == 0) {
					LicenseManager.this.result = LicenseManager.this
							.requestPriceAdvice(url);
				} else {
					LicenseManager.this.result = LicenseManager.this
							.activateLicense(url);
				}
			}
		}.start();
	}
	
	public int requestPriceAdvice(String url) {
		StringBuffer buff = new StringBuffer();
		
		// Any text after the first char with code 63 moves into the POST body, and only the part
		// before it is kept, with /login appended.
		int qp = url.indexOf(63);
		if (qp > -1) {
			buff.append(url.substring(qp + 1));
			buff.append('&');
			url = url.substring(0, qp);
		}
		buff.append("clientversion=").append(4);
		buff.append("&clienttype=licensed");
		
		buff.append("&getpriceadvice=true");
		
		StringBuffer result = new StringBuffer();
		return postRequest((new StringBuffer(String.valueOf(url))).append("/login")
				.toString(), buff.toString().getBytes(), result);
	}
	
	public int activateLicense(String url) {
		StringBuffer buff = new StringBuffer();
		
		int qp = url.indexOf(63);
		if (qp > -1) {
			buff.append(url.substring(qp + 1));
			buff.append('&');
			url = url.substring(0, qp);
		}
		buff.append("clientversion=").append(4);
		buff.append("&clienttype=licensed");
		
		StringBuffer result = new StringBuffer();
		
		int defaultCountryCode = -1;
		
		int postRq = postRequest((new StringBuffer(String.valueOf(url))).append("/login")
				.toString(), buff.toString().getBytes(), result);
		
		// An exception in postRequest yields 400, so a failed connection is tried once more with
		// the same body.
		if (postRq == 400) {
			postRq = postRequest((new StringBuffer(String.valueOf(url)))
					.append("/login").toString(), buff.toString().getBytes(), result);
		}
		if (postRq == 200) {
			String key = extractBetween(result.toString(), "<key>", "</key>");
			if (key != null) {
				// The key is read by fixed positions: 34 to 44 a count that selects credit mode
				// when zero, 45 to 55 added credits, and 13 to 33 a lifetime in milliseconds.
				long lifetimeCredits = Long.parseLong(key.substring(34, 44));
				long now = System.currentTimeMillis();
				
				if (lifetimeCredits == 0L) {
					state = 49;
					creditCount += Long.parseLong(key.substring(45, 55));
				} else {
					long lifeMillis = Long.parseLong(key.substring(13, 33));
					if (lifeMillis > graceMillis)
						lifeMillis -= graceMillis;
					// A license still inside its window is extended: expiry 1000 ms ahead plus a
					// 5000 ms grant leaves 6000 ms. An expired one restarts from now.
					if ((now >= lastCheck) && (now <= expiry)) {
						expiry += lifeMillis;
					} else {
						expiry = (now + lifeMillis);
					}
					lastCheck = now;
					state = 50;
					creditCount = 0L;
				}
				postRq = saveState();
			} else {
				// A 200 reply without a non-empty key tag is reported as 590.
				postRq = 590;
			}
		}
		result = null;
		buff = null;
		
		return postRq;
	}
	
	private synchronized int saveState() {
		int result = 200;
		RecordStore rs = null;
		
		message = null;
		try {
			rs = RecordStore.openRecordStore("license", true);
			RecordEnumeration e = rs.enumerateRecords(null, null, false);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			
			long now = System.currentTimeMillis();
			// lastCheck only moves forward, and only in time-window mode.
			if ((state == 50) && (lastCheck <= now)) {
				lastCheck = now;
			}
			dos.writeByte(state);
			dos.writeLong(creditCount);
			dos.writeLong(lastCheck);
			dos.writeLong(expiry);
			
			// The store holds one 25-byte record, which is added once and then overwritten in
			// place.
			if (rs.getNumRecords() == 0)
				rs.addRecord(baos.toByteArray(), 0, baos.size());
			else {
				rs.setRecord(e.nextRecordId(), baos.toByteArray(), 0, baos
						.size());
			}
		} catch (Exception e) {
			// Any store or write failure returns 6 with the exception message.
			result = 6;
			message = e.getMessage();
		}
		try {
			if (rs != null) {
				rs.closeRecordStore();
			}
		} catch (RecordStoreException rse) {
		}
		return result;
	}
	
	private int postRequest(String url, byte[] request, StringBuffer reply) {
		int result = 590;
		
		String lang = System.getProperty("microedition.locale");
		if ((lang == null) || (lang.length() == 0)) {
			lang = "en-GB";
		}
		message = null;
		HttpConnection conn = null;
		InputStream is = null;
		OutputStream os = null;
		try {
			// Mode 3 is read-write, with timeouts enabled.
			conn = (HttpConnection)Connector.open(url, 3, true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("User-Agent",
					"Profile/MIDP-2.0 Configuration/CLDC-1.0");
			conn.setRequestProperty("Content-Language", lang);
			conn.setRequestProperty("Accept", "*/*");
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			conn.setRequestProperty("Connection", "close");
			os = conn.openOutputStream();
			os.write(request);
			os.flush();
			result = conn.getResponseCode();
			graceMillis = conn.getDate();
			
			is = conn.openInputStream();
			int ch;
			// When the length is known, exactly that many bytes are read; otherwise reading stops
			// at end of stream. Each byte is cast to a char.
			int len = (int)conn.getLength();
			if (len > 0) {
				for (int i = 0; i < len; i++) {
					reply.append((char)is.read());
				}
			} else {
				while ((ch = is.read()) != -1) {
					reply.append((char)ch);
				}
			}
			if (reply.toString() != null) {
				message = extractBetween(reply.toString(), "<message>",
						"</message>");
			}
			// On HTTP 200 this header may replace the code, and 200 stays when it is absent.
			if (result == 200) {
				result = conn.getHeaderFieldInt(
						"X-H3G-PROD-RESPONSE-CODE".toString(),
						result);
			}
		} catch (Exception e) {
			// Any exception, including a refused network permission, becomes 400.
			result = 400;
			if ((e instanceof SecurityException)) {
				message = "Please enable PAC-MAN's Internet access permissions";
			}
		} finally {
			try {
				if (is != null)
					is.close();
				if (os != null)
					os.close();
				if (conn != null)
					conn.close();
				is = null;
				os = null;
				conn = null;
			} catch (Exception e) {
			}
		}
		return result;
	}
	
	private String extractBetween(String s, String start, String end) {
		String result = null;
		int p1 = s.indexOf(start);
		int p2 = s.indexOf(end);
		
		// Only the first start and end markers count, and an empty content gives null.
		if ((p1 > -1) && (p2 > p1 + start.length())) {
			result = s.substring(p1 + start.length(), p2);
		}
		return result;
	}
}

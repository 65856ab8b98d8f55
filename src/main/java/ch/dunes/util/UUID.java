package ch.dunes.util;

import ch.dunes.log.IgnoredException;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * A Universal Unique Identifier is identified to be uniquely identify an
 * object. This UUID class is using the machine IP address, the current time,
 * and an incremental value to create the UUID for this object.
 * <p>
 * This class have it's own toString method which output the member in the form
 * of a string in an hexadecimal format.
 * </p>
 */
@Deprecated
public final class UUID {

	private int unique;

	private long time;

	private long moreTime;

	private static String address;

	/**
	 * Taken once, when the class is loaded, and shared by every UUID created in this class loader.
	 */
	private static int hostUnique = new Object().hashCode();

	private static Object mutex = new Object();

	private static long lastTime = System.currentTimeMillis();

	private static long incrementor = 0L;

	/** Ten years in milliseconds. */
	private static long CYCLIC_TIME_1 = 10 * 365 * 24 * 60 * 60 * 1000L;

	static {
		// hash of the local host address, or of some system properties when there is no network
		try {
			// The MD5 of the local host address, or of the no-network fallback, is computed once
			// and appended to every toString().
			String s = InetAddress.getLocalHost().getHostAddress();
			Md5 md5 = new Md5(s);
			md5.processString();
			address = md5.getStringDigest();
		} catch (UnknownHostException ex) {
			address = generateNoNetworkID();
		}
	}

	private static String generateNoNetworkID() {
		// Thread.activeCount() varies at run time, so this fallback value is not stable between
		// runs.
		String nid = Thread.activeCount() + System.getProperty("os.version") + System.getProperty("user.name") + System.getProperty("java.version");
		System.out.println(nid);
		Md5 md5 = new Md5(nid);
		md5.processString();
		return md5.getStringDigest();
	}

	/**
	 * Constructor for this UUID class.
	 */
	public UUID() {
		// Under the mutex, UUIDs created in the same millisecond get increasing moreTime values 0,
		// 1, 2 and so on. The counter resets on the next millisecond.
		synchronized (mutex) {
			this.time = System.currentTimeMillis();
			if (this.time == lastTime) {
				incrementor += 1;
			} else {
				incrementor = 0L;
				lastTime = this.time;
			}
			this.moreTime = incrementor;
			this.unique = hostUnique;
		}
	}

	/**
	 * Display the content of the UUID data.
	 *
	 * @return The toString output value of the UUID data.
	 */
	@Override
	public String toString() {
		return Integer.toString(this.unique, 16) + "-" + Long.toString(this.time, 16) + "-" + Long.toString(this.moreTime, 16) + "-" + address;
	}

	/**
	 *
	 *
	 * @return the next long in the UUID serie
	 */
	public long getLongId() {
		// shift the moreTime and append the time at the end.
		return (this.moreTime * CYCLIC_TIME_1) + this.time;
	}

	/**
	 *
	 *
	 * @return the next long in a random UUID
	 */
	public static long getNextLong() {
		return new UUID().getLongId();
	}

	@Override
	public boolean equals(final Object obj) {
		if ((obj == null) || !(obj instanceof UUID)) {
			return false;
		}
		UUID uuid = (UUID) obj;
		return (this.unique == uuid.unique) && (this.time == uuid.time) && address.equals(address) && (this.moreTime == uuid.moreTime);
	}

	@Override
	public int hashCode() {
		// Combines the same three fields that equals compares.
		return this.unique ^ Long.hashCode(this.time) ^ Long.hashCode(this.moreTime);
	}

	public static String getDunesUniqueId() {
		return getUniqueId(25);
	}

	private static String getUniqueId(final int digit) {
		String host = "localhost";
		try {
			host = InetAddress.getLocalHost().getCanonicalHostName();
		} catch (UnknownHostException e) {
			// not important
			IgnoredException.ignore(e);
		}

		String ip = "127001";
		try {
			byte[] val = InetAddress.getLocalHost().getAddress();
			// Java bytes are signed, so octets above 127 print as negative numbers. Only the first
			// four bytes are used.
			ip = val[0] + "" + val[1] + "" + val[2] + "" + val[3];
		} catch (UnknownHostException e) {
			IgnoredException.ignore(e);
		}

		String nid = "" + host + ip;

		Md5 md5 = new Md5(nid);
		md5.processString();

		String result = getNextLong() + md5.getStringDigest();

		// Cut to the first digit characters, or left-padded with zeros, so the result is always
		// exactly digit characters long.
		if (result.length() > digit) {
			result = result.substring(0, digit);
		}

		while (result.length() < digit) {
			result = "0" + result;
		}

		return result;
	}

	public static void main(final String[] args) {
		System.out.println(getDunesUniqueId());
	}

}

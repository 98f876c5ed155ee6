/*
 * Holds one beacon seen by the LE scan: name, MAC address, major, minor and signal strength, of
 * which only the signal strength can change later. Its ordering puts the strongest signal first.
 */
package com.dralerix.model;

/**
 * A beacon found by the LE scan. Beacons sort with the strongest signal first.
 */
public class AFMBeacon implements Comparable<AFMBeacon> {

	private String mName;
	private String mMacAddress;
	private int mMajor;
	private int mMinor;
	private int mSignalStrenght;

	public AFMBeacon(String name, String macAddress, int major, int minor,
			int signalStrenght) {
		mName = name;
		mMacAddress = macAddress;
		mMajor = major;
		mMinor = minor;
		mSignalStrenght = signalStrenght;
	}

	public String getMacAddress() {
		return mMacAddress;
	}

	public int getMajor() {
		return mMajor;
	}

	public int getMinor() {
		return mMinor;
	}

	public int getSignalStrenght() {
		return mSignalStrenght;
	}

	public void setSignalStrenght(int signalStrenght) {
		mSignalStrenght = signalStrenght;
	}

	/**
	 * The arguments are swapped: comparing -50 with -70 gives compare(-70, -50) < 0, so -50 sorts
	 * first.
	 */
	@Override
	public int compareTo(AFMBeacon another) {
		return Integer.compare(another.mSignalStrenght, mSignalStrenght);
	}
}

package com.philips.guardian.helper;

import android.util.Pair;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class Utils {
	public static final String GUID_EMPTY = "00000000-0000-0000-0000-000000000000";

	public static String byteArrayToHexString(byte[] bytes) {
		StringBuffer buffer = new StringBuffer();
		for (byte b : bytes) {
			// Masking gives 0..255. Values below 16 get a leading zero, e.g. 0x0A -> "0A" and -1
			// -> "FF".
			int i = b & 0xff;
			if (i < 16) {
				buffer.append("0");
			}
			buffer.append(Integer.toHexString(i));
		}
		return buffer.toString().toUpperCase(Locale.ENGLISH);
	}

	public static String byteToHexString(byte ch) {
		return byteArrayToHexString(new byte[] { ch });
	}

	public static int byteToUnsignedInt(byte b) {
		// The shifted zero adds nothing, so the result is 0..255.
		return 0x00 << 24 | b & 0xff;
	}
	public static byte[] hexStringToByteArray(String s) {
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			// Needs an even number of hex digits, e.g. "0AFF" -> {0x0A, (byte) 0xFF}.
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
		}
		return data;
	}

	public static byte[] toBigEndian(byte[] data) {
		// Byte order does not affect a bulk byte get, so this returns an unchanged copy of data.
		ByteBuffer b = ByteBuffer.wrap(data);
		b.order(ByteOrder.BIG_ENDIAN);
		byte[] dst = new byte[b.remaining()];
		b.get(dst);
		return dst;
	}

	public static void swap(byte[] value, int index1, int index2) {
		byte temp = value[index1];
		value[index1] = value[index2];
		value[index2] = temp;
	}

	/**
	 * Returns -1 for equal strings, otherwise the first differing index: "abc"/"abd" -> 2 and
	 * "ab"/"abc" -> 2.
	 */
	public static int indexOfFirstDifference(String a, String b) {
		char[] left = a.toCharArray();
		char[] right = b.toCharArray();
		int min = Math.min(left.length, right.length);
		int i = 0;

		for (i = 0; i < min; i++) {
			if (left[i] != right[i]) {
				return i;
			}
		}

		// everything is the same till min.
		if (left.length == right.length)
			return -1;
		else
			// one string is bigger than the other.
			return Math.min(left.length, right.length);

	}

	// Compares the lists element by element by reference
	public static int checkEquality(List a, List b) {
		// 0 means equal, 1 means a null list or different sizes, and 2 means an element differs by
		// reference (==, not equals).
		int returnValue = 0; // success is zero
		if (a != null && b != null) {
			if (a.size() != b.size()) {
				return 1;
			} else {
				for (int i = 0; i < a.size(); i++) {
					if (a.get(i) != b.get(i)) {
						return 2; // not equal
					}

				}
			}
		} else {
			return 1;
		}
		return returnValue;
	}

	public static  Pair<Integer,DateTime> findClosestMatch(ArrayList<DateTime> dateTimes, DateTime startAt){
		if(dateTimes==null || dateTimes.isEmpty()) return null;
		if(startAt==null) return null;
		long minDistance = Long.MAX_VALUE;
		// An equals match returns its last index.
		int exactIndex = dateTimes.lastIndexOf(startAt);
		if(exactIndex!=-1){
			return new Pair<Integer,DateTime>(exactIndex,startAt);
		}
		Pair<Integer,DateTime> result = null;
		int  position = -1 ;

		for(DateTime dateTime : dateTimes){
			position++;
			Duration duration = new Duration(dateTime,startAt);
			long distance = Math.abs(duration.getMillis());
			// With <=, the later element wins a tie in distance.
			if(distance<=minDistance){
				minDistance = distance;
				result = new Pair<Integer,DateTime>(position,dateTime);
			}
		}
		return result;

	}

	// Does the equality check
	public static <T> boolean checkNullAndEquals(T a, T b) {
		// Two nulls are equal
		// One null and another not null means not equal
		// both are not null and not equal to each other, return false.

		if (a == null) {
			if (b == null)
				return true;
			else
				return false;
		} else {
			if (b == null)
				return false;
			else {
				// if (b!=null && a!=null) is redundant as execution has reached
				// here
				if (!a.equals(b))
					return false;
				else
					return true;
			}
		}
	}

	/**
	 * Same rules as checkNullAndEquals, also comparing with equals.
	 */
	public static <T> boolean checkNullAndEqualSign(T a, T b) {
		// Two nulls are equal
		// One null and another not null means not equal
		// both are not null and not equal to each other, return false.

		if (a == null) {
			if (b == null)
				return true;
			else
				return false;
		} else {
			if (b == null)
				return false;
			else {
				// if (b!=null && a!=null) is redundant as execution has reached
				// here
				if (!a.equals(b))
					return false;
				else
					return true;
			}
		}
	}

}

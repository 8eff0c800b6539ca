/*
 * Patient sex values, each carrying a numeric code; both lookups return SexUnknown when nothing
 * matches.
 */
package com.philips.guardian.patient;

public enum PatientSex {
	SexUnknown (0),
	Male   (1),
	Female (2),
	SexUnspecified (9);
	
	private final int value;
	
	private PatientSex(int value) {
		this.value = value;
	}
	
	public int getValue() { 
		return value; 
	}
	
	/**
	 * Linear scan over the constants, so 9 yields SexUnspecified and 3 yields SexUnknown.
	 */
	public static PatientSex fromInt(int value) {
		for (PatientSex sex : PatientSex.values()) {
			if (sex.getValue() == value)
				return sex;
		}
		return SexUnknown;
	}
	
	/**
	 * Exact, case-sensitive match on the constant name, so "male" or null fall through.
	 */
	public static PatientSex fromString(String value) {
		for (PatientSex sex : PatientSex.values()) {
			if (sex.name().equals(value))
				return sex;
		}
		return SexUnknown;
	}
};

/*
 * Holds passcode policy settings in nullable wrapper fields, so each setting is either unset
 * (null) or holds a value. The boolean getters fold unset into false, while the integer getters
 * return null, which leaves it to the caller to skip keys that were never set.
 */
package com.evvalio.emm.mdm.cert.mobileconfig.model;

/**
 * Passcode payload (com.apple.mobiledevice.passwordpolicy); field names are the payload keys.
 */
public class PasswordCfg {
	/**
	 * Each field stays null until its setter runs; no setter checks ranges, so a zero or negative
	 * count is stored as given.
	 */
	private Boolean allowSimple;
	private Boolean requireAlphanumeric;
	private Integer maxFailedAttempts;
	private Integer maxGracePeriod;
	private Integer maxInactivity;
	private Integer maxPINAgeInDays;
	private Integer minComplexChars;
	private Integer minLength;
	private Integer pinHistory;

	/**
	 * Boolean.TRUE.equals reads both null and false as false: after setAllowSimple(null) this
	 * returns false, and only setAllowSimple(true) makes it return true.
	 */
	public boolean isAllowSimple() {
		return Boolean.TRUE.equals(allowSimple);
	}

	public void setAllowSimple(Boolean allowSimple) {
		this.allowSimple = allowSimple;
	}

	public boolean isRequireAlphanumeric() {
		return Boolean.TRUE.equals(requireAlphanumeric);
	}

	public void setRequireAlphanumeric(Boolean requireAlphanumeric) {
		this.requireAlphanumeric = requireAlphanumeric;
	}

	public Integer getMaxFailedAttempts() {
		return maxFailedAttempts;
	}

	public void setMaxFailedAttempts(Integer maxFailedAttempts) {
		this.maxFailedAttempts = maxFailedAttempts;
	}

	public Integer getMaxGracePeriod() {
		return maxGracePeriod;
	}

	public void setMaxGracePeriod(Integer maxGracePeriod) {
		this.maxGracePeriod = maxGracePeriod;
	}

	public Integer getMaxInactivity() {
		return maxInactivity;
	}

	public void setMaxInactivity(Integer maxInactivity) {
		this.maxInactivity = maxInactivity;
	}

	public Integer getMaxPINAgeInDays() {
		return maxPINAgeInDays;
	}

	public void setMaxPINAgeInDays(Integer maxPINAgeInDays) {
		this.maxPINAgeInDays = maxPINAgeInDays;
	}

	public Integer getMinComplexChars() {
		return minComplexChars;
	}

	public void setMinComplexChars(Integer minComplexChars) {
		this.minComplexChars = minComplexChars;
	}

	public Integer getMinLength() {
		return minLength;
	}

	public void setMinLength(Integer minLength) {
		this.minLength = minLength;
	}

	public Integer getPinHistory() {
		return pinHistory;
	}

	public void setPinHistory(Integer pinHistory) {
		this.pinHistory = pinHistory;
	}
}

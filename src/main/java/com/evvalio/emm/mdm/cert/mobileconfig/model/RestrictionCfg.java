/*
 * Holds restriction switches as nullable Boolean fields plus one nullable Integer. Every boolean
 * getter turns null into false through Boolean.TRUE.equals, and the single integer getter turns
 * null into 0, so a caller reading through the getters never sees an unset value. No getter reads
 * any field but its own, so related switches, such as a feature and its while-locked variant, are
 * stored and returned independently.
 */
package com.evvalio.emm.mdm.cert.mobileconfig.model;

/**
 * Restrictions payload (com.apple.applicationaccess); field names are the payload keys.
 */
public class RestrictionCfg {
	/**
	 * All switches start as null, and the setters accept null, which clears a value set earlier.
	 */
	private Boolean allowCamera;
	private Boolean allowVideoConferencing;
	private Boolean allowScreenShot;
	private Boolean allowGlobalBackgroundFetchWhenRoaming;
	/**
	 * allowAssistant and allowAssistantWhileLocked are separate fields:
	 * isAllowAssistantWhileLocked returns its own stored value even when allowAssistant is false.
	 */
	private Boolean allowAssistant;
	private Boolean allowAssistantWhileLocked;
	private Boolean allowVoiceDialing;
	private Boolean allowInAppPurchases;
	private Boolean forceITunesStorePasswordEntry;
	/**
	 * allowAddingGameCenterFriends is not gated by allowMultiplayerGaming; each getter reports
	 * only its own field.
	 */
	private Boolean allowMultiplayerGaming;
	private Boolean allowAddingGameCenterFriends;
	private Boolean allowYouTube;
	private Boolean allowiTunes;
	/**
	 * The safari* fields are independent of allowSafari, so setting allowSafari to false does not
	 * change what isSafariAllowJavaScript or isSafariAllowPopups return.
	 */
	private Boolean allowSafari;
	private Boolean safariAllowAutoFill;
	private Boolean safariForceFraudWarning;
	private Boolean safariAllowJavaScript;
	private Boolean allowPassbookWhileLocked;
	private Boolean safariAllowPopups;
	/**
	 * allowCloudBackup and allowCloudDocumentSync are separate fields; neither getter depends on
	 * the other or on forceEncryptedBackup.
	 */
	private Boolean allowCloudBackup;
	private Boolean allowCloudDocumentSync;
	/**
	 * allowSharedStream and allowPhotoStream are likewise stored apart, and neither getter
	 * consults the other.
	 */
	private Boolean allowPhotoStream;
	private Boolean allowSharedStream;
	private Boolean allowDiagnosticSubmission;
	private Boolean allowUntrustedTLSPrompt;
	private Boolean forceEncryptedBackup;
	/**
	 * The only numeric restriction, kept as an Integer so that it can be unset like the booleans.
	 */
	private Integer safariAcceptCookies;
	private Boolean allowExplicitContent;

	/**
	 * Worked case: a fresh object returns false, after setAllowCamera(Boolean.TRUE) it returns
	 * true, and after setAllowCamera(null) it returns false again, the same as after
	 * setAllowCamera(false).
	 */
	public boolean isAllowCamera() {
		return Boolean.TRUE.equals(allowCamera);
	}

	public void setAllowCamera(Boolean allowCamera) {
		this.allowCamera = allowCamera;
	}

	public boolean isAllowVideoConferencing() {
		return Boolean.TRUE.equals(allowVideoConferencing);
	}

	public void setAllowVideoConferencing(Boolean allowVideoConferencing) {
		this.allowVideoConferencing = allowVideoConferencing;
	}

	public boolean isAllowScreenShot() {
		return Boolean.TRUE.equals(allowScreenShot);
	}

	public void setAllowScreenShot(Boolean allowScreenShot) {
		this.allowScreenShot = allowScreenShot;
	}

	/**
	 * Like every boolean getter here, it reads null as false, so an unset roaming switch is
	 * reported as not allowed.
	 */
	public boolean isAllowGlobalBackgroundFetchWhenRoaming() {
		return Boolean.TRUE.equals(allowGlobalBackgroundFetchWhenRoaming);
	}

	public void setAllowGlobalBackgroundFetchWhenRoaming(Boolean allowGlobalBackgroundFetchWhenRoaming) {
		this.allowGlobalBackgroundFetchWhenRoaming = allowGlobalBackgroundFetchWhenRoaming;
	}

	public boolean isAllowAssistant() {
		return Boolean.TRUE.equals(allowAssistant);
	}

	public void setAllowAssistant(Boolean allowAssistant) {
		this.allowAssistant = allowAssistant;
	}

	public boolean isAllowAssistantWhileLocked() {
		return Boolean.TRUE.equals(allowAssistantWhileLocked);
	}

	public void setAllowAssistantWhileLocked(Boolean allowAssistantWhileLocked) {
		this.allowAssistantWhileLocked = allowAssistantWhileLocked;
	}

	public boolean isAllowVoiceDialing() {
		return Boolean.TRUE.equals(allowVoiceDialing);
	}

	public void setAllowVoiceDialing(Boolean allowVoiceDialing) {
		this.allowVoiceDialing = allowVoiceDialing;
	}

	public boolean isAllowInAppPurchases() {
		return Boolean.TRUE.equals(allowInAppPurchases);
	}

	public void setAllowInAppPurchases(Boolean allowInAppPurchases) {
		this.allowInAppPurchases = allowInAppPurchases;
	}

	/**
	 * A force flag is read the same way as the allow flags, so an unset value reads as false, not
	 * as forced.
	 */
	public boolean isForceITunesStorePasswordEntry() {
		return Boolean.TRUE.equals(forceITunesStorePasswordEntry);
	}

	public void setForceITunesStorePasswordEntry(Boolean forceITunesStorePasswordEntry) {
		this.forceITunesStorePasswordEntry = forceITunesStorePasswordEntry;
	}

	public boolean isAllowMultiplayerGaming() {
		return Boolean.TRUE.equals(allowMultiplayerGaming);
	}

	public void setAllowMultiplayerGaming(Boolean allowMultiplayerGaming) {
		this.allowMultiplayerGaming = allowMultiplayerGaming;
	}

	public boolean isAllowAddingGameCenterFriends() {
		return Boolean.TRUE.equals(allowAddingGameCenterFriends);
	}

	public void setAllowAddingGameCenterFriends(Boolean allowAddingGameCenterFriends) {
		this.allowAddingGameCenterFriends = allowAddingGameCenterFriends;
	}

	public boolean isAllowYouTube() {
		return Boolean.TRUE.equals(allowYouTube);
	}

	public void setAllowYouTube(Boolean allowYouTube) {
		this.allowYouTube = allowYouTube;
	}

	public boolean isAllowiTunes() {
		return Boolean.TRUE.equals(allowiTunes);
	}

	public void setAllowiTunes(Boolean allowiTunes) {
		this.allowiTunes = allowiTunes;
	}

	public boolean isAllowSafari() {
		return Boolean.TRUE.equals(allowSafari);
	}

	public void setAllowSafari(Boolean allowSafari) {
		this.allowSafari = allowSafari;
	}

	public boolean isSafariAllowAutoFill() {
		return Boolean.TRUE.equals(safariAllowAutoFill);
	}

	public void setSafariAllowAutoFill(Boolean safariAllowAutoFill) {
		this.safariAllowAutoFill = safariAllowAutoFill;
	}

	public boolean isSafariForceFraudWarning() {
		return Boolean.TRUE.equals(safariForceFraudWarning);
	}

	public void setSafariForceFraudWarning(Boolean safariForceFraudWarning) {
		this.safariForceFraudWarning = safariForceFraudWarning;
	}

	public boolean isSafariAllowJavaScript() {
		return Boolean.TRUE.equals(safariAllowJavaScript);
	}

	public void setSafariAllowJavaScript(Boolean safariAllowJavaScript) {
		this.safariAllowJavaScript = safariAllowJavaScript;
	}

	public boolean isAllowPassbookWhileLocked() {
		return Boolean.TRUE.equals(allowPassbookWhileLocked);
	}

	public void setAllowPassbookWhileLocked(Boolean allowPassbookWhileLocked) {
		this.allowPassbookWhileLocked = allowPassbookWhileLocked;
	}

	public boolean isSafariAllowPopups() {
		return Boolean.TRUE.equals(safariAllowPopups);
	}

	public void setSafariAllowPopups(Boolean safariAllowPopups) {
		this.safariAllowPopups = safariAllowPopups;
	}

	public boolean isAllowCloudBackup() {
		return Boolean.TRUE.equals(allowCloudBackup);
	}

	public void setAllowCloudBackup(Boolean allowCloudBackup) {
		this.allowCloudBackup = allowCloudBackup;
	}

	public boolean isAllowCloudDocumentSync() {
		return Boolean.TRUE.equals(allowCloudDocumentSync);
	}

	public void setAllowCloudDocumentSync(Boolean allowCloudDocumentSync) {
		this.allowCloudDocumentSync = allowCloudDocumentSync;
	}

	public boolean isAllowPhotoStream() {
		return Boolean.TRUE.equals(allowPhotoStream);
	}

	public void setAllowPhotoStream(Boolean allowPhotoStream) {
		this.allowPhotoStream = allowPhotoStream;
	}

	public boolean isAllowSharedStream() {
		return Boolean.TRUE.equals(allowSharedStream);
	}

	public void setAllowSharedStream(Boolean allowSharedStream) {
		this.allowSharedStream = allowSharedStream;
	}

	public boolean isAllowDiagnosticSubmission() {
		return Boolean.TRUE.equals(allowDiagnosticSubmission);
	}

	public void setAllowDiagnosticSubmission(Boolean allowDiagnosticSubmission) {
		this.allowDiagnosticSubmission = allowDiagnosticSubmission;
	}

	public boolean isAllowUntrustedTLSPrompt() {
		return Boolean.TRUE.equals(allowUntrustedTLSPrompt);
	}

	public void setAllowUntrustedTLSPrompt(Boolean allowUntrustedTLSPrompt) {
		this.allowUntrustedTLSPrompt = allowUntrustedTLSPrompt;
	}

	/**
	 * Unset reads as false here too, so a caller cannot tell an explicit false from a value that
	 * was never set.
	 */
	public boolean isForceEncryptedBackup() {
		return Boolean.TRUE.equals(forceEncryptedBackup);
	}

	public void setForceEncryptedBackup(Boolean forceEncryptedBackup) {
		this.forceEncryptedBackup = forceEncryptedBackup;
	}

	/**
	 * Returns 0 when unset and otherwise the stored number unchanged: null gives 0 and a stored 2
	 * gives 2. There is no range check, so any int set earlier comes back as it is.
	 */
	public int getSafariAcceptCookies() {
		return safariAcceptCookies != null ? safariAcceptCookies : 0;
	}

	/**
	 * Accepts null, in which case the getter falls back to 0.
	 */
	public void setSafariAcceptCookies(Integer safariAcceptCookies) {
		this.safariAcceptCookies = safariAcceptCookies;
	}

	public void setAllowExplicitContent(Boolean allowExplicitContent) {
		this.allowExplicitContent = allowExplicitContent;
	}
}

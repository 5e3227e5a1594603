/*
 * Adds EAP authentication settings on top of the inherited Wi-Fi fields. WifiCfgAnyEnterprise,
 * WifiCfgWEPEnterprise and WifiCfgWPA2Enterprise extend it without adding fields. Every value is
 * stored and returned as given, with no validation.
 */
package com.evvalio.emm.mdm.cert.mobileconfig.model;

import java.util.List;

/**
 * Wi-Fi payload with enterprise (EAP) authentication.
 */
public class WifiCfgEnterprise extends WifiCfg {
	/**
	 * The list is kept by reference: the setter stores the caller's list and the getter returns
	 * that same object, so a change made through either side shows up on both. A null list stays
	 * null.
	 */
	private List<Integer> acceptEAPTypes;
	/**
	 * The three PAC switches are separate nullable Booleans returned as stored, so an unset switch
	 * reads as null; nothing here enforces any combination of them.
	 */
	private Boolean EAPFASTUsePAC;
	private Boolean EAPFASTProvisionPAC;
	private Boolean EAPFASTProvisionPACAnonymously;
	private String TTLSInnerAuthentication;
	private Boolean oneTimeUserPassword;
	/**
	 * userName and userPassword are plain strings stored as given; oneTimeUserPassword is a
	 * separate Boolean that neither of their getters reads.
	 */
	private String userName;
	private String userPassword;
	private String outerIdentity;
	/**
	 * A single UUID string, whereas payloadCertificateAnchorUUID holds a list; neither is checked
	 * to be a UUID.
	 */
	private String payloadCertificateUUID;
	/**
	 * Like acceptEAPTypes, this list and TLSTrustedServerNames are held by reference, not copied.
	 */
	private List<String> payloadCertificateAnchorUUID;
	private List<String> TLSTrustedServerNames;

	public List<Integer> getAcceptEAPTypes() {
		return acceptEAPTypes;
	}

	public void setAcceptEAPTypes(List<Integer> acceptEAPTypes) {
		this.acceptEAPTypes = acceptEAPTypes;
	}

	public Boolean getEAPFASTUsePAC() {
		return EAPFASTUsePAC;
	}

	public void setEAPFASTUsePAC(Boolean EAPFASTUsePAC) {
		this.EAPFASTUsePAC = EAPFASTUsePAC;
	}

	public Boolean getEAPFASTProvisionPAC() {
		return EAPFASTProvisionPAC;
	}

	public void setEAPFASTProvisionPAC(Boolean EAPFASTProvisionPAC) {
		this.EAPFASTProvisionPAC = EAPFASTProvisionPAC;
	}

	public Boolean getEAPFASTProvisionPACAnonymously() {
		return EAPFASTProvisionPACAnonymously;
	}

	public void setEAPFASTProvisionPACAnonymously(Boolean EAPFASTProvisionPACAnonymously) {
		this.EAPFASTProvisionPACAnonymously = EAPFASTProvisionPACAnonymously;
	}

	public String getTTLSInnerAuthentication() {
		return TTLSInnerAuthentication;
	}

	public void setTTLSInnerAuthentication(String TTLSInnerAuthentication) {
		this.TTLSInnerAuthentication = TTLSInnerAuthentication;
	}

	public Boolean getOneTimeUserPassword() {
		return oneTimeUserPassword;
	}

	public void setOneTimeUserPassword(Boolean oneTimeUserPassword) {
		this.oneTimeUserPassword = oneTimeUserPassword;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserPassword() {
		return userPassword;
	}

	public void setUserPassword(String userPassword) {
		this.userPassword = userPassword;
	}

	public String getOuterIdentity() {
		return outerIdentity;
	}

	public void setOuterIdentity(String outerIdentity) {
		this.outerIdentity = outerIdentity;
	}

	public String getPayloadCertificateUUID() {
		return payloadCertificateUUID;
	}

	public void setPayloadCertificateUUID(String payloadCertificateUUID) {
		this.payloadCertificateUUID = payloadCertificateUUID;
	}

	public List<String> getPayloadCertificateAnchorUUID() {
		return payloadCertificateAnchorUUID;
	}

	public void setPayloadCertificateAnchorUUID(List<String> payloadCertificateAnchorUUID) {
		this.payloadCertificateAnchorUUID = payloadCertificateAnchorUUID;
	}

	public List<String> getTLSTrustedServerNames() {
		return TLSTrustedServerNames;
	}

	public void setTLSTrustedServerNames(List<String> TLSTrustedServerNames) {
		this.TLSTrustedServerNames = TLSTrustedServerNames;
	}
}

package com.evvalio.bpms.server.fs;

import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.bpms.server.UserContext;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Stand-in of the host platform: a file (or, with an empty file name, a folder) of a file
 * repository: <repository>/<appId>/<group>/<fileValue>/<fileName>. Downloads are served by the
 * host's df route.
 */
public class DCContext {
	private final DCPluginProfile repo;
	private final String appId;
	private final String groupValue;
	private final String fileValue;
	private final String fileName;

	public DCContext(UserContext me, DCPluginProfile repo, String appId, String groupValue, String fileValue, String fileName) {
		this.repo = repo;
		this.appId = appId;
		this.groupValue = groupValue;
		this.fileValue = fileValue;
		this.fileName = fileName == null ? "" : fileName;
	}

	public DCContext(UserContext me, DCPluginProfile repo, String appId, String groupValue, String fileValue) {
		this(me, repo, appId, groupValue, fileValue, "");
	}

	/** The folder, created when absent, with a trailing separator. */
	public String getPath() {
		File dir = new File(repo.getRoot() + appId + File.separator + groupValue + File.separator + fileValue);
		dir.mkdirs();
		return dir.getAbsolutePath() + File.separator;
	}

	/** The folder followed by the file name (the folder itself when the name is empty). */
	public String getFilePath() {
		return getPath() + fileName;
	}

	public String getFileName() {
		return fileName;
	}

	/** A relative download address, "./df?...", served under the host's /r/ routes. */
	public String getDownloadURL() {
		return "./df?repository=" + enc(repo.getRepositoryName()) + "&appId=" + enc(appId) + "&groupValue="
				+ enc(groupValue) + "&fileValue=" + enc(fileValue) + "&fileName=" + enc(fileName);
	}

	public long getFileLastModified() {
		return new File(getFilePath()).lastModified();
	}

	public boolean existFile() {
		return !fileName.isEmpty() && new File(getFilePath()).isFile();
	}

	/** Deletes the file; false when there was none or it could not be deleted. */
	public boolean delete() {
		return !fileName.isEmpty() && new File(getFilePath()).delete();
	}

	private static String enc(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}

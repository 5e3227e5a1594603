package com.evvalio.apps.resource.plugin.profile;

import com.evvalio.bpms.server.conf.HostConfig;

/** Stand-in of the host platform: a file repository of an app, a folder under <data>/dc/. */
public class DCPluginProfile {
	private final String repositoryName;

	public DCPluginProfile(String repositoryName) {
		this.repositoryName = repositoryName;
	}

	public String getRepositoryName() {
		return repositoryName;
	}

	/** The repository folder, with a trailing separator. */
	public String getRoot() {
		return HostConfig.folder("dc/" + repositoryName);
	}
}

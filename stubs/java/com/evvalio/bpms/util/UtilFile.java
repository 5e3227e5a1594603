package com.evvalio.bpms.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in of the host platform: file helpers.
 */
public final class UtilFile {

	private UtilFile() {
	}

	/** Moves (renames) src to target, creating target's parent folders and replacing target. */
	public static void moveFile(File src, File target) throws IOException {
		File parent = target.getAbsoluteFile().getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		Files.move(src.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}

package com.evvalio.bpms.server.fs.dc;

import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.util.UUIDGener;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Stand-in of the host platform: helpers of the file repositories. */
public final class DCUtil {

	private DCUtil() {
	}

	/** A new file in the "tmp" repository with a unique name and the extension given (none when empty); its folder exists. */
	public static DCContext createTempFileContext(String appId, String groupValue, String fileValue, String fileExt) {
		String name = UUIDGener.getUUID() + (fileExt == null || fileExt.isEmpty() ? "" : "." + fileExt);
		DCContext dc = new DCContext(null, DCProfileManager.getDCProfile(appId, "tmp"), appId, groupValue, fileValue, name);
		dc.getPath();
		return dc;
	}

	/**
	 * Copies the source file to the target file, or into the target folder under the source's name
	 * when the target has no file name. False on failure.
	 */
	public static boolean copyDCFile(DCContext source, DCContext target) {
		File from = new File(source.getFilePath());
		String name = target.getFileName().isEmpty() ? source.getFileName() : target.getFileName();
		if (!from.isFile() || name.isEmpty()) {
			return false;
		}
		try {
			Files.copy(from.toPath(), new File(target.getPath(), name).toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}

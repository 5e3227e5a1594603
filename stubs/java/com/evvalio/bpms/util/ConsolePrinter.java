package com.evvalio.bpms.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in of the host platform: console log lines.
 */
public final class ConsolePrinter {

	private ConsolePrinter() {
	}

	public static void info(String msg) {
		System.out.println("[" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "][info]" + msg);
	}
}

package com.evvalio.emm.mam.util;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import xmlwise.Plist;
import xmlwise.XmlParseException;

/**
 * Reads the bundle information and the icon of an iOS package (.ipa).
 */
public class ParserIpaUtil {
	/**
	 * Each size gives an "icon<size>" key, added in this order.
	 */
	private static final int[] ICON_SIZES = { 96, 64, 16 };

	/**
	 * Returns the plain values of Payload/*.app/Info.plist (CFBundleIdentifier, CFBundleName, ...) as
	 * strings, and under "icon96", "icon64" and "icon16" the paths of temporary PNG files holding the
	 * app icon in those sizes. The icon keys are left out when the package has no icon ImageIO can
	 * read (such as Apple's optimized PNGs).
	 */
	public static Map<String, String> getIpaInfoMap(File ipa) throws IOException, XmlParseException {
		try (ZipFile zip = new ZipFile(ipa)) {
			ZipEntry plistEntry = null;
			for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
				ZipEntry entry = e.nextElement();
				// Matches only the Info.plist directly inside a top-level .app folder, so plists
				// of nested bundles are skipped. The first match wins.
				if (entry.getName().matches("Payload/[^/]+\\.app/Info\\.plist")) {
					plistEntry = entry;
					break;
				}
			}
			if (plistEntry == null) {
				throw new IOException("No Payload/*.app/Info.plist in " + ipa.getName());
			}
			// The .app folder with its trailing slash, e.g. "Payload/X.app/", used as the prefix
			// for the icon search.
			String appDir = plistEntry.getName().substring(0, plistEntry.getName().length() - "Info.plist".length());
			Map<String, Object> plist = readPlist(read(zip, plistEntry));
			Map<String, String> info = new LinkedHashMap<String, String>();
			for (Map.Entry<String, Object> entry : plist.entrySet()) {
				Object value = entry.getValue();
				// Only scalar values are kept, as text: 1 gives "1" and true gives "true". Arrays,
				// dictionaries, dates and data are dropped.
				if (value instanceof String || value instanceof Number || value instanceof Boolean) {
					info.put(entry.getKey(), value.toString());
				}
			}
			// Icon names are read from the full plist, including the dictionaries dropped above.
			ZipEntry icon = findIcon(zip, appDir, iconNames(plist));
			if (icon != null) {
				writeIcons(read(zip, icon), info);
			}
			return info;
		}
	}

	/** Parses an XML or a binary (bplist00) property list whose top object is a dictionary. */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> readPlist(byte[] data) throws XmlParseException {
		// The 8-byte magic decides the format. Math.min keeps data shorter than 8 bytes from
		// throwing here.
		if (new String(data, 0, Math.min(8, data.length), StandardCharsets.US_ASCII).equals("bplist00")) {
			return (Map<String, Object>) new BinaryPlist(data).top();
		}
		return Plist.fromXml(new String(data, StandardCharsets.UTF_8));
	}

	/** Icon base names listed by the plist, e.g. "AppIcon60x60" (the files add "@2x.png" and the like). */
	@SuppressWarnings("unchecked")
	private static List<String> iconNames(Map<String, Object> plist) {
		// Order: the primary icons of CFBundleIcons and CFBundleIcons~ipad, then
		// CFBundleIconFiles, then CFBundleIconFile.
		List<Object> names = new ArrayList<Object>();
		for (String key : new String[] { "CFBundleIcons", "CFBundleIcons~ipad" }) {
			if (plist.get(key) instanceof Map) {
				Object primary = ((Map<String, Object>) plist.get(key)).get("CFBundlePrimaryIcon");
				if (primary instanceof Map && ((Map<String, Object>) primary).get("CFBundleIconFiles") instanceof List) {
					names.addAll((List<Object>) ((Map<String, Object>) primary).get("CFBundleIconFiles"));
				}
			}
		}
		if (plist.get("CFBundleIconFiles") instanceof List) {
			names.addAll((List<Object>) plist.get("CFBundleIconFiles"));
		}
		// May add null; the filter below drops it along with empty and non-string names.
		names.add(plist.get("CFBundleIconFile"));
		List<String> result = new ArrayList<String>();
		for (Object name : names) {
			if (name instanceof String && !((String) name).isEmpty()) {
				// ".png" is cut so that a base name also matches its "@2x" and "@3x" files by
				// prefix.
				result.add(((String) name).replaceAll("\\.png$", ""));
			}
		}
		return result;
	}

	/** The largest PNG in the app folder named after one of the icon names, else the largest one named "*icon*". */
	private static ZipEntry findIcon(ZipFile zip, String appDir, List<String> names) {
		ZipEntry named = null;
		ZipEntry guessed = null;
		for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
			ZipEntry entry = e.nextElement();
			String name = entry.getName();
			// Only PNGs directly in the app folder count; files in subfolders are skipped.
			if (!name.startsWith(appDir) || !name.endsWith(".png") || name.indexOf('/', appDir.length()) >= 0) {
				continue;
			}
			String fileName = name.substring(appDir.length());
			for (String iconName : names) {
				if (fileName.startsWith(iconName) && (named == null || entry.getSize() > named.getSize())) {
					named = entry;
				}
			}
			// Case-insensitive fallback, used only when no listed name matches.
			if (fileName.toLowerCase().contains("icon") && (guessed == null || entry.getSize() > guessed.getSize())) {
				guessed = entry;
			}
		}
		return named != null ? named : guessed;
	}

	/** Writes the icon in each size to a temporary PNG file; nothing is added when ImageIO cannot read it. */
	private static void writeIcons(byte[] png, Map<String, String> info) throws IOException {
		BufferedImage src;
		try {
			// ImageIO returns null, or throws, for a PNG it has no reader for. Either way no icon
			// keys are added.
			src = ImageIO.read(new ByteArrayInputStream(png));
		} catch (IOException e) {
			return;
		}
		if (src == null) {
			return;
		}
		for (int size : ICON_SIZES) {
			// Scaled to a square whatever the source's shape. The ABGR type keeps transparency.
			BufferedImage icon = new BufferedImage(size, size, BufferedImage.TYPE_4BYTE_ABGR);
			icon.getGraphics().drawImage(src.getScaledInstance(size, size, Image.SCALE_SMOOTH), 0, 0, null);
			// The temporary files are not deleted here; whoever reads the paths owns them.
			File file = File.createTempFile("icon" + size + "-", ".png");
			ImageIO.write(icon, "PNG", file);
			info.put("icon" + size, file.getAbsolutePath());
		}
	}

	private static byte[] read(ZipFile zip, ZipEntry entry) throws IOException {
		try (InputStream in = zip.getInputStream(entry)) {
			return in.readAllBytes();
		}
	}

	/**
	 * Reader of the binary property list format: dictionaries, arrays, sets, strings, integers,
	 * reals, booleans, dates and data.
	 */
	private static class BinaryPlist {
		private final byte[] b;
		private final int offsetSize;
		private final int refSize;
		private final int table;

		BinaryPlist(byte[] b) {
			this.b = b;
			// The trailer is the last 32 bytes. Byte 6 is the offset size, byte 7 the reference
			// size, bytes 16 to 23 the top object and bytes 24 to 31 the offset table position.
			int trailer = b.length - 32;
			this.offsetSize = b[trailer + 6];
			this.refSize = b[trailer + 7];
			this.table = (int) number(trailer + 24, 8);
		}

		Object top() {
			return object((int) number(b.length - 16, 8));
		}

		/** Big-endian integer of size bytes at pos (an 8-byte one is signed). */
		private long number(int pos, int size) {
			long value = 0;
			for (int i = 0; i < size; i++) {
				// E.g. bytes 01 2C with size 2 give 300.
				value = (value << 8) | (b[pos + i] & 0xFF);
			}
			return value;
		}

		private int ref(int pos) {
			return (int) number(pos, refSize);
		}

		private Object object(int index) {
			// Each offset-table entry is offsetSize bytes, so the offset of object n sits at table
			// + n * offsetSize.
			int pos = (int) number(table + index * offsetSize, offsetSize);
			// The high nibble is the type; the low nibble is a length or size code.
			int type = (b[pos] & 0xFF) >> 4;
			int info = b[pos] & 0x0F;
			int length = info;
			int start = pos + 1;
			// For types 4 and up, low nibble 15 means the length follows as an integer object.
			// Marker 5F followed by 10 14 gives a 1-byte length of 20, with the content starting
			// at pos + 3.
			if (info == 0x0F && type >= 4) {
				int size = 1 << (b[pos + 1] & 0x0F);
				length = (int) number(pos + 2, size);
				start = pos + 2 + size;
			}
			switch (type) {
			case 0x0:
				// 0x08 is false and 0x09 true; null and fill bytes give null.
				return info == 0x09 ? Boolean.TRUE : info == 0x08 ? Boolean.FALSE : null;
			case 0x1:
				// Integers take 1 << info bytes: 1, 2, 4 or 8. A 16-byte one is read from its low
				// 8 bytes at pos + 9.
				long value = info > 3 ? number(pos + 9, 8) : number(start, 1 << info);
				// Integer when the value fits, else Long.
				return value == (int) value ? Integer.valueOf((int) value) : Long.valueOf(value);
			case 0x2:
				// Size code 2 is a 4-byte float, widened to double; any other code is read as 8
				// bytes.
				return info == 2 ? (double) Float.intBitsToFloat((int) number(start, 4))
						: Double.longBitsToDouble(number(start, 8));
			case 0x3:
				// A date is a real count of seconds from a reference point 978307200 seconds after
				// the Unix epoch. The sum is scaled to milliseconds.
				return new Date((long) ((978307200 + Double.longBitsToDouble(number(start, 8))) * 1000));
			case 0x4:
				byte[] data = new byte[length];
				System.arraycopy(b, start, data, 0, length);
				return data;
			case 0x5:
				return new String(b, start, length, StandardCharsets.US_ASCII);
			case 0x6:
				// The length counts UTF-16 code units, so the byte count is twice that.
				return new String(b, start, length * 2, StandardCharsets.UTF_16BE);
			case 0x8:
				// A UID of info + 1 bytes, returned as its number.
				return Integer.valueOf((int) number(start, info + 1));
			// Arrays and sets both become lists of the referenced objects, in stored order.
			case 0xA:
			case 0xC:
				List<Object> list = new ArrayList<Object>();
				for (int i = 0; i < length; i++) {
					list.add(object(ref(start + i * refSize)));
				}
				return list;
			case 0xD:
				Map<String, Object> dict = new LinkedHashMap<String, Object>();
				for (int i = 0; i < length; i++) {
					// Key refs come first, then value refs at the same positions shifted by
					// length. Keys become text through String.valueOf.
					dict.put(String.valueOf(object(ref(start + i * refSize))), object(ref(start + (length + i) * refSize)));
				}
				return dict;
			default:
				// Unlisted types fail rather than being skipped.
				throw new IllegalArgumentException("Unknown binary plist object type " + type);
			}
		}
	}
}

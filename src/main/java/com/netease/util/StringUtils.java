/*
 * Static helpers for text the app shows or checks: path and file-name parts, date and
 * playback-time strings, length and character checks for account fields, and byte counts as
 * readable sizes. Size text flows from getSizeStr or getSizeStrNoB through getSize, which divides
 * by a binary unit, to formatDoubleNum, which rounds. The calling method then picks the suffix and
 * decides whether to print only the whole part.
 */
package com.netease.util;

import android.text.TextUtils;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

	/**
	 * Each _X value is 1000 of the next smaller binary unit and is used only as a threshold when
	 * no unit is fixed; the plain SIZE_ constants are the divisors.
	 */
	private static final long SIZE_GB_X = 1048576000L;
	private static final long SIZE_MB_X = 1024000L;
	private static final long SIZE_KB_X = 1000L;

	private static final long SIZE_TB = 1099511627776L;
	private static final long SIZE_GB = 1073741824L;
	private static final long SIZE_MB = 1048576L;
	private static final long SIZE_KB = 1024L;

	private static final long SIZE_TB_X = 1073741824000L;

	/**
	 * Any unit value other than 0 to 4 behaves like SIZE_UNIT_DEFAULT and picks the unit from the
	 * byte count.
	 */
	public static final int SIZE_UNIT_DEFAULT = -1;
	public static final int SIZE_UNIT_B = 0;
	public static final int SIZE_UNIT_KB = 1;
	public static final int SIZE_UNIT_MB = 2;
	public static final int SIZE_UNIT_GB = 3;
	public static final int SIZE_UNIT_TB = 4;

	/**
	 * The path is URL-encoded so each '/' becomes %2F, and the text after the last one is kept,
	 * still encoded: "a/b c.txt" gives "b+c.txt". Null or empty input gives null.
	 */
	public static String getNameFromPath(String path) {
		String name = null;
		if (!TextUtils.isEmpty(path)) {
			String encodePath = URLEncoder.encode(path);
			int index = encodePath.lastIndexOf("%2F");
			name = index >= 0 ? encodePath.substring(index + "%2F".length()) : encodePath;
		}
		return name;
	}

	public static String getFormatFromName(String name) {
		String format = null;
		if (!TextUtils.isEmpty(name)) {
			// With no dot, lastIndexOf is -1 and the whole name is returned; "a.tar.gz" gives
			// "gz".
			format = name.substring(name.lastIndexOf(".") + 1);
		}
		return format;
	}

	public static String formatTime(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}

	/**
	 * Sub-second milliseconds are dropped and hours are not wrapped: 3725000 gives 3725 s, shown
	 * as "1:02:05", while 65000 gives "01:05" with no hour field.
	 */
	public static String stringForTime(int timeMs) {
		int totalSeconds = timeMs / 1000;

		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;

		StringBuilder formatBuilder = new StringBuilder();
		Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());
		formatBuilder.setLength(0);
		if (hours > 0) {
			return formatter.format("%d:%02d:%02d", hours, minutes, seconds)
					.toString();
		} else {
			return formatter.format("%02d:%02d", minutes, seconds).toString();
		}
	}

	public static int timeForString(String text) {
		String time[] = text.split(":");
		int sum = 0;
		int length = time.length;
		for (int i = length - 1; i >= 0; i--) {
			try {
				// Parts are weighted by 60 to the power of their distance from the end, so
				// "1:02:05" sums to 5 + 120 + 3600 = 3725. A non-numeric part stops the loop,
				// keeping only the parts to its right, so "x:30" yields 30000.
				sum += Math.pow(60, (length - i - 1)) * Integer.parseInt(time[i]);
			} catch (NumberFormatException e) {
				e.printStackTrace();
				break;
			}
		}
		Logger.i("timeForString " + sum);
		return sum * 1000;
	}

	public static boolean checkEmail(String email) {
		// Only 6 to 18 characters pass. The anchored pattern then needs a leading letter, then
		// letters, digits or underscores, ending on a letter or digit.
		if (email == null || email.equals("") || email.length() <= 5 || email.length() >= 19) {
			return false;
		}
		String regex = "^[a-zA-Z]+[a-zA-Z0-9_]*[a-zA-Z0-9]$";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(email);
		return m.find();
	}

	public static boolean checkPassword(String password) {
		if (password == null || password.equals("") || password.length() <= 5
				|| password.length() >= 17) {
			return false;
		}
		return true;
	}

	/**
	 * Only fixed MB, GB and TB keep decimals; B and KB, and B to MB in automatic mode, print the
	 * whole part. For 5000000 bytes, bits 1 and the default unit, getSize gives 4.8 and the result
	 * is "4MB".
	 */
	public static String getSizeStr(long bytes, int bits, int unit) {
		// A leading "-" is written here, and the rest is written from the size without its sign.
		StringBuffer sb = new StringBuffer(bytes < 0 ? "-" : "");
		bytes = Math.abs(bytes);
		Float buff = getSize(bytes, bits, unit);
		if (unit == SIZE_UNIT_B) {
			sb.append(buff.intValue()).append("B");
		} else if (unit == SIZE_UNIT_KB) {
			sb.append(buff.intValue()).append("KB");
		} else if (unit == SIZE_UNIT_MB) {
			sb.append(buff).append("MB");
		} else if (unit == SIZE_UNIT_GB) {
			sb.append(buff).append("GB");
		} else if (unit == SIZE_UNIT_TB) {
			sb.append(buff).append("TB");
		} else {
			if (bytes < SIZE_KB_X) {
				sb.append(buff.intValue()).append("B");
			} else if (bytes < SIZE_MB_X) {
				sb.append(buff.intValue()).append("KB");
			} else if (bytes < SIZE_GB_X) {
				sb.append(buff.intValue()).append("MB");
			} else if (bytes < SIZE_TB_X) {
				sb.append(buff).append("GB");
			} else {
				sb.append(buff).append("TB");
			}
		}

		return sb.toString();
	}
	
	/**
	 * Picks units like getSizeStr but with one-letter suffixes, and in automatic mode MB also
	 * keeps its decimals, so the same 5000000-byte input gives "4.8M".
	 */
	public static String getSizeStrNoB(long bytes, int bits, int unit) {
		StringBuffer sb = new StringBuffer(bytes < 0 ? "-" : "");
		bytes = Math.abs(bytes);
		Float buff = getSize(bytes, bits, unit);
		if (unit == SIZE_UNIT_B) {
			sb.append(buff.intValue()).append("B");
		} else if (unit == SIZE_UNIT_KB) {
			sb.append(buff.intValue()).append("K");
		} else if (unit == SIZE_UNIT_MB) {
			sb.append(buff).append("M");
		} else if (unit == SIZE_UNIT_GB) {
			sb.append(buff).append("G");
		} else if (unit == SIZE_UNIT_TB) {
			sb.append(buff).append("T");
		} else {
			if (bytes < SIZE_KB_X) {
				sb.append(buff.intValue()).append("B");
			} else if (bytes < SIZE_MB_X) {
				sb.append(buff.intValue()).append("K");
			} else if (bytes < SIZE_GB_X) {
				sb.append(buff).append("M");
			} else if (bytes < SIZE_TB_X) {
				sb.append(buff).append("G");
			} else {
				sb.append(buff).append("T");
			}
		}
		return sb.toString();
	}

	/**
	 * Bytes come back unrounded; other units are divided and rounded to bits places. In automatic
	 * mode 1024000 bytes already counts as MB: 1024000 / 1048576 = 0.9765625, which becomes 0.98
	 * with bits 2.
	 */
	public static float getSize(long buff, int bits, int unit) {
		if (unit == SIZE_UNIT_B) {
			return buff;
		}
		if (unit == SIZE_UNIT_KB) {
			return formatDoubleNum(buff / (double) SIZE_KB, bits);
		}
		if (unit == SIZE_UNIT_MB) {
			return formatDoubleNum(buff / (double) SIZE_MB, bits);
		}
		if (unit == SIZE_UNIT_GB) {
			return formatDoubleNum(buff / (double) SIZE_GB, bits);
		}
		if (unit == SIZE_UNIT_TB) {
			return formatDoubleNum(buff / (double) SIZE_TB, bits);
		}

		// no fixed unit: switch units a little before each power of 1024 is reached
		if (buff < SIZE_KB_X) {
			return buff;
		} else if (buff < SIZE_MB_X) {
			return formatDoubleNum(buff / (double) SIZE_KB, bits);
		} else if (buff < SIZE_GB_X) {
			return formatDoubleNum(buff / (double) SIZE_MB, bits);
		} else if (buff < SIZE_TB_X) {
			return formatDoubleNum(buff / ((double) SIZE_GB), bits);
		}
		return formatDoubleNum(buff / ((double) SIZE_TB), bits);
	}

	public static Float formatDoubleNum(double num, int bits) {
		// Halves round away from zero, so 1.25 with bits 1 gives 1.3. BigDecimal sees the exact
		// binary double, though, so a value stored just under a half rounds down.
		return new BigDecimal(num).setScale(bits, BigDecimal.ROUND_HALF_UP)
				.floatValue();
	}
}

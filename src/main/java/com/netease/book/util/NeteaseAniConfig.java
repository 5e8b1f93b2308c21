/*
 * Fixed animation duration values, with DURATION_NULL as zero.
 */
package com.netease.book.util;

public class NeteaseAniConfig {
	public final static long TRANSLATE_ANIMATION_DURATION= 700;
	public final static long ALPHA_ANIMATION_DURATION= 500;
	public final static long DURATION_NULL = 0;
}

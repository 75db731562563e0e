/*
 * Pairs an int resource value with a description string in public fields.
 */
package com.mirilio.fj.gongyang;

public class FoxiangEntry {
	public int foxiangResource;
	public String foxiangDes;
}

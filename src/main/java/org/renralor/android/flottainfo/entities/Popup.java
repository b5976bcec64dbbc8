package org.renralor.android.flottainfo.entities;

/**
 * A járműhöz tartozó szerver üzenet. 0, 1: nem jelenik meg, 2: figyelmeztet, 3: tilt
 */
public class Popup {
	public int type;
	public String msg;
}

package net.norredor.sdk.trudiansdk.constants;

/**
 * 二维码类型: 
 * ONCE: 一次性二维码
 * MANY: 可重复使用二维码
 */
public enum QrType {

	/**
	 * Order does not matter, because qrcode maps each type to its wire value.
	 */
	ONCE, MANY
}

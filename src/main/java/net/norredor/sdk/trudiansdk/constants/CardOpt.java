/*
 * Card operations passed to TDCloudApp card methods, each carrying the numeric code posted as
 * cardOpt.
 */
package net.norredor.sdk.trudiansdk.constants;

public enum CardOpt {

    /**
     * 增加卡片
     */
	ADD(1),
	
	/**
	 * 删除卡片
	 */
	DELETE(2),
	
	/**
	 * 删除所有卡片
	 */
	CLEAR(3);
	
	private int value;
	
	CardOpt(int value) {
		this.value = value;
	}
	
	public int getValue() {
		return this.value;
	}
}

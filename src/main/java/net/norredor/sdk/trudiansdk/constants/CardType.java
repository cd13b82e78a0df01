package net.norredor.sdk.trudiansdk.constants;

/**
 * 卡片类型
 * The numbers are the cardType codes sent to the server, and the type names are the endpoints
 * that setCard posts to.
 */
public enum CardType {

    /**
     * IC卡
     */
	ICCARD(1, "setICCard"),
	
	/**
	 * ID卡
	 */
	IDCARD(2, "setIDCard"),
	
	/**
	 * 活体卡
	 */
	LIVECARD(3, "setLiveCard");
	
	private int value;
	
	private String typeName;
	
	CardType(int value, String typeName) {
		this.value = value;
		this.typeName = typeName;
	}
	
	public int getValue() {
		return this.value;
	}
	
	public String getTypeName() {
		return this.typeName;
	}
}

/*
 * Holds a won prize as plain mutable fields and, in the nested Prize enum, a fixed catalogue. The
 * catalogue maps an icon name to the prize's display name, its image drawable and the string
 * resources for its instant-win and redeem texts. Each static lookup scans the catalogue through
 * getPrizeByIconName and turns a miss into null or -1. A caller holding an icon string can
 * therefore resolve it to resources without looping itself.
 */
package com.talvevia.kia.ao2014.object;

import com.talvevia.kia.ao2014.R;

public class PrizeData {
	private String name;
	private String icon;
	private int quantity;
	private String code;
	
	/**
	 * The icon goes through setIcon while the other fields are assigned directly; all four are
	 * stored as given, with no checks.
	 */
	public PrizeData(String name, String icon, int quantity, String code) {
		this.name = name;
		setIcon(icon);
		this.quantity = quantity;
		this.code = code;
    }
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public static enum Prize {
		/**
		 * Cerato has -1 for both string ids, the same value the lookups return for an unknown
		 * icon, so getInstantPrizeStringIdByIconName("icon_car") returns the same value as a miss.
		 */
		Cerato(		"Kia Cerato Hatch",		"icon_car",		"Kia Cerato Hatch",			R.drawable.prize_cerato, 	-1,										-1										), 
		Towel(		"Sheridan Player Towel",	"icon_towel",	"Sheridan Player Towel",	R.drawable.prize_towel, 	R.string.txt_instant_prize_towel, 		R.string.txt_redeem_prize_towel			), 
		Racket(		"Wilson Tennis Racquet",	"icon_racquet",	"Wilson Tennis Racquet",	R.drawable.prize_racket, 	R.string.txt_instant_prize_racket, 		R.string.txt_redeem_prize_racket		), 
		Polo(		"Lacoste Classic Polo",		"icon_polo",	"Lacoste Classic Polo",		R.drawable.prize_polo, 		R.string.txt_instant_prize_polo, 		R.string.txt_redeem_prize_polo			), 
		Voucher(	"Westfield Voucher",		"icon_westfield","Westfield Voucher",		R.drawable.prize_voucher, 	R.string.txt_instant_prize_voucher, 	R.string.txt_redeem_prize_voucher		), 
		/**
		 * Shoes is the one entry whose display name differs from its server name.
		 */
		Shoes(		"The Athlete's Foot shoe fitting and shoes" ,	"icon_shoes", 	"The Athlete's Foot PERFECT FIT", 	R.drawable.prize_shoes, 	R.string.txt_instant_prize_shoes, 		R.string.txt_redeem_prize_shoes			), 
		Zinc(		"Invisible Zinc",			"icon_pack",	"Invisible Zinc",			R.drawable.prize_zinc, 		R.string.txt_instant_prize_zinc, 		R.string.txt_redeem_prize_zinc			), 
		;
		
		private String serverName;
		private String iconName;
		
		private String displayName;
		
		private int drawableId;
		
		private int instantPrizeStringId;
		private int redeemPrizeStringId;
		
		Prize(String serverName, String iconName, String displayName, int imageId, int instantPrizeStringId, int redeemPrizeStringId) {
			this.serverName = serverName;
			this.iconName = iconName;
			this.displayName = displayName;
			this.drawableId = imageId;
			this.instantPrizeStringId = instantPrizeStringId;
			this.redeemPrizeStringId = redeemPrizeStringId;
		}
		
		public String getServerName() {
			return serverName;
		}
		
		public String getDisplayName() {
			return displayName;
		}
		
		public int getDrawableId() {
			return drawableId;
		}
		
		public int getInstantPrizeStringId() {
			return instantPrizeStringId;
		}
		
		public int getRedeemPrizeStringId() {
			return redeemPrizeStringId;
		}
		
		public String getIconName() {
			return iconName;
		}

		/**
		 * Scans in declaration order and returns the first match. A null iconName matches nothing,
		 * because equals is called on the stored name, so the result is null.
		 */
		public static Prize getPrizeByIconName(String iconName) {
			for (Prize p : Prize.values()) {
				if (p.iconName.equals(iconName)) {
					return p;
				}
			}
			return null;
		}
		
		/**
		 * Example: "icon_shoes" gives "The Athlete's Foot PERFECT FIT", not the longer server
		 * name.
		 */
		public static String getDisplayNameByIconName(String iconName) {
			Prize prize = getPrizeByIconName(iconName);
			return prize != null ? prize.getDisplayName() : null;
		}
		
		/**
		 * Example: "icon_towel" gives R.drawable.prize_towel, while an unrecognised name such as
		 * "icon_hat" gives -1.
		 */
		public static int getDrawableIdByIconName(String iconName) {
			Prize prize = getPrizeByIconName(iconName);
			return prize != null ? prize.getDrawableId() : -1;
		}
		
		public static int getInstantPrizeStringIdByIconName(String iconName) {
			Prize prize = getPrizeByIconName(iconName);
			return prize != null ? prize.getInstantPrizeStringId() : -1;
		}
		
		public static int getRedeemPrizeStringIdByIconName(String iconName) {
			Prize prize = getPrizeByIconName(iconName);
			return prize != null ? prize.getRedeemPrizeStringId() : -1;
		}
	}
}

/*
 * Exposes one custom permission name as a string constant, Manifest.permission.MarketAty.
 */
package com.dd.MarketAty;

public final class Manifest {
	public static final class permission {
		public static final String MarketAty = "getui.permission.GetuiService.com.dd.MarketAty";
	}
}

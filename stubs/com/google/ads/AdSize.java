// Stand-in for the Google AdMob SDK's AdSize: only the banner size the app asks for.
package com.google.ads;

public class AdSize {

	public static final AdSize BANNER = new AdSize();
}

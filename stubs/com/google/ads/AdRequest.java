// Stand-in for the Google AdMob SDK's AdRequest: carries nothing.
package com.google.ads;

public class AdRequest {
}

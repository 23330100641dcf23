// Stand-in for Google Mobile Ads' AdRequest under its obfuscated name: a request that carries nothing.
package com.google.android.gms.ads;

/**
 * An ad request. The stand-in has nothing to request, so it carries no targeting.
 */
public class b_2 {
}

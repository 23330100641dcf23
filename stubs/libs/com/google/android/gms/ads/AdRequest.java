// Stand-in for Google Mobile Ads' AdRequest and its Builder.
package com.google.android.gms.ads;

/**
 * The real-named ad request; it is a b_2, so it can go wherever the obfuscated name is taken.
 */
public class AdRequest extends b_2 {

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}

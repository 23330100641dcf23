// Stand-in for Universal Image Loader's ImageScaleType.
package com.nostra13.universalimageloader.core.assist;

public enum ImageScaleType {
    /** Full size, halved only while a side is larger than the largest texture. */
    NONE_SAFE
}

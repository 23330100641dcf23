// Stand-in for Universal Image Loader's FailReason: handed to onLoadingFailed, whose callers read nothing from it.
package com.nostra13.universalimageloader.core.assist;

public class FailReason {
}

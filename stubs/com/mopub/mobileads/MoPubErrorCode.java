// Stand-in for MoPub's error codes (ad services are not rebuilt): the ones the stand-ins report.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL,
    VIDEO_PLAYBACK_ERROR
}

// Stand-in for the Facebook SDK's link share content (sign-in service, not rebuilt).
package com.facebook.share.model;

import android.net.Uri;

public final class ShareLinkContent {
    /**
     * These public fields stand in for the SDK's getters, such as getContentUrl.
     */
    public final String contentDescription;
    public final Uri contentUrl;

    private ShareLinkContent(Builder builder) {
        contentDescription = builder.contentDescription;
        contentUrl = builder.contentUrl;
    }

    public static final class Builder {
        private String contentDescription;
        private Uri contentUrl;

        public Builder setContentDescription(String contentDescription) {
            this.contentDescription = contentDescription;
            return this;
        }

        public Builder setContentUrl(Uri contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(this);
        }
    }
}

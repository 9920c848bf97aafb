// Stand-in for the Facebook SDK's game request content (sign-in service, not rebuilt).
package com.facebook.share.model;

import java.util.ArrayList;
import java.util.List;

public final class GameRequestContent {
    public enum Filters {
        APP_USERS, APP_NON_USERS
    }

    private final List<String> recipients;
    private final String description;

    private GameRequestContent(Builder builder) {
        recipients = builder.recipients != null ? builder.recipients : new ArrayList<String>();
        // The other fields survive only as this text for logging, whereas the SDK's content has a
        // getter for each of them.
        description = "title=" + builder.title + " message=" + builder.message + " suggestions="
                + builder.suggestions + " data=" + builder.data + " objectId=" + builder.objectId
                + " filters=" + builder.filters;
    }

    public List<String> getRecipients() {
        return recipients;
    }

    @Override
    public String toString() {
        return "to=" + recipients + " " + description;
    }

    public static final class Builder {
        private List<String> recipients;
        private String title;
        private String message;
        private List<String> suggestions;
        private String data;
        private String objectId;
        private Filters filters;

        public Builder setRecipients(List<String> recipients) {
            this.recipients = recipients;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setSuggestions(List<String> suggestions) {
            this.suggestions = suggestions;
            return this;
        }

        public Builder setData(String data) {
            this.data = data;
            return this;
        }

        public Builder setObjectId(String objectId) {
            this.objectId = objectId;
            return this;
        }

        public Builder setFilters(Filters filters) {
            this.filters = filters;
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(this);
        }
    }
}

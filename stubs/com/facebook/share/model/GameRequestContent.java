/* Stand-in for the Facebook SDK's GameRequestContent: the message, data and recipients of an app request. */
package com.facebook.share.model;

import java.util.List;

public final class GameRequestContent {
    private final String message;
    private final String data;
    private final List<String> recipients;

    private GameRequestContent(Builder builder) {
        message = builder.message;
        data = builder.data;
        recipients = builder.recipients;
    }

    public String getMessage() {
        return message;
    }

    public String getData() {
        return data;
    }

    /** Null when none were set: the person picks friends in the dialog. */
    public List<String> getRecipients() {
        return recipients;
    }

    public static class Builder {
        private String message;
        private String data;
        private List<String> recipients;

        public Builder() {
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setData(String data) {
            this.data = data;
            return this;
        }

        public Builder setRecipients(List<String> recipients) {
            this.recipients = recipients;
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(this);
        }
    }
}

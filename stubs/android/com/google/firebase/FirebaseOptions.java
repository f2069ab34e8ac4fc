package com.google.firebase;

/**
 * Stand-in for Firebase's FirebaseOptions (firebase-common, not served here): the project's keys and ids,
 * made with its Builder.
 */
public final class FirebaseOptions {

    private final String apiKey;

    private FirebaseOptions(Builder builder) {
        apiKey = builder.apiKey;
    }

    public String getApiKey() {
        return apiKey;
    }

    /** Keeps the API key; the other settings, which nothing reads, are taken and dropped. */
    public static final class Builder {
        private String apiKey;

        public Builder setApiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public Builder setApplicationId(String applicationId) {
            return this;
        }

        public Builder setDatabaseUrl(String databaseUrl) {
            return this;
        }

        public Builder setGcmSenderId(String gcmSenderId) {
            return this;
        }

        public Builder setProjectId(String projectId) {
            return this;
        }

        /**
         * Builds without an application id; Firebase's build throws IllegalStateException when
         * none was set.
         */
        public FirebaseOptions build() {
            return new FirebaseOptions(this);
        }
    }
}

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

    public static final class Builder {
        private String apiKey;
        private String applicationId;
        private String databaseUrl;
        private String gcmSenderId;
        private String projectId;

        public Builder setApiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Builder setDatabaseUrl(String databaseUrl) {
            this.databaseUrl = databaseUrl;
            return this;
        }

        public Builder setGcmSenderId(String gcmSenderId) {
            this.gcmSenderId = gcmSenderId;
            return this;
        }

        public Builder setProjectId(String projectId) {
            this.projectId = projectId;
            return this;
        }

        public FirebaseOptions build() {
            return new FirebaseOptions(this);
        }
    }
}

// Stands in for Google Play services' Identity API (the request to forget an access token).
package com.google.android.gms.auth.api.identity;

public final class ClearTokenRequest {
    final String token;

    private ClearTokenRequest(String token) {
        this.token = token;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String token;

        public Builder setToken(String token) {
            this.token = token;
            return this;
        }

        public ClearTokenRequest build() {
            if (token == null || token.isEmpty()) throw new IllegalArgumentException("token must not be empty");
            return new ClearTokenRequest(token);
        }
    }
}

// Stands in for Google Play services' Identity API (the authorization request and its builder).
package com.google.android.gms.auth.api.identity;

import android.accounts.Account;
import com.google.android.gms.common.api.Scope;
import java.util.ArrayList;
import java.util.List;

public final class AuthorizationRequest {
    final List<Scope> requestedScopes;
    final Account account;

    private AuthorizationRequest(List<Scope> requestedScopes, Account account) {
        this.requestedScopes = requestedScopes;
        this.account = account;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private List<Scope> requestedScopes = new ArrayList<>();
        private Account account;

        public Builder setRequestedScopes(List<Scope> requestedScopes) {
            this.requestedScopes = new ArrayList<>(requestedScopes);
            return this;
        }

        public Builder setAccount(Account account) {
            this.account = account;
            return this;
        }

        public AuthorizationRequest build() {
            if (requestedScopes.isEmpty()) throw new IllegalArgumentException("requestedScopes cannot be null or empty");
            return new AuthorizationRequest(requestedScopes, account);
        }
    }
}

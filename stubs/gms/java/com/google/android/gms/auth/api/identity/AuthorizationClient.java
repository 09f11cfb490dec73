// Stands in for Google Play services' Identity API (the authorization client). A request naming
// an account is answered, without consent UI, by an access token from the Google stand-in's
// token endpoint; without an account it fails, as Google's does when no account is signed in.
// clearToken revokes the token there.
package com.google.android.gms.auth.api.identity;

import android.content.Intent;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

public final class AuthorizationClient {
    AuthorizationClient() {
    }

    public Task<AuthorizationResult> authorize(AuthorizationRequest request) {
        return new Task<>(() -> {
            // In this stub the task fails with IllegalStateException, or with IOException from
            // post, where Play services fails its task with ApiException.
            if (request.account == null) throw new IllegalStateException("4: SIGN_IN_REQUIRED: no Google account in the request");
            List<String> scopes = new ArrayList<>();
            for (Scope scope : request.requestedScopes) scopes.add(scope.getScopeUri());
            String body = post("https://oauth2.googleapis.com/token",
                "account=" + URLEncoder.encode(request.account.name, "UTF-8")
                    + "&scope=" + URLEncoder.encode(String.join(" ", scopes), "UTF-8"));
            return new AuthorizationResult(new JSONObject(body).getString("access_token"));
        });
    }

    public AuthorizationResult getAuthorizationResultFromIntent(Intent data) {
        String token = data == null ? null : data.getStringExtra(AuthorizationResult.EXTRA_ACCESS_TOKEN);
        // A missing token throws IllegalStateException in this stub, unlike Play services, which
        // throws ApiException.
        if (token == null) throw new IllegalStateException("10: DEVELOPER_ERROR: no authorization result in the intent");
        return new AuthorizationResult(token);
    }

    public Task<Void> clearToken(ClearTokenRequest request) {
        return new Task<>(() -> {
            post("https://oauth2.googleapis.com/revoke", "token=" + URLEncoder.encode(request.token, "UTF-8"));
            return null;
        });
    }

    private static String post(String url, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(15_000);
            c.setReadTimeout(20_000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream output = c.getOutputStream()) {
                output.write(form.getBytes(StandardCharsets.UTF_8));
            }
            int code = c.getResponseCode();
            InputStream stream = code / 100 == 2 ? c.getInputStream() : c.getErrorStream();
            String text = stream == null ? "" : new String(stream.readAllBytes(), StandardCharsets.UTF_8);
            if (code / 100 != 2) throw new IOException("8: INTERNAL_ERROR: Google answered HTTP " + code + " " + text);
            return text;
        } finally {
            c.disconnect();
        }
    }
}

/*
 * Login screen that skips straight to MainActivity when a saved token exists, or else collects a
 * server address, user name and password and posts them as JSON to the server's api/login
 * endpoint. The OkHttp call runs asynchronously, and its callbacks move back to the UI thread
 * before touching any view. When a response carries a success flag of true, the token, the
 * normalized server URL and the user name are written to the preferences file. The foreground
 * notification service is then started, and MainActivity replaces this screen. The next launch
 * reads the same preferences file to decide whether login is needed.
 */
package com.norveren.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class LoginActivity extends AppCompatActivity {

    private EditText etServerUrl, etUsername, etPassword;
    private Button btnLogin;
    private ProgressBar progressBar;
    private TextView tvError;

    /**
     * Created only after the token check in onCreate, so it stays null when the activity leaves
     * early without a layout.
     */
    private OkHttpClient httpClient;
    private final Gson gson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before the token check, so the notification channels exist on both the early-exit
        // path and the login path.
        NotificationHelper.createChannels(this);

        // Eğer token varsa direkt MainActivity'e geç
        SharedPreferences sp = getSharedPreferences("norveren_prefs", MODE_PRIVATE);
        String savedToken = sp.getString("token", "");
        // Any non-empty token counts as logged in and is not checked with the server here; the
        // return also skips setContentView, so none of the view fields are bound.
        if (!savedToken.isEmpty()) {
            startServiceAndNavigate();
            return;
        }

        setContentView(R.layout.activity_login);

        httpClient = new OkHttpClient();

        etServerUrl = findViewById(R.id.etServerUrl);
        etUsername = findViewById(R.id.etUsername);
        etPassword = findViewById(R.id.etPassword);
        btnLogin = findViewById(R.id.btnLogin);
        progressBar = findViewById(R.id.progressBar);
        tvError = findViewById(R.id.tvError);

        // Kayıtlı değerleri doldur
        String defaultServer = sp.getString("server_url", "http://203.0.113.10:8080");
        String defaultUser = sp.getString("username", "");
        etServerUrl.setText(defaultServer);
        etUsername.setText(defaultUser);

        btnLogin.setOnClickListener(v -> performLogin());
    }

    private void performLogin() {
        String serverUrl = etServerUrl.getText().toString().trim();
        String username = etUsername.getText().toString().trim();
        // The password is trimmed as well, so leading and trailing spaces are never sent.
        String password = etPassword.getText().toString().trim();

        if (serverUrl.isEmpty()) {
            showError("Lütfen sunucu adresini giriniz");
            return;
        }

        if (!serverUrl.startsWith("http://") && !serverUrl.startsWith("https://")) {
            serverUrl = "http://" + serverUrl;
            etServerUrl.setText(serverUrl);
        }
        
        if (username.isEmpty()) {
            showError("Lütfen kullanıcı adını giriniz");
            return;
        }

        if (password.isEmpty()) {
            showError("Lütfen şifrenizi giriniz");
            return;
        }

        // Disabling the button keeps repeated taps from queuing parallel logins until one of the
        // callbacks clears the loading state.
        setLoading(true);

        JsonObject bodyObj = new JsonObject();
        bodyObj.addProperty("username", username);
        bodyObj.addProperty("password", password);

        // Both "host/" and "host" resolve to host/api/login, with no double slash.
        String endpoint = serverUrl.endsWith("/") ? serverUrl + "api/login" : serverUrl + "/api/login";

        RequestBody body = RequestBody.create(bodyObj.toString(), MediaType.parse("application/json; charset=utf-8"));
        Request request = new Request.Builder()
                .url(endpoint)
                .post(body)
                .build();

        // The callback needs an effectively final copy because serverUrl may have been reassigned
        // above.
        String finalServerUrl = serverUrl;
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> {
                    setLoading(false);
                    showError("Bağlantı hatası: Sunucuya ulaşılamadı (" + e.getMessage() + ")");
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read here on the OkHttp thread because string() does blocking I/O
                // and can be consumed only once; only the resulting text is passed to the UI
                // thread.
                final String responseText = response.body() != null ? response.body().string() : "";
                runOnUiThread(() -> {
                    setLoading(false);
                    try {
                        JsonObject resObj = gson.fromJson(responseText, JsonObject.class);
                        // The HTTP status is ignored, so only a JSON body whose success is true
                        // logs in. An empty body parses to null and goes to the error branch.
                        if (resObj != null && resObj.has("success") && resObj.get("success").getAsBoolean()) {
                            // A missing or non-string token throws here and is reported by the
                            // catch below.
                            String token = resObj.get("token").getAsString();
                            
                            // Token ve ayarları kaydet
                            SharedPreferences sp = getSharedPreferences("norveren_prefs", MODE_PRIVATE);
                            sp.edit()
                                    .putString("token", token)
                                    .putString("server_url", finalServerUrl)
                                    .putString("username", username)
                                    .apply();

                            startServiceAndNavigate();
                        } else {
                            // The server's own error text is shown when present; otherwise a
                            // generic wrong-credentials message is used.
                            String err = (resObj != null && resObj.has("error")) ? resObj.get("error").getAsString() : "Hatalı kullanıcı adı veya şifre";
                            showError(err);
                        }
                    } catch (Exception e) {
                        showError("Sunucu yanıtı anlaşılamadı: " + e.getMessage());
                    }
                });
            }
        });
    }

    private void startServiceAndNavigate() {
        // A failure to start the service is logged and swallowed, so navigation to the main screen
        // still happens.
        try {
            Intent serviceIntent = new Intent(this, NorveRenNotificationService.class);
            startForegroundService(serviceIntent);
        } catch (Throwable t) {
            Log.e("LoginActivity", "startService error", t);
        }
        
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // Finishing removes the login screen from the back stack.
        finish();
    }

    private void setLoading(boolean loading) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        btnLogin.setEnabled(!loading);
        // Old errors are hidden only when loading starts; when loading ends, showError decides
        // whether a message appears.
        if (loading) {
            tvError.setVisibility(View.GONE);
        }
    }

    private void showError(String msg) {
        tvError.setText(msg);
        tvError.setVisibility(View.VISIBLE);
    }
}

/*
 * Checks e-mail addresses against Android's address pattern and sends a User's name and e-mail to
 * the registration endpoint. post() hands the work to a PostTask, whose background thread
 * URL-encodes both fields as UTF-8, writes them as a form body, reads the response code only to
 * log it, and catches every exception. The caller never learns whether the POST succeeded.
 */
package helpers;

import android.os.AsyncTask;
import android.util.Log;
import android.util.Patterns;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import objects.User;

public class PostEmail {

    private static final String REGISTER_URL = "https://audio.example/rootchakra/register";
    private User user;

    public PostEmail(User user) {
        this.user = user;
    }

    /**
     * False for an empty or malformed address.
     */
    public boolean isValidEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Sends the name and e-mail to the app's server as a form POST, off the main thread. Any
     * failure is only logged.
     */
    public void post() {
        new PostTask().execute();
    }

    class PostTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Each field is encoded on its own, so an '&' or '=' inside a name or address
                // cannot split the form. A null name or e-mail throws here and is caught below.
                String form = "name=" + URLEncoder.encode(user.getName(), "UTF-8")
                        + "&email=" + URLEncoder.encode(user.getEmail(), "UTF-8");
                HttpURLConnection connection = (HttpURLConnection) new URL(REGISTER_URL).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream output = connection.getOutputStream();
                output.write(form.getBytes("UTF-8"));
                output.close();
                // Reading the response code waits for the server's reply before the connection is
                // dropped.
                Log.i("info", "Registration answered " + connection.getResponseCode());
                connection.disconnect();
            } catch (Exception e) {
                Log.e("Error: ", e.toString());
            }
            return null;
        }
    }
}

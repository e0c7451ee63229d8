// Stand-in for Android's part in the Facebook SDK's connections, registered in
// robolectric.properties: the SDK's GraphRequest.createConnection with the same steps but without
// chunked streaming, which the JDK's HttpURLConnection refuses for GET and DELETE, and with the
// Graph reached over plain http, so that the proxy setting leads it to StandInServer.
package standin;

import com.facebook.GraphRequest;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(className = "com.facebook.GraphRequest", isInAndroidSdk = false)
public class ShadowGraphRequest {

    @Implementation
    protected static HttpURLConnection createConnection(URL url) throws IOException {
        URL plain = new URL("http", url.getHost(), url.getFile());
        HttpURLConnection connection = (HttpURLConnection) plain.openConnection();
        connection.setRequestProperty("User-Agent", ReflectionHelpers.<String>callStaticMethod(GraphRequest.class, "getUserAgent"));
        connection.setRequestProperty("Accept-Language", Locale.getDefault().toString());
        return connection;
    }
}

/*
 * Every test class extends this base: before each test it starts a fresh tunnelling HTTPS server,
 * points the JVM's HTTPS proxy at it and empties the history table, and after each test it clears
 * the proxy and shuts the server down. Tests queue replies with respond or disconnect, keyed by
 * full URL, store a login with logIn, and read what the app sent with takeRequest. Work that other
 * threads post to the main looper only runs inside idleUntil, showList or waitForToast, which
 * advance that looper.
 */
package cn.welnetra.sudasignin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.welnetra.sudasignin.activities.SignHistoryActivity;
import cn.welnetra.sudasignin.db.DbBus;
import cn.welnetra.sudasignin.db.models.SignInHistory;
import cn.welnetra.sudasignin.models.AccountModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

/**
 * The app as Robolectric starts it, its server a MockWebServer reached over TLS through a proxy
 * tunnel under the code's own host name, with a certificate that the JVM's trust store holds,
 * answering by the URL that the Host header and path make, and an empty sign-in history.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Reply keys are built from this, so it must equal the URL the dispatcher rebuilds:
     * respond("student") stores URL + "student", and a GET /student carrying the code's host in
     * Host rebuilds the same string.
     */
    protected static final String URL = "https://signin.example/";
    /**
     * Built once per JVM, because the trust store properties point at a file written only on the
     * first test; each later server presents this same certificate.
     */
    private static HeldCertificate certificate;
    /**
     * Filled by the test thread and read by the dispatcher on the server's thread; unlisted URLs
     * get 404.
     */
    protected final Map<String, MockResponse> responses = new HashMap<>();
    protected MockWebServer server;

    @Before
    public void startServer() throws Exception {
        if (certificate == null) {
            // The subject alternative name matches the host the app connects to, so hostname
            // checking passes.
            certificate = new HeldCertificate.Builder().addSubjectAlternativeName("signin.example").build();
            KeyStore trusted = KeyStore.getInstance("PKCS12");
            // Loading with a null stream creates an empty key store to add the certificate to.
            trusted.load(null, null);
            trusted.setCertificateEntry("signin.example", certificate.certificate());
            File file = File.createTempFile("trusted", ".p12");
            file.deleteOnExit();
            OutputStream out = new FileOutputStream(file);
            trusted.store(out, "trusted".toCharArray());
            out.close();
            // Pointing the default trust store at this file lets the app's HTTPS client accept the
            // test certificate without changes to app code.
            System.setProperty("javax.net.ssl.trustStore", file.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "trusted");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        }
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The proxy's CONNECT gets an empty 200, after which the client starts TLS inside
                // the tunnel.
                if ("CONNECT".equals(request.getMethod())) {
                    return new MockResponse();
                }
                // The key is rebuilt from the Host header and path, so a reply matches only the
                // exact host and path the app asked for.
                MockResponse response = responses.get("https://" + request.getHeader("Host") + request.getPath());
                return response != null ? response : new MockResponse().setResponseCode(404);
            }

            @Override
            public MockResponse peek() {
                // Tells the server to switch the connection to TLS after its reply, which is what
                // a CONNECT answer needs.
                return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
            }
        });
        // true makes the server act as a tunnelling proxy: connections start in plain text and
        // turn into TLS after CONNECT.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), true);
        server.start();
        // The JVM's default proxy selector reads these properties, so the app's HTTPS calls go
        // through this server.
        System.setProperty("https.proxyHost", server.getHostName());
        System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
        // Empties the sign-in history so each test starts with no rows.
        DbBus.getDb().delete(SignInHistory.TABLE.NAME, null);
    }

    @After
    public void stopServer() throws IOException {
        // Cleared so later code is not sent to a server that has shut down.
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        server.shutdown();
    }

    /**
     * The app's next request inside the tunnel, over TLS.
     */
    protected RecordedRequest takeRequest() throws InterruptedException {
        // takeRequest blocks until a request has arrived; CONNECT records from the tunnel are
        // skipped.
        RecordedRequest request = server.takeRequest();
        while ("CONNECT".equals(request.getMethod())) {
            request = server.takeRequest();
        }
        // A handshake is only recorded for requests that came over TLS.
        assertNotNull(request.getHandshake());
        return request;
    }

    /**
     * A 200 reply with the JSON as body, served each time the URL is asked for.
     */
    protected void respond(String path, String json) {
        responses.put(URL + path, new MockResponse().setBody(json));
    }

    /**
     * The server drops the connection after reading the request, so the app's call fails instead
     * of getting a reply.
     */
    protected void disconnect(String path) {
        responses.put(URL + path, new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST));
    }

    /**
     * Only the number and a token of "token-" + sno are written; logIn("1527405001") stores
     * "token-1527405001", which the Authorization check expects.
     */
    protected static void logIn(String sno) {
        AccountModel.AccountPOJO account = AccountModel.get().load();
        account.sno = sno;
        account.accessToken = "token-" + sno;
        AccountModel.get().save(account);
    }

    /**
     * The microphone hears a sine of this frequency from now on.
     */
    protected static void feedTone(final double frequency, final int amplitude) {
        // Granting the permission lets HlbUnlock.start get past its permission check.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Kept across reads, so the sine runs on without a break from one buffer to the next.
            private long t = 0;

            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++, t++) {
                    // 44100 matches HlbUnlock's sample rate, so frequency is in Hz at the reader;
                    // amplitude is the peak sample value.
                    buffer[offset + i] = (short) (amplitude * Math.sin(2 * Math.PI * frequency * t / 44100));
                }
                // Every read fills the whole request, so listen never sees a count of zero.
                return size;
            }
        });
    }

    /**
     * Runs the main looper, where Retrofit, SqlBrite and HlbUnlock's handler deliver from other
     * threads, until the condition holds.
     */
    protected static void idleUntil(Callable<Boolean> condition) throws Exception {
        // At most 500 rounds, each sleeping 10 ms of real time for background threads and then
        // advancing the main looper 20 ms, so about five seconds pass before giving up.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
        }
        // Fails the test when the condition never held within the rounds.
        assertTrue(condition.call());
    }

    protected static void waitForToast() throws Exception {
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Any toast text shown since the test began meets the condition.
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
    }

    /**
     * Waits until the list holds the given number of rows and lays them out.
     */
    protected static RecyclerView showList(Activity activity, int id, final int rows) throws Exception {
        // Runs pending fragment transactions, such as the replace a tab click commits, so the list
        // exists before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        final RecyclerView list = activity.findViewById(id);
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Measuring and laying out each round lets the RecyclerView add its rows as
                // children; only rows that fit in 800 pixels count.
                list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 480, 800);
                return list.getChildCount() == rows;
            }
        });
        return list;
    }

    protected static void assertOpensCourseHistory(Intent intent, int id, String shortName, String weekName,
                                                   String section, String classroomName) {
        assertEquals(SignHistoryActivity.class.getName(), intent.getComponent().getClassName());
        // A missing id reads as −1, which fails against any real course id.
        assertEquals(id, intent.getIntExtra("id", -1));
        assertEquals(shortName, intent.getStringExtra("shortName"));
        assertEquals(weekName, intent.getStringExtra("weekName"));
        assertEquals(section, intent.getStringExtra("section"));
        assertEquals(classroomName, intent.getStringExtra("classroomName"));
    }
}

package org.fenrenex.trailblazer.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in support for the local replacement of the app's servers: a self-signed certificate for
 * localhost, made once per JVM with the JDK's keytool, which this JVM's HTTPS connections trust.
 */
public class LocalHttps {

	private static final char[] PASSWORD = "localhost".toCharArray();

	private static SSLContext context;

	/** The TLS context of the local servers; from its first call on, the JVM trusts them. */
	public static synchronized SSLContext context() throws IOException {
		if (context == null) {
			try {
				File keystore = new File(Files.createTempDirectory("local-https").toFile(), "localhost.p12");
				Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias",
						"localhost", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-ext",
						"SAN=dns:localhost", "-validity", "3650", "-storetype", "PKCS12", "-keystore", keystore.getPath(),
						"-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD)).inheritIO().start();
				if (keytool.waitFor() != 0) {
					throw new IOException("keytool failed");
				}
				KeyStore keys = KeyStore.getInstance("PKCS12");
				try (FileInputStream in = new FileInputStream(keystore)) {
					keys.load(in, PASSWORD);
				}
				KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				keyManagers.init(keys, PASSWORD);
				TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				trustManagers.init(keys);
				SSLContext ssl = SSLContext.getInstance("TLS");
				ssl.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
				HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
				context = ssl;
			} catch (IOException e) {
				throw e;
			} catch (Exception e) {
				throw new IOException(e);
			}
		}
		return context;
	}

	/** An HTTPS server on a port (0: a free one) of localhost, not started yet. */
	public static HttpsServer createServer(int port) throws IOException {
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context()));
		return server;
	}
}

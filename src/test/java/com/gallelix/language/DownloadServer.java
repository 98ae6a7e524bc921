/*
 * Test fake for the download hosts. The constructor points the JVM's HTTP and HTTPS proxy
 * properties, and the default HTTPS socket factory, at this object. It then starts a daemon thread
 * that answers one request per connection. Tests put URL-to-bytes entries in files, list URLs to
 * break off in cutOff, and read every requested URL back from requests. archive builds archive
 * bytes for them. close restores the socket factory and clears the proxy properties. Every
 * instance rewrites the same JVM-wide settings, so only the latest one receives traffic.
 */
package com.gallelix.language;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

/**
 * A proxy on this machine that the JVM's proxy settings point the download URLs at. It answers
 * each URL with the bytes stored for it, or 404; HTTPS (CONNECT) ends in TLS with a throwaway key
 * that only this JVM trusts.
 */
public class DownloadServer implements AutoCloseable {

	/**
	 * Keyed by the full URL as the client asked for it, so an https key needs scheme, host and
	 * path. A URL with no key is answered with 404.
	 */
	public final Map<String, byte[]> files = new HashMap<String, byte[]>();
	/**
	 * Every target is appended in arrival order, 404s and cut-off answers included, before the
	 * answer is written.
	 */
	public final List<String> requests = new ArrayList<String>();
	/** URLs whose body breaks off partway, as when the connection drops. */
	public final List<String> cutOff = new ArrayList<String>();
	/**
	 * Port 0 lets the system pick a free port, and binding to loopback keeps the server off other
	 * interfaces. The chosen port is written into the proxy properties.
	 */
	private final ServerSocket serverSocket = new ServerSocket( 0, 50, InetAddress.getLoopbackAddress() );
	/**
	 * Captured when the instance is created, before the constructor replaces it, so that close can
	 * put it back.
	 */
	private final SSLSocketFactory previousFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
	/**
	 * Static, so keytool runs once per JVM; later instances reuse the same key and certificate.
	 */
	private static SSLContext tls;

	public DownloadServer() throws Exception {
		if ( tls == null ) {
			tls = throwawayTls();
		}
		// HttpsURLConnections opened after this use the throwaway context, and so they accept the
		// certificate this server presents.
		HttpsURLConnection.setDefaultSSLSocketFactory( tls.getSocketFactory() );
		// Both schemes share one port: http requests arrive with an absolute URL, https ones as a
		// CONNECT.
		for ( String scheme : new String[] { "http", "https" } ) {
			System.setProperty( scheme + ".proxyHost", "127.0.0.1" );
			System.setProperty( scheme + ".proxyPort", String.valueOf( serverSocket.getLocalPort() ) );
		}
		Thread thread = new Thread( this::serve );
		// A daemon thread, so a server that is never closed does not keep the JVM from exiting.
		thread.setDaemon( true );
		thread.start();
	}

	/**
	 * A key made for this JVM alone, for the hosts of the HTTPS download URLs.
	 */
	private static SSLContext throwawayTls() throws Exception {
		File keyFile = File.createTempFile( "download-server", ".p12" );
		// keytool will not write a key pair into an existing empty file. The placeholder made by
		// createTempFile is therefore removed, and only its unique path is kept.
		keyFile.delete();
		// waitFor blocks until keytool has written the file. The SAN list names the hosts that the
		// HTTPS download URLs use, and the client's hostname check compares against it.
		new ProcessBuilder( System.getProperty( "java.home" ) + "/bin/keytool", "-genkeypair", "-keystore", keyFile.getPath(),
				"-storepass", "secret", "-keyalg", "RSA", "-dname", "CN=download",
				"-ext", "SAN=dns:storage.googleapis.com,dns:persian-data.example" ).start().waitFor();
		// The store type is detected from the file. The file is deleted once loaded, which leaves
		// the key only in memory.
		KeyStore keys = KeyStore.getInstance( keyFile, "secret".toCharArray() );
		keyFile.delete();
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm() );
		keyManagers.init( keys, "secret".toCharArray() );
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance( TrustManagerFactory.getDefaultAlgorithm() );
		// The same store also serves as the trust store, so the self-signed certificate is both
		// what the server shows and what the client accepts.
		trustManagers.init( keys );
		SSLContext context = SSLContext.getInstance( "TLS" );
		context.init( keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null );
		return context;
	}

	private void serve() {
		// Loops until close. accept then throws, the catch swallows the exception, and this check
		// sees the socket closed.
		while ( !serverSocket.isClosed() ) {
			try ( Socket client = serverSocket.accept() ) {
				Socket connection = client;
				// The second word of the request line is the target: an absolute URL for a proxied
				// http request, or host:port for CONNECT.
				String target = readHead( client.getInputStream() ).split( " " )[1];
				if ( !target.startsWith( "http" ) ) {
					// CONNECT host:443, then the request inside TLS names only the path
					client.getOutputStream().write( "HTTP/1.1 200 OK\r\n\r\n".getBytes( StandardCharsets.US_ASCII ) );
					// Wraps the accepted socket in server-mode TLS. With autoClose true, closing
					// the TLS socket also closes the plain one.
					SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket( client, null, client.getPort(), true );
					secure.setUseClientMode( false );
					connection = secure;
					target = "https://" + target.replace( ":443", "" ) + readHead( connection.getInputStream() ).split( " " )[1];
				}
				// Recorded before the lookup, so a URL answered with 404 still appears in
				// requests.
				requests.add( target );
				byte[] body = files.get( target );
				OutputStream out = connection.getOutputStream();
				// A cut-off URL must also have an entry in files, since its length is what gets
				// promised. For example, 8 bytes of body announce a chunk of size 10 in hex, that
				// is 16. The connection then closes after 8, so the client reads a short chunk.
				if ( cutOff.contains( target ) ) {
					// a chunk that promises twice the body that follows
					out.write( String.format( "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n%x\r\n", 2 * body.length ).getBytes( StandardCharsets.US_ASCII ) );
				} else {
					// The normal answer is 200 with the exact length, or 404 with length 0 and no
					// body. "Connection: close" tells the client not to reuse the socket.
					out.write( String.format( "HTTP/1.1 %s\r\nContent-Length: %d\r\nConnection: close\r\n\r\n",
							body != null ? "200 OK" : "404 Not Found", body != null ? body.length : 0 ).getBytes( StandardCharsets.US_ASCII ) );
				}
				// The body follows either kind of header; a missing entry writes nothing.
				out.write( body != null ? body : new byte[0] );
				out.flush();
				// Closing here ends the TLS session or the plain socket before try-with-resources
				// closes the accepted socket.
				connection.close();
			} catch ( IOException e ) {
				// the connection or the server is closed
			}
		}
	}

	/**
	 * Reads one byte at a time up to and including the blank line, so nothing after the head is
	 * consumed. This matters for CONNECT, because the TLS handshake bytes come directly after the
	 * head. If the stream ends first, it returns whatever was read, which may be empty.
	 */
	private static String readHead( InputStream in ) throws IOException {
		StringBuilder head = new StringBuilder();
		int b;
		while ( head.indexOf( "\r\n\r\n" ) < 0 && ( b = in.read() ) != -1 ) {
			// Each byte becomes the char of the same value, which is enough for ASCII request
			// lines.
			head.append( (char) b );
		}
		return head.toString();
	}

	/**
	 * A gzipped tar holding one file, as the language archives are.
	 */
	public static byte[] archive( String path, byte[] content ) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the tar also finishes the gzip trailer; toByteArray comes after the try so that
		// the bytes are complete.
		try ( TarArchiveOutputStream tar = new TarArchiveOutputStream( new GZIPOutputStream( bytes ) ) ) {
			TarArchiveEntry entry = new TarArchiveEntry( path );
			// The size must equal the number of bytes written, or closeArchiveEntry rejects the
			// entry.
			entry.setSize( content.length );
			tar.putArchiveEntry( entry );
			tar.write( content );
			tar.closeArchiveEntry();
		}
		return bytes.toByteArray();
	}

	@Override
	public void close() throws IOException {
		// Closing the socket makes the pending accept throw, which ends the serving loop.
		serverSocket.close();
		HttpsURLConnection.setDefaultSSLSocketFactory( previousFactory );
		// The proxy properties are cleared, not restored to any earlier values.
		for ( String scheme : new String[] { "http", "https" } ) {
			System.clearProperty( scheme + ".proxyHost" );
			System.clearProperty( scheme + ".proxyPort" );
		}
	}
}

package palio.connectors;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;

import palio.Messages;
import palio.PalioException;
import palio.config.PalioConfig;

/**
 * Connector sending and receiving raw data over a TCP socket.
 */
public class TCPConnector extends PooledConnector {
	protected final String host;
	protected final int port;
	/**
	 * Stays -1 (no socket timeout) unless the "timeout" property is given; that property is in
	 * seconds and stored in milliseconds, so "30" becomes 30000.
	 */
	protected int timeout = -1;
	protected String charset;
	
	protected static boolean acceptsURL(String URL) throws PalioException {
		return URL.startsWith("tcp://");
	}
	
	public TCPConnector(String url, Properties properties) {
		super(url,properties);
		String[] splitted = url.split("[:/]");
		this.host = splitted[3];
		this.port = Integer.parseInt(splitted[4]);
		
		String timeout = properties.getProperty("timeout");
		if (timeout != null) this.timeout = Integer.parseInt(timeout) * 1000;
		
		this.charset = properties.getProperty("charset");
		if (this.charset==null) this.charset = PalioConfig.getCharset();
		
		// Any of the read, write or execute trace flags turns on traceWrite, the only flag this
		// connector checks for its timing logs.
		this.traceWrite = traceRead || traceWrite || traceExecute;
	}
	
	@Override
	protected PooledConnection newConnection(PooledConnection conn) throws PalioException {
		try {
			Socket socket = new Socket(this.host, this.port);
			// The timeout bounds every wait for data on the socket.
			if (timeout > 0) socket.setSoTimeout(timeout);
			return new TCPConnection(this).init(socket);
		} catch (Throwable e) {
			throw new PalioException(nameForLog + ' ' + Messages.getLabel("Error.NoConnection") + ' ' + host + ':' + port, e, fileErrorLog);
		}
	}
	
	@Override
	void refreshConnection(PooledConnection connection) throws IOException {
		if (!((TCPConnection)connection).getSocket().isConnected()) throw new IOException("Not connected");
	}
	
	private byte[] read(TCPConnection conn) throws IOException {
		InputStream in = conn.getInputStream();
		// Chunks are byte[] from buffered reads and Integer from single blocking reads, while
		// countAll sums their lengths so the result can be sized once; 10 buffered bytes followed
		// by one blocking byte gives countAll 11.
		LinkedList bufList = new LinkedList();
		int count;
		int countAll = 0;
		while (true) {
			count = in.available();
			if (count > 0) {
				byte[] buf = new byte[count];
				count = in.read(buf);
				countAll += count;
				bufList.add(buf);
			} else {
				// When nothing is buffered, a blocking single-byte read waits for more data, at most
				// the timeout, after which the socket is closed and the error thrown; the response
				// ends only when the peer closes the stream (-1), so the socket is closed and the
				// pool drops it. A stream closed before the first byte is an error.
				int code;
				try {
					code = in.read();
				} catch (SocketTimeoutException e) {
					conn.close();
					throw e;
				}
				if (code == -1) {
					conn.close();
					if (countAll == 0) throw new EOFException("Closed without an answer");
					break;
				}
				else {
					bufList.add(new Integer(code));
					countAll ++;
				}
			}
		}
		// The second pass copies the chunks in arrival order, reusing countAll as the write
		// position.
		byte[] result = new byte[countAll];
		countAll = 0;
		Iterator iter = bufList.iterator();
		while(iter.hasNext()) {
			Object val = iter.next();
			if (val instanceof byte[]) {
				byte[] buf = (byte[])val;
				System.arraycopy(buf, 0, result, countAll, buf.length);
				countAll += buf.length;
			} else result[countAll++] = ((Integer)val).byteValue();
		}
		return result;
	}
	
	private void write(TCPConnection conn, byte[] data) throws IOException {
		OutputStream out = conn.getOutputStream();
		out.write(data);
		out.flush();
	}
	
	private void write(byte[] data, String dataLog) throws PalioException {
		long before = traceWrite ? System.currentTimeMillis() : 0;
		TCPConnection conn = (TCPConnection)getConnection();
		try {
			write(conn, data);
		} catch (IOException e) {
			// Only one reconnect and one retry are made; if the retry fails too, the new
			// connection is closed and a PalioException raised.
			logError("Making reconnect", e);
			conn = (TCPConnection)reconnect(conn, e);
			try {
				write(conn, data);
			} catch (IOException ex) {
				if (conn != null) conn.close();
				throw new PalioException(nameForLog, ex, fileErrorLog);
			}
		} finally {
			// Returns whichever connection is current, the original or the reconnected one, so the
			// pool gets it back even after an error.
			putConnection(conn);
			if (traceWrite) log(dataLog, null, 0, 0, -1, System.currentTimeMillis() - before, "WRITE");
		}
	}
	
	private byte[] read(byte[] data, String dataLog) throws PalioException {
		long before = traceWrite ? System.currentTimeMillis() : 0;
		TCPConnection conn = (TCPConnection)getConnection();
		try {
			// The request and its full reply use the same borrowed connection, so a retry resends
			// the whole request on the new one.
			write(conn, data);
			return read(conn);
		} catch (IOException e) {
			logError("Making reconnect", e);
			conn = (TCPConnection)reconnect(conn, e);
			try {
				write(conn, data);
				return read(conn);
			} catch (IOException ex) {
				if (conn != null) conn.close();
				throw new PalioException(nameForLog, ex, fileErrorLog);
			}
		} finally {
			putConnection(conn);
			if (traceWrite) log(dataLog, null, 0, 0, -1, System.currentTimeMillis() - before, null);
		}
	}
	
	public void write(byte[] data) throws PalioException, UnsupportedEncodingException {
		// The decoded text is built only for the trace log, so no conversion happens when tracing
		// is off.
		write(data, traceWrite ? new String(data, charset) : null);
	}
	
	public void write(String data) throws PalioException, UnsupportedEncodingException {
		write(data.getBytes(charset), data);
	}
	
	public byte[] read(byte[] data) throws PalioException, UnsupportedEncodingException {
		return read(data, traceWrite ? new String(data, charset) : null);
	}
	
	public String read(String data) throws PalioException, UnsupportedEncodingException {
		// The same charset encodes the request and decodes the reply.
		return new String(read(data.getBytes(charset), data), charset);
	}
}

/*
 * Provides pooled FTP access through Apache Commons Net. The constructor takes host and port from
 * the URL and reads credentials and transfer mode from properties. newConnection logs in an
 * FTPClient for the pool. Each public operation borrows a connection with getConnection, runs one
 * FTP command and returns the connection through putConnection in its finally block. After any
 * exception, including a refusal raised by check, an operation retries once on the connection that
 * reconnect gives; FileNotFoundException in the two transfer methods is the exception, and an
 * IOException from the retry becomes a PalioException.
 */
package palio.connectors;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

import palio.Logger;
import palio.PalioException;

/**
 * FTP connector.
 * 
 * <p style="font-family:courier;">
 * ftp://<i>hosturl[:port]</i>
 * </p>
 *
 */
public class FTPConnector extends PooledConnector {
	/** The host name. */
    private final String host;
    
    /** The host port. */
    private final int port;
    
    /** The FTP user name. */
    private final String user;
    
    /** The FTP user password. */
    private final String password;
    
    /** The FTP transfer type. */
    private final String transferType;

    /**
     * Caller-facing transfer types; getFileType maps each to the matching Commons Net constant,
     * and a null FileType means ASCII.
     */
    public enum FileType {
    	ASCII, EBCDIC, BINARY, LOCAL
    }
    
    protected static boolean acceptsURL(String URL) {
        return URL.startsWith("ftp://");
    }

    public FTPConnector(String url, Properties properties) {
        super(url, properties);
        String[] splitted = url.split("[:/]");
        host = splitted[3];
        port = splitted.length == 5 ? Integer.parseInt(splitted[4]) : 21;
        // A missing property leaves user or password null, and that value is passed to login
        // unchanged.
        user = properties.getProperty("user");
        password = properties.getProperty("password");
        // Only the exact values "ACTIVE" and "PASSIVE" change the data-connection mode; any other
        // value or none keeps the client's default.
        transferType = properties.getProperty("transferType");
        //przyjmij wartość traceWrite równą wartości traceRead, traceWrite i traceExecute
        traceWrite = traceRead || traceWrite || traceExecute;
    }

    /**
     * Given a pooled connection, it puts the new logged-in client into that same object; given
     * null, it wraps the client in a new FTPConnection.
     */
    @Override
    protected PooledConnection newConnection(PooledConnection conn) throws PalioException {
        try {
        	final FTPClient ftp = new FTPClient();

        	//nie sprawdzaj adresu z jakieo pobiera ftk
        	ftp.setRemoteVerificationEnabled(false);
            ftp.setBufferSize(2048); //Sets the internal buffer size used by the output stream during a transfer.
            // A failed connect throws IOException, which the catch below turns into a
            // PalioException.
            ftp.connect(host,port);
            // Login success is judged from the reply code checked next, not from the boolean that
            // login returns.
            ftp.login(user,password);

            // In the FTP protocol, 530 is the "not logged in" reply, so bad credentials stop here
            // and no client is handed to the pool.
            if(ftp.getReplyCode() == 530) {
                throw new PalioException(nameForLog+' '+ftp.getReplyString(), fileErrorLog);
            }

            if(transferType != null) {
            	if(transferType.equals("ACTIVE")) ftp.enterLocalActiveMode();
            	if(transferType.equals("PASSIVE")) ftp.enterLocalPassiveMode();
            }

            // Logs the server's last reply, the one to login or to the mode change.
            Logger.getLogger(instance, fileLog).info(ftp.getReplyString());
            if(conn != null) {
                ((FTPConnection)conn).init(ftp);
                return conn;
            }
            else
                return new FTPConnection(this).init(ftp);
        }
        catch(IOException e) {
            throw new PalioException(nameForLog, e, fileErrorLog);
        }
    }

    /**
     * Sends a SYST command over the pooled client's control connection; any exception it throws
     * goes to the caller.
     */
    @Override
    void refreshConnection(PooledConnection connection) throws Exception {
        ((FTPConnection)connection).getClient().syst();
    }

    /**
     * Downloads remotePath into localPath, creating or overwriting the local file.
     */
    public void retriveFile(String remotePath, String localPath) throws PalioException {
    	FTPClient c = null;
    	FTPConnection conn = null;
        BufferedOutputStream os = null;
        try {
            conn = (FTPConnection)getConnection();
            c = conn.getClient();
            // Binary type copies the bytes unchanged, with no line-ending conversion on the way.
            c.setFileType(FTP.BINARY_FILE_TYPE);
        	os = new BufferedOutputStream(new FileOutputStream(localPath));
            // A false result makes check throw a PalioException, which the generic catch below
            // handles, so a refused download is also retried once.
            check(c, c.retrieveFile(remotePath, os));
        }
        catch(FileNotFoundException ex) {
        	// A local file that cannot be opened for writing fails at once, with no reconnect or
        	// retry.
        	throw new PalioException(nameForLog, ex, fileErrorLog);
        }
        catch(Exception ex) {
            // On any failure the operation is retried once on a reconnected client, writing the
            // local file anew; a second failure propagates as a PalioException.
            conn = (FTPConnection)reconnect(conn, ex);
            try {
            if(conn != null) {
                // The first stream is closed before the file is opened again, and that reopening
                // truncates any partial data from the failed attempt.
                if(os != null) os.close();
                os = new BufferedOutputStream(new FileOutputStream(localPath));
                conn.getClient().setFileType(FTP.BINARY_FILE_TYPE);
                check(conn.getClient(), conn.getClient().retrieveFile(remotePath, os));
            }
            else
                throw new PalioException(nameForLog, new NullPointerException("Reconnect failed"), fileErrorLog);
            }
            catch(IOException ex1) {
               // A PalioException from check on the retry is not an IOException, so it passes
               // through unwrapped.
               throw new PalioException(nameForLog, ex1, fileErrorLog);
            }

        }
        finally {
            try {
                if(os != null) os.close();
            } catch(IOException e) {}
            // After a retry, conn holds the reconnected connection, so that one goes back to the
            // pool.
            putConnection(conn);
        }
    }

    /**
     * Uploads localPath to remotePath in the given transfer type, asking the server to reserve
     * space first.
     */
    public void storeFile(String remotePath, String localPath, FileType fileType) throws PalioException {
    	FTPClient c = null;
    	FTPConnection conn = null;
    	BufferedInputStream is = null;
    	int fileSize = 0;

        try {
            conn = (FTPConnection)getConnection();
            c = conn.getClient();
            c.setFileType(getFileType(fileType));
            File file = new File(localPath);
            // The length is cast to int, so a file of 3 GB (3221225472 bytes) would give a
            // negative int here.
            fileSize = (int)file.length();
            is = new BufferedInputStream(new FileInputStream(localPath));
            
            // allocate sends ALLO with the byte count; a false result throws, and the catch below
            // turns that into one retry.
            if(c.allocate(fileSize))
               check(c, c.storeFile(remotePath, is));
            else
               throw new PalioException(nameForLog,new NullPointerException("Not enough free space on FTP Server"), fileErrorLog);
        }
        catch(FileNotFoundException ex) {
        	throw new PalioException(nameForLog, ex, fileErrorLog);
        }
        catch(Exception ex) {
            // The retry reads the local file anew, on a client set to the same file type.
            conn = (FTPConnection)reconnect(conn, ex);
            try {
            if(conn != null) {
                // The local file is opened again so the retry sends it from the first byte.
                if(is != null) is.close();
                is = new BufferedInputStream(new FileInputStream(localPath));
                conn.getClient().setFileType(getFileType(fileType));
                // fileSize keeps the value measured in the first attempt, and stays 0 if that
                // attempt failed before the file was measured.
                if(conn.getClient().allocate(fileSize))
                   check(conn.getClient(), conn.getClient().storeFile(remotePath, is));
                else
                   throw new PalioException(nameForLog,new NullPointerException("Not enough free space on FTP Server"), fileErrorLog);
            }
            else
                throw new PalioException(nameForLog, new NullPointerException("Reconnect failed"), fileErrorLog);
            }
            catch(IOException ex1) {
               throw new PalioException(nameForLog, ex1, fileErrorLog);
            }
        }
        finally {
            try {
                if(is != null) is.close();
            } catch(IOException e) {}
            putConnection(conn);
        }
    }

    /**
     * Turns the caller's FileType into a Commons Net file-type constant, and null into ASCII.
     */
    private int getFileType(FileType fileType) throws PalioException {
        if(fileType == null) return FTP.ASCII_FILE_TYPE;
        switch(fileType) {
        case ASCII: return FTP.ASCII_FILE_TYPE;
        case BINARY: return FTP.BINARY_FILE_TYPE;
        case EBCDIC: return FTP.EBCDIC_FILE_TYPE;
        case LOCAL: return FTP.LOCAL_FILE_TYPE;
        }
        // This line runs only for a FileType value that has no case above; the compiler also needs
        // it, since a switch can end without a return.
        throw new PalioException(nameForLog, new IllegalArgumentException("Invalid file type"), fileErrorLog);
    }

    /**
     * Throws when the server refused the command, with its reply.
     */
    private void check(FTPClient client, boolean done) throws PalioException {
        // The message is nameForLog, a space, then the server's last reply text, so the log shows
        // why the command was refused.
        if(!done) throw new PalioException(nameForLog+' '+client.getReplyString(), fileErrorLog);
    }

    /**
     * Returns only the bare names from the parsed LIST entries, in the order the server gave them;
     * an empty directory gives an empty array.
     */
    private String[] listHelper(FTPClient client, String remotePath) throws PalioException, IOException{
        FTPFile[] files = client.listFiles(remotePath);
        String[] rslt = new String[files.length];
        for(int i = 0; i < rslt.length; i++) {
            rslt[i] = files[i].getName();
        }
        return rslt;
    }

    /**
     * fullPath is unboxed, so it must not be null; true gives the raw NLST names as the server
     * sends them, and false gives names from parsed LIST entries.
     */
    public String[] listFiles(String remotePath,Boolean fullPath) throws PalioException {
    	String[] fileTable;
    	FTPClient c = null;
    	FTPConnection conn = null;
        try{
            conn = (FTPConnection)getConnection();
            c = conn.getClient();
            if(fullPath)
                fileTable = c.listNames(remotePath);
            else
                fileTable = listHelper(c,remotePath);
        }
        catch(Exception ex) {
            conn = (FTPConnection)reconnect(conn, ex);
            try {
            if(conn != null) {
                if(fullPath)
                  fileTable = conn.getClient().listNames(remotePath);
                else
                  fileTable = listHelper(conn.getClient(),remotePath);
            }
            else
                throw new PalioException(nameForLog, new NullPointerException("Reconnect failed"), fileErrorLog);
            }
            catch(IOException ex1) {
               throw new PalioException(nameForLog, ex1, fileErrorLog);
            }
        }
        finally {
           putConnection(conn);
        }
        // listNames can return null, and that null becomes an empty array here, so callers never
        // receive null.
        if(fileTable == null)
         fileTable = new String[0];
        return fileTable;
    }

    /**
     * Deletes one remote file; a server refusal goes through check and is retried once like an I/O
     * failure.
     */
    public void deleteFile(String remotePath) throws PalioException {
    	FTPClient c = null;
    	FTPConnection conn = null;
        try {
            conn = (FTPConnection)getConnection();
            c = conn.getClient();
        	check(c, c.deleteFile(remotePath));
        }
        catch(Exception ex) {
            conn = (FTPConnection)reconnect(conn, ex);
            try{
            if(conn != null)
               check(conn.getClient(), conn.getClient().deleteFile(remotePath));
            else
                throw new PalioException(nameForLog, new NullPointerException("Reconnect failed"), fileErrorLog);
            }
            catch(IOException ex1) {
               throw new PalioException(nameForLog, ex1, fileErrorLog);
            }
        }
        finally {
            putConnection(conn);
        }
    }

    /**
     * Renames or moves a remote path with the FTP rename command; a refusal triggers the same
     * single retry.
     */
    public void renameFile(String remotePathFrom, String remotePathTo) throws PalioException {
    	FTPClient c = null;
    	FTPConnection conn = null;
        try {
            conn = (FTPConnection)getConnection();
            c = conn.getClient();
            check(c, c.rename(remotePathFrom, remotePathTo));
        }
        catch(Exception ex) {
            conn = (FTPConnection)reconnect(conn, ex);
            try{
            if(conn != null)
               check(conn.getClient(), conn.getClient().rename(remotePathFrom, remotePathTo));
            else
                throw new PalioException(nameForLog, new NullPointerException("Reconnect failed"), fileErrorLog);
            }
            catch(IOException ex1) {
               throw new PalioException(nameForLog, ex1, fileErrorLog);
            }
        }
        finally {
           putConnection(conn);
        }
    }

    /**
     * Removes a remote directory; the FTP server decides whether a non-empty directory can be
     * removed, and a refusal is retried once.
     */
    public void removeDirectory(String remotePath) throws PalioException {
    	FTPClient c = null;
    	FTPConnection conn = null;
        try {
            conn = (FTPConnection)getConnection();
            c = conn.getClient();
            check(c, c.removeDirectory(remotePath));
        }
        catch(Exception ex) {
            conn = (FTPConnection)reconnect(conn, ex);
            try{
            if(conn != null)
               check(conn.getClient(), conn.getClient().removeDirectory(remotePath));
            else
                throw new PalioException(nameForLog, new NullPointerException("Reconnect failed"), fileErrorLog);
            }
            catch(IOException ex1) {
               throw new PalioException(nameForLog, ex1, fileErrorLog);
            }
        }
        finally {
        	putConnection(conn);
        }
    }

    /**
     * Creates a single remote directory; a refusal, such as when it already exists, is retried
     * once before the error reaches the caller.
     */
    public void makeDirectory(String remotePath) throws PalioException {
    	FTPClient c = null;
    	FTPConnection conn = null;
        try {
            conn = (FTPConnection)getConnection();
            c = conn.getClient();
            check(c, c.makeDirectory(remotePath));
        }
        catch(Exception ex) {
            conn = (FTPConnection)reconnect(conn, ex);
            try{
            if(conn != null)
               check(conn.getClient(), conn.getClient().makeDirectory(remotePath));
            else
                throw new PalioException(nameForLog, new NullPointerException("Reconnect failed"), fileErrorLog);
            }
            catch(IOException ex1) {
               throw new PalioException(nameForLog, ex1, fileErrorLog);
            }
        }
        finally {
          putConnection(conn);
        }
    }

    /**
     * The path must match exactly one listing entry: none throws "File not found", and more than
     * one, for example a directory with two files, throws the single-file error.
     */
    private long getSize(FTPClient client, String remotePath) throws PalioException, IOException {
        FTPFile[] files = client.listFiles(remotePath);
        if(files.length > 1)
            throw new PalioException("Invalid argument passed. Only single files allowed");
        if(files.length == 0)
            throw new PalioException("File not found");
        return files[0].getSize();
    }

    /**
     * Returns the size the server reports for one remote file; errors from getSize also lead to a
     * reconnect and one retry.
     */
    public long getFileSize(String remotePath) throws PalioException {
    	FTPClient c = null;
    	FTPConnection conn = null;
    	long size = 0L;

        try {
            conn = (FTPConnection)getConnection();
            c = conn.getClient();
            size = getSize(c, remotePath);
            // Returning here still runs the finally block, so the connection goes back to the
            // pool.
            return size;
        }
        catch(Exception ex) {
            conn = (FTPConnection)reconnect(conn, ex);
            try {
            if(conn != null) {
               size = getSize(conn.getClient(), remotePath);
            }
            else
                throw new PalioException(nameForLog, new NullPointerException("Reconnect failed"), fileErrorLog);
            }catch(IOException ex1) {
                throw new PalioException(nameForLog, ex1, fileErrorLog);
            }
        }
        finally {
          putConnection(conn);
        }
        // This line is reached only on the retry path, with the size read on the reconnected
        // client.
        return size;
    }

}

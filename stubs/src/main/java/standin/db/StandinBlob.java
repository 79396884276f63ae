/*
 * The database stand-in's oracle.jdbc.OracleBlob: the bytes of a BLOB value. One read by
 * SELECT col FROM t WHERE cond FOR UPDATE writes what is written to it back to its row
 * (UPDATE t SET col = ? WHERE cond, with the query's binds, on the query's connection): a
 * setBinaryStream stream when it is closed, setBytes and truncate at once.
 */
package standin.db;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Arrays;

import oracle.jdbc.OracleBlob;

final class StandinBlob implements OracleBlob {
    private byte[] data;
    private final Connection conn;
    private final String update;
    private final Object[] binds;

    /** conn, update, binds: the write-back, or null for a value that keeps its writes to itself. */
    StandinBlob(byte[] data, Connection conn, String update, Object[] binds) {
        this.data = data;
        this.conn = conn;
        this.update = update;
        this.binds = binds;
    }

    @Override
    public long length() {
        return data.length;
    }

    @Override
    public byte[] getBytes(long pos, int length) {
        return Arrays.copyOfRange(data, (int) pos - 1, Math.min(data.length, (int) pos - 1 + length));
    }

    @Override
    public InputStream getBinaryStream() {
        return new ByteArrayInputStream(data);
    }

    @Override
    public InputStream getBinaryStream(long pos, long length) {
        return new ByteArrayInputStream(data, (int) pos - 1, (int) length);
    }

    @Override
    public int setBytes(long pos, byte[] bytes) throws SQLException {
        return setBytes(pos, bytes, 0, bytes.length);
    }

    @Override
    public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
        byte[] d = Arrays.copyOf(data, Math.max(data.length, (int) pos - 1 + len));
        System.arraycopy(bytes, offset, d, (int) pos - 1, len);
        store(d);
        return len;
    }

    @Override
    public OutputStream setBinaryStream(long pos) {
        return new ByteArrayOutputStream() {
            private boolean closed;

            @Override
            public void close() throws IOException {
                if (!closed) {
                    closed = true;
                    try {
                        setBytes(pos, toByteArray());
                    } catch (SQLException e) {
                        throw new IOException(e);
                    }
                }
            }
        };
    }

    @Override
    public void truncate(long len) throws SQLException {
        store(Arrays.copyOf(data, (int) len));
    }

    private void store(byte[] d) throws SQLException {
        data = d;
        if (update != null) {
            try (PreparedStatement s = conn.prepareStatement(update)) {
                s.setBytes(1, data);
                for (int i = 0; i < binds.length; i++) {
                    s.setObject(i + 2, binds[i]);
                }
                s.executeUpdate();
            }
        }
    }

    /**
     * Searching is unsupported here, unlike the Oracle driver's BLOB, which returns the pattern's
     * position.
     */
    @Override
    public long position(byte[] pattern, long start) throws SQLException {
        throw new SQLFeatureNotSupportedException("Blob.position");
    }

    @Override
    public long position(java.sql.Blob pattern, long start) throws SQLException {
        throw new SQLFeatureNotSupportedException("Blob.position");
    }

    /**
     * Does nothing and the value stays usable, unlike java.sql.Blob, which throws SQLException on
     * later calls after free.
     */
    @Override
    public void free() {
    }
}

/*
 * Stand-in for SQL Server, which can't be had here: a loopback TCP server speaking just the
 * TDS 7.1 subset that the jTDS 1.3.1 driver uses with its default properties (LOGIN7, SQL batches,
 * RPC sp_prepare / sp_execute / sp_executesql / sp_unprepare), handing every statement to the
 * embedded H2 database of standin.Database, with its T-SQL rewrites, and keeping its transactions.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves each accepted client on its own thread with its own H2 connection, reading whole TDS
 * messages and answering each with one token stream. Handles from sp_prepare are kept in one map
 * shared by all sessions, so one client can execute another's handle, unlike SQL Server, where a
 * prepared handle belongs to its connection.
 */
public class SqlServerStandIn implements Runnable {
    private static final byte[] COLLATION = { 0x09, 0x04, (byte) 0xD0, 0x00, 0x34 };
    private static final Pattern PARAM = Pattern.compile("@P(\\d+)");

    private final Database db;
    private final ServerSocket server;
    private final AtomicInteger handles = new AtomicInteger(1);
    private final AtomicInteger sessions = new AtomicInteger();
    private final Map<Integer, String> prepared = new HashMap<>();

    public SqlServerStandIn(Database db, int port) throws IOException {
        this.db = db;
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** The clients connected now. */
    public int getSessions() {
        return sessions.get();
    }

    public SqlServerStandIn start() {
        Thread t = new Thread(this, "sqlserver-standin");
        t.setDaemon(true);
        t.start();
        return this;
    }

    public void close() throws IOException {
        server.close();
    }

    public void run() {
        while (!server.isClosed()) {
            try {
                final Socket s = server.accept();
                Thread t = new Thread(() -> serve(s), "sqlserver-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException ex) {
                return;
            }
        }
    }

    /** One client: messages in, tabular results out, until it closes. */
    private void serve(Socket s) {
        sessions.incrementAndGet();
        try (Socket sock = s; Connection h2 = db.connect()) {
            DataInputStream in = new DataInputStream(sock.getInputStream());
            OutputStream out = sock.getOutputStream();
            while (true) {
                int type = -1;
                ByteArrayOutputStream msg = new ByteArrayOutputStream();
                int status = 0;
                while ((status & 1) == 0) {
                    byte[] head = new byte[8];
                    in.readFully(head);
                    type = head[0];
                    status = head[1];
                    byte[] body = new byte[(((head[2] & 0xff) << 8) | (head[3] & 0xff)) - 8];
                    in.readFully(body);
                    msg.write(body);
                }
                Tokens reply = new Tokens();
                ByteBuffer b = ByteBuffer.wrap(msg.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
                if (type == 0x10) login(reply);
                else if (type == 0x01) batch(h2, reply, new String(msg.toByteArray(), StandardCharsets.UTF_16LE));
                else if (type == 0x03) rpc(h2, reply, b);
                else reply.done(0xFD, 0, 0);
                reply.send(out);
            }
        } catch (IOException | SQLException ex) {
            // the client closed the connection
        } finally {
            sessions.decrementAndGet();
        }
    }

    /**
     * The LOGIN7 message is never read, so any user name, password and database are accepted,
     * unlike SQL Server, which checks them.
     */
    private void login(Tokens t) {
        t.envChange(1, "Clever_Base", "master");
        t.b(0xE3).s(8).b(7).b(5).raw(COLLATION).b(0);
        t.b(0xAD).s(1 + 4 + 1 + 2 * 10 + 4).b(1).raw(new byte[] { 0x71, 0, 0, 1 }).bVarchar("SQL Server").raw(new byte[] { 8, 0, 0, 0 });
        t.envChange(4, "4096", "4096");
        t.done(0xFD, 0, 0);
    }

    private void batch(Connection h2, Tokens t, String sql) throws SQLException {
        if (sql.contains("@@MAX_PRECISION")) {
            t.b(0x81).s(1).s(0).s(1).b(0x26).b(4).bVarchar("");
            t.b(0xD1).b(4).i(38);
            t.done(0xFD, 0x11, 1);
            t.done(0xFD, 0, 0);
            return;
        }
        String trimmed = sql.trim().toUpperCase();
        // Other SET options in such a batch are acknowledged but have no effect, unlike SQL
        // Server, which applies them.
        if (trimmed.startsWith("SET ") || trimmed.startsWith("IF @@TRANCOUNT") || trimmed.startsWith("BEGIN TRAN")
                || trimmed.startsWith("COMMIT") || trimmed.startsWith("ROLLBACK")) {
            // jTDS's setAutoCommit, commit and rollback, on the H2 session
            if (!h2.getAutoCommit() && trimmed.contains("COMMIT TRAN")) h2.commit();
            if (!h2.getAutoCommit() && trimmed.contains("ROLLBACK TRAN")) h2.rollback();
            if (trimmed.contains("IMPLICIT_TRANSACTIONS")) h2.setAutoCommit(trimmed.contains("IMPLICIT_TRANSACTIONS OFF"));
            t.done(0xFD, 0, 0);
            return;
        }
        execute(h2, t, sql, new ArrayList<>(), 0xFD);
    }

    /** Runs one statement; its @Pn parameters take values.get(n). */
    private void execute(Connection h2, Tokens t, String sql, List<Object> values, int doneToken) {
        List<Object> ordered = new ArrayList<>();
        Matcher m = PARAM.matcher(sql);
        StringBuilder plain = new StringBuilder();
        while (m.find()) {
            ordered.add(values.get(Integer.parseInt(m.group(1))));
            m.appendReplacement(plain, "?");
        }
        m.appendTail(plain);
        try (PreparedStatement ps = h2.prepareStatement(Database.translate(plain.toString()))) {
            for (int i = 0; i < ordered.size(); i++) ps.setObject(i + 1, ordered.get(i));
            if (ps.execute()) {
                try (ResultSet rs = ps.getResultSet()) {
                    t.done(doneToken, 0x10, t.results(rs));
                }
            } else {
                t.done(doneToken, 0x10, ps.getUpdateCount());
            }
        } catch (SQLException ex) {
            t.error(ex.getMessage());
            t.done(doneToken, 0x02, 0);
        }
    }

    private void rpc(Connection h2, Tokens t, ByteBuffer b) {
        int nameLen = b.getShort() & 0xffff;
        int proc;
        if (nameLen == 0xffff) {
            proc = b.getShort();
        } else {
            byte[] name = new byte[nameLen * 2];
            b.get(name);
            String n = new String(name, StandardCharsets.UTF_16LE).toLowerCase();
            // Any other procedure name maps to 15 and is only acknowledged, unlike SQL Server,
            // which would run that procedure.
            proc = n.endsWith("sp_executesql") ? 10 : n.endsWith("sp_prepare") ? 11 : n.endsWith("sp_execute") ? 12 : 15;
        }
        b.getShort();
        List<Object> args = new ArrayList<>();
        while (b.hasRemaining()) args.add(readParam(b));
        if (proc == 11) {
            int handle = handles.getAndIncrement();
            synchronized (prepared) {
                prepared.put(handle, (String) args.get(2));
            }
            t.b(0x79).i(0);
            t.b(0xAC).s(0).bVarchar("@handle").b(1).s(0).s(0).b(0x26).b(4).b(4).i(handle);
            t.done(0xFE, 0, 0);
        } else if (proc == 12 || proc == 10) {
            String sql;
            if (proc == 12) {
                synchronized (prepared) {
                    sql = prepared.get((Integer) args.get(0));
                }
            } else {
                sql = (String) args.get(0);
            }
            execute(h2, t, sql, args.subList(proc == 12 ? 1 : 2, args.size()), 0xFF);
            t.b(0x79).i(0);
            t.done(0xFE, 0, 0);
        } else {
            t.b(0x79).i(0);
            t.done(0xFE, 0, 0);
        }
    }

    /** One RPC parameter: INTN, NVARCHAR, NTEXT, VARBINARY or IMAGE (and the other fixed numbers). */
    private static Object readParam(ByteBuffer b) {
        byte[] name = new byte[(b.get() & 0xff) * 2];
        b.get(name);
        b.get();
        int type = b.get() & 0xff;
        switch (type) {
            case 0x26: case 0x68: case 0x6D: case 0x6F: {
                b.get();
                int len = b.get() & 0xff;
                if (len == 0) return null;
                if (type == 0x6D) return len == 4 ? (Object) (double) b.getFloat() : b.getDouble();
                if (type == 0x6F) {
                    int days = b.getInt();
                    long ms = (b.getInt() & 0xffffffffL) * 1000 / 300;
                    return Timestamp.valueOf(LocalDate.of(1900, 1, 1).plusDays(days).atStartOfDay().plus(ms, ChronoUnit.MILLIS));
                }
                return len == 1 ? (Object) (int) (b.get() & 0xff) : len == 2 ? (Object) (int) b.getShort() : len == 4 ? (Object) b.getInt() : b.getLong();
            }
            case 0xE7: case 0xA7: case 0xA5: {
                b.getShort();
                if (type != 0xA5) b.get(new byte[5]);
                int len = b.getShort() & 0xffff;
                if (len == 0xffff) return null;
                byte[] v = new byte[len];
                b.get(v);
                return type == 0xE7 ? new String(v, StandardCharsets.UTF_16LE) : type == 0xA7 ? new String(v, StandardCharsets.ISO_8859_1) : v;
            }
            case 0x63: case 0x23: case 0x22: {
                b.getInt();
                if (type != 0x22) b.get(new byte[5]);
                int len = b.getInt();
                if (len < 0) return null;
                byte[] v = new byte[len];
                b.get(v);
                return type == 0x63 ? new String(v, StandardCharsets.UTF_16LE) : type == 0x23 ? new String(v, StandardCharsets.ISO_8859_1) : v;
            }
            default:
                throw new IllegalArgumentException("TDS type not served: " + type);
        }
    }

    /** A reply being built: TDS tokens, little-endian, sent in packets of 4096 bytes. */
    private static class Tokens {
        private final ByteArrayOutputStream buf = new ByteArrayOutputStream();

        Tokens b(int v) { buf.write(v); return this; }
        Tokens s(int v) { buf.write(v); buf.write(v >> 8); return this; }
        Tokens i(int v) { s(v); s(v >> 16); return this; }
        Tokens raw(byte[] v) { buf.write(v, 0, v.length); return this; }
        Tokens ucs2(String v) { return raw(v.getBytes(StandardCharsets.UTF_16LE)); }
        Tokens bVarchar(String v) { return b(v.length()).ucs2(v); }

        void envChange(int type, String now, String before) {
            b(0xE3).s(1 + 1 + 2 * now.length() + 1 + 2 * before.length()).b(type).bVarchar(now).bVarchar(before);
        }

        void done(int token, int status, int count) {
            b(token).s(status).s(0).i(count);
        }

        void error(String message) {
            String text = message.length() > 2000 ? message.substring(0, 2000) : message;
            int len = 4 + 1 + 1 + 2 + 2 * text.length() + 1 + 2 * 10 + 1 + 2;
            // Every failure goes out as error number 50000 with H2's message, unlike SQL Server,
            // which sends its own error numbers and texts.
            b(0xAA).s(len).i(50000).b(1).b(16).s(text.length()).ucs2(text).bVarchar("standin.db").b(0).s(1);
        }

        /** COLMETADATA and a ROW per row; returns the row count. */
        int results(ResultSet rs) throws SQLException {
            ResultSetMetaData md = rs.getMetaData();
            int n = md.getColumnCount();
            int[] kinds = new int[n];
            b(0x81).s(n);
            for (int c = 1; c <= n; c++) {
                kinds[c - 1] = kind(md.getColumnType(c));
                s(0).s(1);
                switch (kinds[c - 1]) {
                    case 0x26: b(0x26).b(md.getColumnType(c) == Types.BIGINT ? 8 : 4); break;
                    case 0x68: b(0x68).b(1); break;
                    case 0x6D: b(0x6D).b(8); break;
                    case 0x6F: b(0x6F).b(8); break;
                    case 0x22: b(0x22).i(0x7fffffff).s(0); break;
                    default: b(0xE7).s(8000).raw(COLLATION);
                }
                bVarchar(md.getColumnLabel(c));
            }
            int rows = 0;
            while (rs.next()) {
                rows++;
                b(0xD1);
                for (int c = 1; c <= n; c++) value(kinds[c - 1], md.getColumnType(c) == Types.BIGINT, rs, c);
            }
            return rows;
        }

        private static int kind(int sqlType) {
            switch (sqlType) {
                case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT: case Types.BIGINT: return 0x26;
                case Types.BOOLEAN: case Types.BIT: return 0x68;
                // DECIMAL and NUMERIC columns go out as 8-byte floats, unlike SQL Server, which
                // sends exact decimal values.
                case Types.DOUBLE: case Types.FLOAT: case Types.REAL: case Types.DECIMAL: case Types.NUMERIC: return 0x6D;
                case Types.TIMESTAMP: case Types.DATE: case Types.TIMESTAMP_WITH_TIMEZONE: return 0x6F;
                case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB: return 0x22;
                default: return 0xE7;
            }
        }

        private void value(int kind, boolean big, ResultSet rs, int c) throws SQLException {
            Object o = rs.getObject(c);
            if (o == null) {
                if (kind == 0xE7) s(0xffff);
                else b(0);
                return;
            }
            switch (kind) {
                case 0x26:
                    if (big) { long v = rs.getLong(c); b(8).i((int) v).i((int) (v >> 32)); }
                    else b(4).i(rs.getInt(c));
                    break;
                case 0x68: b(1).b(rs.getBoolean(c) ? 1 : 0); break;
                case 0x6D: { long v = Double.doubleToLongBits(rs.getDouble(c)); b(8).i((int) v).i((int) (v >> 32)); break; }
                case 0x6F: {
                    LocalDateTime t = rs.getTimestamp(c).toLocalDateTime();
                    long days = ChronoUnit.DAYS.between(LocalDate.of(1900, 1, 1), t.toLocalDate());
                    long ms = t.toLocalTime().toNanoOfDay() / 1_000_000;
                    b(8).i((int) days).i((int) (ms * 300 / 1000));
                    break;
                }
                case 0x22: {
                    byte[] v = rs.getBytes(c);
                    b(16).raw(new byte[16]).raw(new byte[8]).i(v.length).raw(v);
                    break;
                }
                default: {
                    String v = rs.getString(c);
                    // Longer strings are cut to 4000 characters, which SQL Server does not do.
                    if (v.length() > 4000) v = v.substring(0, 4000);
                    s(2 * v.length()).ucs2(v);
                }
            }
        }

        void send(OutputStream out) throws IOException {
            byte[] all = buf.toByteArray();
            int pos = 0, id = 1;
            do {
                int len = Math.min(4096 - 8, all.length - pos);
                boolean last = pos + len >= all.length;
                out.write(new byte[] { 4, (byte) (last ? 1 : 0), (byte) ((len + 8) >> 8), (byte) (len + 8), 0, 0, (byte) id++, 0 });
                out.write(all, pos, len);
                pos += len;
            } while (pos < all.length);
            out.flush();
        }
    }
}

/*
 * Stand-in for the door-access server (it commands doors; played plainly), on loopback port
 * 10800. Over UDP it answers "ACTIVO mac ip version" with a SERVER line, and "TARJET mac;1;tag;ip"
 * with a MENSAJ line and, when the credential may pass, an ABRIRR line, each sent to the sender's
 * address on port 10801. Over TCP it takes the same TARJET line and answers the same lines on the
 * connection, then closes. Who may pass is read from standin.Database.
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class DoorServerStandIn {
    public static final int PORT = 10800, CLIENT_PORT = 10801;
    static final int MESSAGE_SECONDS = 5, DOOR_SECONDS = 3;

    private final Database db;
    private final DatagramSocket udp;
    private final ServerSocket tcp;

    public DoorServerStandIn(Database db) throws IOException {
        this.db = db;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        udp = new DatagramSocket(PORT, loopback);
        tcp = new ServerSocket(PORT, 50, loopback);
        daemon(this::serveUdp);
        daemon(this::serveTcp);
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "door-standin");
        t.setDaemon(true);
        t.start();
    }

    public void close() throws IOException {
        udp.close();
        tcp.close();
    }

    private void serveUdp() {
        byte[] buf = new byte[1500];
        while (!udp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                for (String line : answer(new String(buf, 0, p.getLength()))) {
                    byte[] out = line.getBytes();
                    udp.send(new DatagramPacket(out, out.length, p.getAddress(), CLIENT_PORT));
                }
            } catch (IOException ex) {
                return;
            }
        }
    }

    private void serveTcp() {
        while (!tcp.isClosed()) {
            try (Socket s = tcp.accept()) {
                String line = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                OutputStream out = s.getOutputStream();
                for (String a : answer(line == null ? "" : line)) out.write((a + "\n").getBytes());
                out.flush();
            } catch (IOException ex) {
                if (tcp.isClosed()) return;
            }
        }
    }

    /** The lines that answer one message. */
    List<String> answer(String message) {
        List<String> lines = new ArrayList<>();
        String[] words = message.trim().split("\\s+");
        if (words[0].equals("ACTIVO") && words.length >= 3) {
            lines.add("SERVER " + words[1] + " " + words[2] + " STANDIN " + udp.getLocalAddress().getHostAddress());
        } else if (words[0].equals("TARJET") && words.length >= 2) {
            String[] f = words[1].split(";");
            String credencial = f.length > 2 ? f[2] : "";
            String cliente = null;
            boolean pasa = false;
            try (Connection c = db.connect(); PreparedStatement ps = c.prepareStatement(
                    "SELECT E.Razon_Social, (SELECT COUNT(*) FROM Cbtes C WHERE C.Id_Estado_Cbte IN (1, 2, 4) AND (C.Id_Cliente = E.Id_Cliente"
                    + " OR C.Id_Trans IN (SELECT Id_Trans FROM Cbtes_Items WHERE Id_Cliente = E.Id_Cliente))) FROM Clientes E"
                    + " WHERE E.Credencial_Nro <> '' AND (E.Credencial_Nro = ? OR E.Doc_Nro = ?)")) {
                ps.setString(1, credencial);
                ps.setString(2, credencial);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        cliente = rs.getString(1);
                        pasa = rs.getInt(2) > 0;
                    }
                }
            } catch (Exception ex) {
                cliente = null;
            }
            String seconds = String.format("%02d", MESSAGE_SECONDS);
            if (cliente == null) {
                lines.add("MENSAJ " + seconds + " Credencial desconocida");
            } else if (!pasa) {
                lines.add("MENSAJ " + seconds + " Acceso denegado " + cliente);
            } else {
                lines.add("MENSAJ " + seconds + " Bienvenido " + cliente);
                lines.add("ABRIRR " + f[0] + " " + DOOR_SECONDS);
            }
        }
        return lines;
    }
}

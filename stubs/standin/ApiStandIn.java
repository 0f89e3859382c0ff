/*
 * Stand-in for the web API at config_api_url, which can't be had here: a loopback HTTP server
 * answering the app's form POSTs (token, db, one function flag set to "1", data as JSON) in the
 * shapes the app parses, every answer computed from standin.Database.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class ApiStandIn {
    private final Database db;
    private final HttpServer server;

    public ApiStandIn(Database db, int port) throws IOException {
        this.db = db;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
    }

    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        int code = 200;
        String body;
        try (Connection c = db.connect()) {
            JSONObject data = new JSONObject(form.getOrDefault("data", "{}"));
            body = answer(c, form, data).toString();
        } catch (Exception e) {
            code = 500;
            body = "{\"status\":500,\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(out);
        }
    }

    private JSONObject answer(Connection c, Map<String, String> form, JSONObject d) throws Exception {
        if ("1".equals(form.get("CF_SCA_IdControlador")))
            return data(new JSONObject().put("Id_Controlador",
                    Database.idControlador(c, d.getString("pNroSerie"), d.optString("pIPServidor"))));
        if ("1".equals(form.get("CF_SCA_Cliente_ApeNom")))
            return data(new JSONObject().put("ApeNom", one(c, "SELECT Razon_Social FROM Clientes WHERE Id_Cliente = ?",
                    d.getInt("pId_cliente"))));
        if ("1".equals(form.get("CFUJ_SCA_DatosAdicionales"))) {
            JSONArray rows = rows(c, "SELECT Dato FROM Clientes_Datos_Adicionales WHERE Id_Cliente = ?"
                    + " AND (Id_Evento = ? OR ? = 0) ORDER BY Id_Evento, Orden", d.getInt("pId_cliente"), d.getInt("pId_Evento"), d.getInt("pId_Evento"));
            StringBuilder datos = new StringBuilder();
            for (int i = 0; i < rows.length(); i++) datos.append(i > 0 ? "$" : "").append(rows.getJSONObject(i).getString("Dato"));
            return data(new JSONObject().put("datosAdicionales", datos.toString()));
        }
        if ("1".equals(form.get("client_photo"))) {
            try (PreparedStatement ps = c.prepareStatement("SELECT Foto FROM Clientes_Fotos WHERE Id_Cliente = ? ORDER BY Nro")) {
                ps.setInt(1, d.getInt("id_cliente"));
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) return new JSONObject().put("status", 404).put("data", new JSONObject());
                    return new JSONObject().put("status", 200).put("data", new JSONObject()
                            .put("foto", "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(rs.getBytes(1))));
                }
            }
        }
        if ("1".equals(form.get("CP_SCA_RegistrarAcceso")))
            return data(new JSONArray().put(registrar(c, d)));
        if ("1".equals(form.get("sql_query"))) {
            try (PreparedStatement ps = c.prepareStatement(Database.translate(d.getString("query")))) {
                return data(rows(ps));
            }
        }
        if ("1".equals(form.get("getBrowse_SCA_Clientes_Elegir"))) {
            String like = "%" + d.getString("pRazon_Social").trim().toUpperCase() + "%";
            return data(rows(c, "SELECT Id_Cliente AS Codigo, Nombre, Apellido, Doc_Nro, Sexo, Fecha_Nac FROM Clientes"
                    + " WHERE Doc_Nro IS NOT NULL AND (UPPER(Nombre) LIKE ? OR UPPER(Apellido) LIKE ? OR Doc_Nro LIKE ?)"
                    + " ORDER BY Apellido, Nombre", like, like, like));
        }
        return new JSONObject().put("status", 400).put("error", "Función desconocida");
    }

    /** Finds the tag's or document's client, decides whether it may pass, and stores the access. */
    private JSONObject registrar(Connection c, JSONObject d) throws Exception {
        String tag = d.optString("pTag"), doc = d.optString("pDoc");
        JSONArray found = rows(c, "SELECT Id_Cliente, Razon_Social, ISNULL(Id_Cliente_Ref, 0) AS Id_Cliente_Ref,"
                + " (SELECT COUNT(*) FROM Clientes_Fotos F WHERE F.Id_Cliente = E.Id_Cliente) AS Fotos,"
                + " (SELECT COUNT(*) FROM Cbtes C WHERE C.Id_Estado_Cbte IN (1, 2, 4) AND (C.Id_Cliente = E.Id_Cliente"
                + " OR C.Id_Trans IN (SELECT Id_Trans FROM Cbtes_Items WHERE Id_Cliente = E.Id_Cliente))) AS Validos"
                + " FROM Clientes E WHERE (? <> '' AND E.Credencial_Nro = ?) OR (? NOT IN ('', '0') AND E.Doc_Nro = ?)",
                tag, tag, doc, doc);
        String tiempo = one(c, "SELECT Valor FROM Param WHERE Nombre = 'Tiempo_Mensaje'");
        JSONObject r = new JSONObject().put("Flag_Habilitado", 0).put("Foto", "N").put("Id_Cliente", 0)
                .put("Id_Cliente_Ref", 0).put("Tiempo_Mensaje", tiempo == null ? 0 : Integer.parseInt(tiempo));
        if (found.length() == 0) {
            r.put("Mensaje", "Credencial no registrada").put("Info", tag.isEmpty() ? "Documento " + doc : "Tag " + tag);
        } else {
            JSONObject e = found.getJSONObject(0);
            boolean pasa = e.getInt("Validos") > 0;
            r.put("Flag_Habilitado", pasa ? 1 : 0).put("Mensaje", pasa ? "Acceso permitido" : "Acceso denegado")
                    .put("Info", e.getString("Razon_Social")).put("Foto", e.getInt("Fotos") > 0 ? "S" : "N")
                    .put("Id_Cliente", e.getInt("Id_Cliente")).put("Id_Cliente_Ref", e.getInt("Id_Cliente_Ref"));
        }
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO CD_Accesos (Id_Controlador, Id_Cliente, Credencial_Nro,"
                + " Doc_Nro, Fecha, Flag_Habilitado) VALUES (?, ?, ?, ?, ?, ?)")) {
            ps.setInt(1, d.optInt("pId_Controlador"));
            ps.setInt(2, r.getInt("Id_Cliente"));
            ps.setString(3, tag);
            ps.setString(4, doc);
            ps.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
            ps.setInt(6, r.getInt("Flag_Habilitado"));
            ps.executeUpdate();
        }
        return r;
    }

    private static JSONObject data(Object data) throws Exception {
        return new JSONObject().put("status", 200).put("data", data);
    }

    private static String one(Connection c, String sql, Object... args) throws Exception {
        JSONArray r = rows(c, sql, args);
        return r.length() == 0 ? null : r.getJSONObject(0).optString(r.getJSONObject(0).keys().next(), null);
    }

    private static JSONArray rows(Connection c, String sql, Object... args) throws Exception {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
            return rows(ps);
        }
    }

    /** The rows as JSON objects; dates as "yyyy-MM-dd HH:mm:ss". */
    private static JSONArray rows(PreparedStatement ps) throws Exception {
        JSONArray out = new JSONArray();
        try (ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                JSONObject row = new JSONObject();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    Object v = rs.getObject(i);
                    if (v instanceof Timestamp) v = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(v);
                    else if (v instanceof java.time.temporal.Temporal) v = v.toString().replace('T', ' ');
                    else if (v instanceof java.math.BigDecimal) v = ((java.math.BigDecimal) v).doubleValue();
                    row.put(md.getColumnLabel(i), v == null ? JSONObject.NULL : v);
                }
                out.put(row);
            }
        }
        return out;
    }
}

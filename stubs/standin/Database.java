/*
 * Stand-in data for the outside servers that can't be had here (SQL Server, the web API, the
 * door-access server): one embedded H2 database in SQL Server mode, holding just the tables and
 * columns that the app's SQL names, and the procedures and functions that it calls, written here
 * as Java aliases in schema dbo. Every answer is computed from the rows.
 */
package standin;

import org.h2.tools.SimpleResultSet;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Database {
    private static final String SCHEMA = """
        CREATE SCHEMA IF NOT EXISTS dbo;
        CREATE TABLE Param (Nombre VARCHAR(50) PRIMARY KEY, Valor VARCHAR(200));
        CREATE TABLE Clientes (Id_Cliente INT PRIMARY KEY, Razon_Social VARCHAR(200), Apellido VARCHAR(100),
            Nombre VARCHAR(100), Doc_Nro VARCHAR(30), Sexo VARCHAR(1), Fecha_Nac TIMESTAMP,
            Credencial_Nro VARCHAR(30) DEFAULT '', Id_Cliente_Externo VARCHAR(30), Id_Cliente_Ref INT);
        CREATE TABLE Clientes_Fotos (Id_Cliente INT, Nro INT, Foto VARBINARY);
        CREATE TABLE Clientes_Datos_Adicionales (Id_Cliente INT, Id_Evento INT, Orden INT, Dato VARCHAR(200));
        CREATE TABLE Empresas_Sedes (Id_Sede INT PRIMARY KEY, Descripcion VARCHAR(100));
        CREATE TABLE Productos (Id_Producto VARCHAR(20) PRIMARY KEY, Descripcion VARCHAR(100),
            Descripcion_Resumida VARCHAR(50), Vendible INT, Tipo VARCHAR(1), Id_Familia VARCHAR(20),
            Id_Evento INT, Fila VARCHAR(20), Columna VARCHAR(20), Id_Sede INT, Color VARCHAR(9));
        CREATE TABLE Prod_Listas_Precios_Items (Id_Lista INT, Id_Producto VARCHAR(20), Precio DECIMAL(12,2));
        CREATE TABLE Cbtes_Tipos (Id_Tipo_Cbte INT PRIMARY KEY, Descripcion VARCHAR(50), Compromete_Pedido INT);
        CREATE TABLE Cbtes (Id_Trans INT PRIMARY KEY, Id_Tipo_Cbte INT, Id_Cliente INT, Id_Estado_Cbte INT);
        CREATE TABLE Cbtes_Items (Id_Trans INT, Item INT, Id_Producto VARCHAR(20), Id_Cliente INT,
            Fecha_Proceso TIMESTAMP, Fecha_Caducidad TIMESTAMP, Calle VARCHAR(50));
        CREATE TABLE Cbtes_Procesos (Id_Proceso INT IDENTITY PRIMARY KEY, Id_Trans INT, Tipo VARCHAR(1),
            Estado VARCHAR(1), Fecha TIMESTAMP, Nota VARCHAR(1000));
        CREATE TABLE Impresoras (Id_Impresora INT PRIMARY KEY, Descripcion VARCHAR(100));
        CREATE TABLE Etiquetas (Id_Etiqueta VARCHAR(50) PRIMARY KEY, Descripcion VARCHAR(100));
        CREATE TABLE CD_Controladores (Id_Controlador INT PRIMARY KEY, Nro_Serie VARCHAR(50), Id_Acceso INT);
        CREATE TABLE CD_Lista_Blanca (Id_Acceso INT, Id_Cliente INT, Razon_Social VARCHAR(200),
            Credencial_Nro VARCHAR(30), Doc_Nro VARCHAR(30), Mensaje VARCHAR(400));
        CREATE TABLE CD_Accesos (Id INT IDENTITY PRIMARY KEY, Id_Controlador INT, Id_Cliente INT,
            Credencial_Nro VARCHAR(30), Doc_Nro VARCHAR(30), Fecha TIMESTAMP, Flag_Habilitado INT);
        CREATE ALIAS dbo.CF_xParam FOR 'standin.Database.xParam';
        CREATE ALIAS dbo.CP_AppEve_BusCred FOR 'standin.Database.busCred';
        CREATE ALIAS dbo.CP_AppEve_Busca FOR 'standin.Database.busca';
        CREATE ALIAS dbo.CP_AppEve_Acred_Validar FOR 'standin.Database.acredValidar';
        CREATE ALIAS dbo.CF_AppEve_Habit FOR 'standin.Database.habit';
        CREATE ALIAS dbo.CF_AppEve_Hotel FOR 'standin.Database.hotel';
        CREATE ALIAS dbo.CF_AppEve_DatosAdicionales FOR 'standin.Database.datosAdicionales';
        CREATE ALIAS dbo.SF_AppEve_Cred_Color FOR 'standin.Database.credColor';
        CREATE ALIAS dbo.CF_SCA_IdControlador FOR 'standin.Database.idControlador';
        """;

    /** The event's accreditations: items of sellable products of the event, not rooms or tables. */
    private static final String ACREDITACIONES =
        "SELECT E.Id_Cliente, I.Id_Trans, I.Item, E.Nombre AS nombre, E.Apellido AS apellido, E.Doc_Nro AS documento," +
        " ISNULL(K.Razon_Social, '') AS empresa, E.Credencial_Nro, P.Descripcion AS Descripcion_Producto," +
        " P.Id_Producto, E.Sexo, E.Fecha_Nac" +
        " FROM Cbtes_Items I JOIN Cbtes C ON C.Id_Trans = I.Id_Trans JOIN Productos P ON P.Id_Producto = I.Id_Producto" +
        " JOIN Clientes E ON E.Id_Cliente = ISNULL(I.Id_Cliente, C.Id_Cliente)" +
        " LEFT JOIN Clientes K ON K.Id_Cliente = E.Id_Cliente_Ref" +
        " WHERE P.Id_Evento = ? AND P.Vendible = 1 AND P.Tipo <> 'L'" +
        " AND P.Id_Familia NOT IN (dbo.CF_xParam('Flias_Habitaciones'), dbo.CF_xParam('Flias_Mesas'))";

    private final String url;

    public Database(String name) throws SQLException {
        // Unlike a SQL Server database, which keeps its rows on disk, this one lives only in
        // memory. With DB_CLOSE_DELAY=-1, H2 keeps it while the JVM runs, even between
        // connections, and drops it when the JVM ends.
        url = "jdbc:h2:mem:" + name + ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1";
        try (Connection c = connect(); Statement s = c.createStatement()) {
            s.execute(SCHEMA);
        }
    }

    /** A small event (102) to work on: a company, three guests, their vouchers, a room and a table. */
    public Database sample() throws SQLException {
        execute("""
            INSERT INTO Param VALUES ('Flias_Habitaciones', 'HAB'), ('Flias_Mesas', 'MES'), ('Tiempo_Mensaje', '4');
            INSERT INTO Empresas_Sedes VALUES (1, 'Hotel Central');
            INSERT INTO Clientes (Id_Cliente, Razon_Social, Apellido, Nombre, Doc_Nro, Sexo, Fecha_Nac, Credencial_Nro, Id_Cliente_Ref) VALUES
              (1, 'ACME S.A.', NULL, NULL, NULL, NULL, NULL, '', NULL),
              (10, 'PEREZ JUAN', 'PEREZ', 'JUAN', '30111222', 'M', '1983-04-05', '1185', 1),
              (11, 'GOMEZ ANA', 'GOMEZ', 'ANA', '28999888', 'F', '1980-11-20', '', 1),
              (12, 'PEREYRA LUIS', 'PEREYRA', 'LUIS', '31222333', 'M', '1985-01-30', '', NULL);
            INSERT INTO Productos (Id_Producto, Descripcion, Descripcion_Resumida, Vendible, Tipo, Id_Familia, Id_Evento, Fila, Columna, Id_Sede, Color) VALUES
              ('ENT', 'Entrada general', 'Entrada', 1, 'P', 'ENT', 102, NULL, NULL, NULL, '#1565C0'),
              ('VIP', 'Entrada VIP', 'VIP', 1, 'P', 'ENT', 102, NULL, NULL, NULL, '#C62828'),
              ('HAB101', 'Habitación 101', 'Hab. 101', 1, 'P', 'HAB', 102, '1', '101', 1, NULL),
              ('MESA', 'Cena de gala', 'Cena', 1, 'P', 'MES', 102, NULL, NULL, NULL, NULL);
            INSERT INTO Prod_Listas_Precios_Items VALUES (1, 'ENT', 100), (1, 'VIP', 250);
            INSERT INTO Cbtes_Tipos VALUES (1, 'Factura', 1);
            INSERT INTO Cbtes VALUES (100, 1, 10, 1), (101, 1, 11, 1), (102, 1, 12, 3);
            INSERT INTO Cbtes_Items (Id_Trans, Item, Id_Producto, Id_Cliente, Calle) VALUES
              (100, 1, 'ENT', 10, NULL), (100, 2, 'HAB101', 10, NULL), (100, 3, 'MESA', 10, 'Mesa 7'),
              (101, 1, 'VIP', 11, NULL), (102, 1, 'ENT', 12, NULL);
            INSERT INTO Clientes_Datos_Adicionales VALUES (10, 102, 1, 'Menú vegetariano'), (10, 102, 2, 'Traslado: sí');
            INSERT INTO Impresoras VALUES (1, 'Recepción'), (2, 'Salón');
            INSERT INTO Etiquetas VALUES ('CRED', 'Credencial'), ('VIP', 'Credencial VIP');
            INSERT INTO CD_Controladores VALUES (7, '02:00:00:00:00:00', 1);
            INSERT INTO CD_Lista_Blanca VALUES (1, 10, 'PEREZ JUAN', '1185', '30111222', 'Bienvenido');
            """);
        return this;
    }

    public Connection connect() throws SQLException {
        return DriverManager.getConnection(url, "sa", "");
    }

    /** Runs statements that are given in full, such as the rows a test or the start puts in. */
    public void execute(String sql) throws SQLException {
        try (Connection c = connect(); Statement s = c.createStatement()) {
            s.execute(sql);
        }
    }

    private static final Pattern EXEC = Pattern.compile("(?is)^\\s*EXEC(?:UTE)?\\s+([\\w.]+)\\s*(.*?);?\\s*$");
    private static final Pattern UPDATE_FROM = Pattern.compile(
        "(?is)^\\s*UPDATE\\s+(\\w+)\\s+SET\\s+(.*?)\\s+FROM\\s+(\\w+)\\s+(\\w+)\\s*,\\s*(.*?)\\s+WHERE\\s+(.*)$");

    /**
     * T-SQL that H2 reads otherwise, with its meaning kept: EXEC name args becomes CALL name(args),
     * and UPDATE T SET s FROM T A, rest WHERE c changes only the rows of A that match.
     */
    public static String translate(String sql) {
        // SQL Server runs EXEC and UPDATE ... FROM as written. This stub instead rewrites just
        // those two shapes for H2, and the UPDATE only when the first table after FROM is the one
        // being updated. Any other T-SQL is handed through unchanged, so H2 either runs it in its
        // MSSQLServer mode or rejects it.
        Matcher m = EXEC.matcher(sql);
        if (m.matches())
            return "CALL " + m.group(1) + "(" + m.group(2) + ")";
        m = UPDATE_FROM.matcher(sql);
        if (m.matches() && m.group(1).equalsIgnoreCase(m.group(3)))
            return "UPDATE " + m.group(1) + " " + m.group(4) + " SET " + m.group(2)
                + " WHERE EXISTS (SELECT 1 FROM " + m.group(5) + " WHERE " + m.group(6) + ")";
        return sql;
    }

    // ---- procedures and functions of schema dbo ----

    private static String first(Connection c, String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    public static String xParam(Connection c, String nombre) throws SQLException {
        return first(c, "SELECT Valor FROM Param WHERE Nombre = ?", nombre);
    }

    public static ResultSet busCred(Connection c, int evento, String credencial) throws SQLException {
        PreparedStatement ps = c.prepareStatement(ACREDITACIONES + " AND E.Credencial_Nro = ? AND E.Credencial_Nro <> ''");
        ps.setInt(1, evento);
        ps.setString(2, credencial);
        return ps.executeQuery();
    }

    /** By document number, or, when it is 999999999, by a surname or name containing the text. */
    public static ResultSet busca(Connection c, int evento, int documento, String texto) throws SQLException {
        PreparedStatement ps;
        if (documento != 999999999) {
            ps = c.prepareStatement(ACREDITACIONES + " AND E.Doc_Nro = ? ORDER BY E.Apellido, E.Nombre");
            ps.setString(2, String.valueOf(documento));
        } else {
            ps = c.prepareStatement(ACREDITACIONES + " AND (UPPER(E.Apellido) LIKE ? OR UPPER(E.Nombre) LIKE ?) ORDER BY E.Apellido, E.Nombre");
            String like = "%" + texto.trim().toUpperCase() + "%";
            ps.setString(2, like);
            ps.setString(3, like);
        }
        ps.setInt(1, evento);
        return ps.executeQuery();
    }

    /** Refuses a voided voucher, and warns about an accreditation whose entry is already recorded. */
    public static ResultSet acredValidar(Connection c, int idtrans) throws SQLException {
        SimpleResultSet rs = new SimpleResultSet();
        rs.addColumn("Flag_Habilitado", Types.INTEGER, 10, 0);
        rs.addColumn("Titulo", Types.VARCHAR, 100, 0);
        rs.addColumn("Mensaje", Types.VARCHAR, 400, 0);
        String estado = first(c, "SELECT Id_Estado_Cbte FROM Cbtes WHERE Id_Trans = ?", idtrans);
        String ingreso = first(c, "SELECT MAX(I.Fecha_Proceso) FROM Cbtes_Items I, Productos P WHERE I.Id_Producto = P.Id_Producto"
            + " AND P.Vendible = 1 AND P.Tipo <> 'L' AND I.Id_Trans = ?", idtrans);
        if (estado == null || !estado.matches("[124]"))
            rs.addRow(0, "Acreditación no válida", "El comprobante " + idtrans + " no está habilitado.");
        else if (ingreso != null)
            rs.addRow(0, "Ya acreditado", "Ingreso registrado el " + ingreso.substring(0, 19) + ".");
        else
            rs.addRow(1, "", "");
        return rs;
    }

    /** The room product of the client in that voucher. */
    public static String habit(Connection c, String idcliente, String idtrans) throws SQLException {
        return first(c, "SELECT I.Id_Producto FROM Cbtes_Items I, Productos P WHERE I.Id_Producto = P.Id_Producto"
            + " AND P.Id_Familia = dbo.CF_xParam('Flias_Habitaciones') AND I.Id_Trans = ? AND I.Id_Cliente = ?",
            Integer.parseInt(idtrans.trim()), Integer.parseInt(idcliente.trim()));
    }

    /** The hotel (sede) of that room. */
    public static Integer hotel(Connection c, String idcliente, String idtrans) throws SQLException {
        String sede = first(c, "SELECT Id_Sede FROM Productos WHERE Id_Producto = ?", habit(c, idcliente, idtrans));
        return sede == null ? null : Integer.valueOf(sede);
    }

    /** The client's extra data for the event, lines joined by the two characters \n; NULL when it has none. */
    public static String datosAdicionales(Connection c, int idcliente, int evento) throws SQLException {
        return first(c, "SELECT LISTAGG(Dato, '\\n') WITHIN GROUP (ORDER BY Orden) FROM Clientes_Datos_Adicionales"
            + " WHERE Id_Cliente = ? AND Id_Evento = ?", idcliente, evento);
    }

    /** The colour of the product of the client's accreditation. */
    public static String credColor(Connection c, String idcliente) throws SQLException {
        return first(c, "SELECT P.Color FROM Cbtes_Items I JOIN Cbtes C ON C.Id_Trans = I.Id_Trans"
            + " JOIN Productos P ON P.Id_Producto = I.Id_Producto WHERE ISNULL(I.Id_Cliente, C.Id_Cliente) = ?"
            + " AND P.Color IS NOT NULL ORDER BY I.Id_Trans", Integer.parseInt(idcliente.trim()));
    }

    /** The controller with that serial number, or 0. */
    public static int idControlador(Connection c, String nroSerie, String ipServidor) throws SQLException {
        String id = first(c, "SELECT Id_Controlador FROM CD_Controladores WHERE Nro_Serie = ?", nroSerie);
        return id == null ? 0 : Integer.parseInt(id);
    }
}

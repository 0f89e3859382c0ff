package com.caltetra.accesos;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Instant accreditation: a tag read finds the client as on the location screen and records the
 * entry at once, on the same row that ClienteIngreso stamps.
 */
public class Instantanea extends UbicacionActivity {

    @Override
    protected String onCliente(Connection con, ResultSet cliente) throws Exception {
        PreparedStatement stmt = con.prepareStatement("UPDATE Cbtes_Items SET Fecha_Proceso = GETDATE() " +
                " FROM CBTES_ITEMS I, PRODUCTOS P " +
                " WHERE I.ID_PRODUCTO = P.ID_PRODUCTO AND P.VENDIBLE = 1 AND P.TIPO <> 'L' " +
                " AND P.ID_FAMILIA NOT IN (dbo.CF_xParam('Flias_Habitaciones') , dbo.CF_xParam('Flias_Mesas')) " +
                " AND I.ID_TRANS = ? AND I.Item = ? ");
        stmt.setInt(1, cliente.getInt("Id_Trans"));
        stmt.setInt(2, cliente.getInt("Item"));
        stmt.executeUpdate();
        return "Ingreso exitoso";
    }
}

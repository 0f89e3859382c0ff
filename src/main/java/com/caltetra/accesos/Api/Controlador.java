/*
 * Holds a controller's serial number and the numeric id the server assigns it;
 * ObtenerNroControladorPOST builds one from the serial and fills the id from the response.
 */
package com.caltetra.accesos.Api;

public class Controlador {

    /**
     * Stays 0 until the server's id is set.
     */
    private Integer id_Controlador = 0; // Id_Controlador
    private String  nro_Serie;          // Nro_Serie

    public Controlador(String pNro_Serie)
    {
        nro_Serie               = pNro_Serie;
    }

    public Integer getId_Controlador() {
        return id_Controlador;
    }

    public void setId_Controlador(Integer id_Controlador) {
        this.id_Controlador = id_Controlador;
    }

    public String getNro_Serie() {
        return nro_Serie;
    }

    public void setNro_Serie(String nro_Serie) {
        this.nro_Serie = nro_Serie;
    }
}

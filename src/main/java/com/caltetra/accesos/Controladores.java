/*
 * Holds one controller record with a getter and setter per field: its access and controller ids,
 * serial number, description, last IP, port and status. The constructor trims the four strings, so
 * a null in any of them throws NullPointerException. Integer values, including null, are stored as
 * passed. The setters store values without trimming, so only constructor input is trimmed.
 */
package com.caltetra.accesos;

public class Controladores {
    private Integer Id_Acceso;
    private Integer Id_Controlador;
    private String Nro_Serie;
    private String Descripcion;
    private String Ult_IP;
    private Integer Puerto;
    private String Estado;

    public Controladores(Integer Id_Acceso, Integer Id_Controlador,
                         String Nro_Serie, String Descripcion,
                         String Ult_IP, Integer Puerto,
                         String Estado) {

        this.Id_Acceso = Id_Acceso;
        this.Id_Controlador = Id_Controlador;
        this.Nro_Serie = Nro_Serie.trim();
        this.Descripcion = Descripcion.trim();
        this.Ult_IP = Ult_IP.trim();
        this.Puerto = Puerto;
        // Example: Descripcion " Puerta 1 " becomes "Puerta 1"; a later setDescripcion(" Puerta 1
        // ") would keep the spaces.
        this.Estado = Estado.trim();
    }

    public void setId_Acceso(Integer Id_Acceso) {
        this.Id_Acceso = Id_Acceso;
    }

    public Integer getId_Acceso() {
        return Id_Acceso;
    }

    public void setId_Controlador(Integer Id_Controlador) {
        this.Id_Controlador = Id_Controlador;
    }

    public Integer getId_Controlador() {
        return Id_Controlador;
    }

    public void setNro_Serie(String Nro_Serie) {
        this.Nro_Serie = Nro_Serie;
    }

    public String getNro_Serie() {
        return Nro_Serie;
    }

    public void setDescripcion(String Descripcion) {
        this.Descripcion = Descripcion;
    }

    public String getDescripcion() {
        return Descripcion;
    }

    public void setUlt_IP(String Ult_IP) {
        this.Ult_IP = Ult_IP;
    }

    public String getUlt_IP() {
        return Ult_IP;
    }

    public void setPuerto(Integer Puerto) {
        this.Puerto = Puerto;
    }

    public Integer getPuerto() {
        return Puerto;
    }

    public void setEstado(String Estado) {
        this.Estado = Estado;
    }

    public String getEstado() {
        return Estado;
    }
}

/*
 * Carries the server's verdict on an access attempt: whether it is enabled, the message and extra
 * info to show, a photo, client ids and a message duration. RegistrarAccesoPOST fills it from the
 * first row of the response, or sets only the flag and texts when the response cannot be parsed or
 * the request fails.
 */
package com.caltetra.accesos.Api;

public class RespuestaCleverSCA {

    private Integer flag_Habilitado;
    private String  mensaje;
    private String  info;
    private String  foto;
    private Integer id_Cliente;
    private Integer id_Cliente_Ref;
    private Integer tiempo_Mensaje;

    /**
     * Starts every field at 0 or an empty string, so a response that is never filled from the
     * server reads as not enabled with empty texts, and getters never return null unless a setter
     * stores one.
     */
    public RespuestaCleverSCA()
    {
        flag_Habilitado     = 0;
        mensaje             = "";
        info                = "";
        foto                = "";
        id_Cliente          = 0;
        id_Cliente_Ref      = 0;
        tiempo_Mensaje      = 0;
    }

    public Integer getFlag_Habilitado() {
        return flag_Habilitado;
    }

    public void setFlag_Habilitado(Integer flag_Habilitado) {
        this.flag_Habilitado = flag_Habilitado;
    }

    public String getMensaje() {
        return mensaje;
    }

    public void setMensaje(String mensaje) {
        this.mensaje = mensaje;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String mensaje) {
        this.info = mensaje;
    }

    public String getFoto() {
        return foto;
    }

    public void setFoto(String foto) {
        this.foto = foto;
    }

    public Integer getId_Cliente() {
        return id_Cliente;
    }

    public void setId_Cliente(Integer id_Cliente) {
        this.id_Cliente = id_Cliente;
    }

    public Integer getId_Cliente_Ref() {
        return id_Cliente_Ref;
    }

    public void setId_Cliente_Ref(Integer id_Cliente_Ref) {
        this.id_Cliente_Ref = id_Cliente_Ref;
    }

    public Integer getTiempo_Mensaje() {
        return tiempo_Mensaje;
    }

    public void setTiempo_Mensaje(Integer tiempo_Mensaje) {
        this.tiempo_Mensaje = tiempo_Mensaje;
    }
}

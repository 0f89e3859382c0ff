/*
 * Holds one customer record built from a search result, with a getter and setter per field. The
 * constructor trims nombre, apellido, empresa and Id_Producto, so each of those must be non-null
 * or a NullPointerException is thrown. documento, credencial, evento, sexo and fecha_nac are
 * stored as given. The setters never trim, so a value set later keeps any surrounding spaces.
 */
package com.caltetra.accesos;

public class Clientes {
    private String nombre;
    private String apellido;
    private String documento;
    private String empresa;
    private Integer idcliente;
    private Integer idtrans;
    private Integer item;
    private String credencial;
    private String evento;
    private String Id_Producto;
    private String sexo;
    private String fecha_nac;

    /**
     * Example: nombre "  Ana " is stored as "Ana", while documento " 123" keeps its leading space;
     * the Integer arguments may be null because they are stored without unboxing.
     */
    public Clientes(Integer idcliente, String nombre, String apellido, String documento,
                    String empresa, Integer idtrans, Integer item, String credencial,
                    String evento, String Id_Producto, String sexo, String fecha_nac) {
        this.idcliente = idcliente;
        this.nombre = nombre.trim();
        this.apellido = apellido.trim();
        this.documento = documento;
        this.empresa = empresa.trim();
        this.idtrans = idtrans;
        this.item = item;
        this.credencial = credencial;
        this.evento = evento;
        this.Id_Producto = Id_Producto.trim();
        this.sexo = sexo;
        this.fecha_nac = fecha_nac;
    }


    public void setIdcliente(Integer idcliente) {
        this.idcliente = idcliente;
    }

    public Integer getIdcliente() {
        return idcliente;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getNombre() {
        return nombre;
    }

    public void setApellido(String apellido) {
        this.apellido = apellido;
    }

    public String getApellido() {
        return apellido;
    }

    public void setDocumento(String documento){
        this.documento = documento;
    }

    public String getDocumento() { return documento; }

    public void setEmpresa(String empresa){ this.empresa = empresa; }

    public String getEmpresa() { return empresa; }

    public void setIdtrans(Integer idtrans) {
        this.idtrans = idtrans;
    }

    public Integer getIdtrans() {
        return idtrans;
    }

    public void setItem(Integer item) {
        this.item = item;
    }

    public Integer getItem() {
        return item;
    }

    public void setCredencial(String credencial) {
        this.credencial = credencial;
    }

    public String getCredencial() {
        return credencial;
    }

    public void setEvento(String evento) {
        this.evento = evento;
    }

    public String getEvento() {
        return evento;
    }

    public void setIdProducto(String Id_Producto) {
        this.Id_Producto = Id_Producto;
    }

    public String getIdProducto() { return Id_Producto; }

    public void setSexo(String sexo) {
        this.sexo = sexo;
    }

    public String getSexo() {
        return sexo;
    }

    public void setFecha_nac(String fecha_nac) {
        this.fecha_nac = fecha_nac;
    }

    /**
     * Returns whatever text was stored; BuscarActivity supplies it already reformatted as
     * dd/MM/yyyy when date parsing succeeded.
     */
    public String getFecha_nac() {
        return fecha_nac;
    }

}

/*
 * Mutable data holder for one access record: controller id, access type, two dates, tag, document
 * number, three short strings and a pass-permitted flag, each with a plain getter and setter.
 * Every field starts with a non-null default, so a freshly built instance can be read without null
 * checks until a setter stores null.
 */
package com.caltetra.accesos.Api;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AccesoCleverSCA {
    private Integer id_Controlador = 0;
    /**
     * Access type is 'E' until setTipoAcceso replaces it.
     */
    private Character tipoAcceso= 'E';
    /**
     * Captures the moment each instance is constructed, so each object carries its own creation
     * time by default.
     */
    private Date fecha= new Date(System.currentTimeMillis());
    private Date fechaEvento;
    private String tag= "";
    private Integer doc=0;
    private String hue="";
    private String cba="";
    private String dma="";
    /**
     * Passage is not permitted unless a caller sets this to true.
     */
    private Boolean flag_permite_paso= false;

      {
        try {
            // Parses a fixed literal with a matching pattern, giving midnight of 1 Jan 1900 in the
            // default time zone. ParseException is not expected here; if it were thrown,
            // fechaEvento would stay null.
            this.fechaEvento = new SimpleDateFormat("dd/MM/yyyy").parse("01/01/1900");
        } catch (ParseException e) {
        }
    }

    public AccesoCleverSCA() {
    }

    public Integer getId_Controlador() {
        return id_Controlador;
    }

    public void setId_Controlador(Integer id_Controlador) {
        this.id_Controlador = id_Controlador;
    }

    public Character getTipoAcceso() {
        return tipoAcceso;
    }

    public void setTipoAcceso(Character tipoAcceso) {
        this.tipoAcceso = tipoAcceso;
    }

    public Date getFecha() {
        return fecha;
    }

    public void setFecha(Date fecha) {
        this.fecha = fecha;
    }

    public Date getFechaEvento() {
        return fechaEvento;
    }

    public void setFechaEvento(Date fechaEvento) {
        this.fechaEvento = fechaEvento;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public Integer getDoc() {
        return doc;
    }

    public void setDoc(Integer doc) {
        this.doc = doc;
    }

    public String getHue() {
        return hue;
    }

    public void setHue(String hue) {
        this.hue = hue;
    }

    public String getCba() {
        return cba;
    }

    public void setCba(String cba) {
        this.cba = cba;
    }

    public String getDma() {
        return dma;
    }

    public void setDma(String dma) {
        this.dma = dma;
    }

    public Boolean getFlag_permite_paso() {
        return flag_permite_paso;
    }

    public void setFlag_permite_paso(Boolean flag_permite_paso) {
        this.flag_permite_paso = flag_permite_paso;
    }

}

/*
 * Holds a name, a value and a URL string, all set only by the constructor and read through
 * getters; there are no setters.
 */
package com.caltetra.accesos;

public class Stats {
    private String nombre;
    private String valor;
    private String url;

    public Stats(String nombre, String valor,String url) {
        this.nombre = nombre;
        this.valor = valor;
        this.url = url;
    }

    public String getNombre() {
        return nombre;
    }

    public String getValor() {
        return valor;
    }

    public String getUrl() {
        return url;
    }


}

package com.caltetra.accesos;

/** A message from the door-access server, posted on the EventBus by AccesoServicio. */
public class AccesoEvent {
    private String mensaje;

    public String getMensaje() {
        return mensaje;
    }

    public void setMensaje(String mensaje) {
        this.mensaje = mensaje;
    }
}

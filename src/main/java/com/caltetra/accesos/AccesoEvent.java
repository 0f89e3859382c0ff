package com.caltetra.accesos;

/** A message from the door-access server, posted on the EventBus by AccesoServicio. */
public class AccesoEvent {
    private String mm;

    public String getMm() {
        return mm;
    }

    public void setMm(String mm) {
        this.mm = mm;
    }
}

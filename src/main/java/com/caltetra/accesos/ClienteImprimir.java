package com.caltetra.accesos;

/** The client menu's print item: the same print as IMPRIMIR. */
public class ClienteImprimir extends Impresion {
}

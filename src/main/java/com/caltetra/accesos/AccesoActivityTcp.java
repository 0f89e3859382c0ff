package com.caltetra.accesos;

public class AccesoActivityTcp extends AccesoActivity {
}

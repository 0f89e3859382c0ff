package com.caltetra.accesos;

import android.support.v7.app.AppCompatActivity;

public class ClienteImprimir extends AppCompatActivity {
}

/*
 * Builds rows the same way as ClientesAdapter, but fills the layout's empresa and evento slots
 * with the document number and birth date. Each call inflates a fresh activity_listview row and
 * does not reuse convertView. Rows are read by position from the list passed to the constructor,
 * which BuscarActivity clears and refills on each search.
 */
package com.caltetra.accesos;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ClientesAdapterSCA extends ArrayAdapter<Clientes>{
    private Context context;
    private List<Clientes> clientesList;

    public ClientesAdapterSCA(Context context, int resource, ArrayList<Clientes> objects) {
        super(context, resource, objects);

        this.context = context;
        this.clientesList = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Clientes item = clientesList.get(position);


        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.activity_listview, null);

        TextView nombre = (TextView) view.findViewById(R.id.list_nombre);
        TextView empresa = (TextView) view.findViewById(R.id.list_empresa);
        TextView evento = (TextView) view.findViewById(R.id.list_evento);

        nombre.setText(item.getApellido() + " " + item.getNombre());
        // The view ids keep their company and event names, but here they show documento and
        // fecha_nac.
        empresa.setText(item.getDocumento());
        evento.setText(item.getFecha_nac());

        return view;
    }

    protected static class ViewHolder {
        protected TextView nombre;
        protected TextView empresa;
        protected TextView evento;
    }
}

/*
 * ArrayAdapter that shows each Stats as a row inflated from activity_liststats, displaying its
 * name and value but not its url. Rows are recycled through a ViewHolder kept in the view's tag,
 * so each inflated row looks up its two TextViews only once.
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

public class StatsAdapter extends ArrayAdapter<Stats> {

    private List<Stats> statsList;
    private Context context;

    public StatsAdapter(Context context, int resource, ArrayList<Stats> objects) {
        super(context, resource, objects);
        this.context = context;
        this.statsList = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Stats item = this.statsList.get(position);
        ViewHolder viewHolder;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A null convertView means no row is available for reuse, so one is inflated and its
        // lookups are cached. Otherwise the cached holder is taken from the recycled row.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.activity_liststats, null);
            viewHolder = new ViewHolder();
            viewHolder.nombre = (TextView) convertView
                    .findViewById(R.id.list_nombre);
            viewHolder.valor = (TextView) convertView
                    .findViewById(R.id.list_valor);
            convertView.setTag(viewHolder);
        } else {
            // This cast holds only because every row this adapter inflates has a ViewHolder set as
            // its tag just above.
            viewHolder = (ViewHolder) convertView.getTag();
        }
        TextView textNombre = viewHolder.nombre;
        TextView textValor = viewHolder.valor;
        textNombre.setText(item.getNombre());
        textValor.setText(item.getValor());

        return convertView;
    }

    protected static class ViewHolder {
        public TextView valor;
        public TextView nombre;
    }
}

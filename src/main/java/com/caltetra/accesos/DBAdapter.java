/*
 * Keeps a local SQLite copy of a client whitelist and answers lookups against it. A nested helper
 * creates the lista_blanca table with indexes on credential and document number, and rebuilds it
 * empty whenever the schema version changes. Callers construct the adapter, call open before
 * anything else, and close it when done, since every method shares the writable handle that open
 * stores. importData replaces the whole table from a JSON payload in one transaction, and the
 * lookups return fixed-length string arrays instead of throwing when nothing matches.
 */
package com.caltetra.accesos;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class DBAdapter {

    private static final String TAG = "DBAdapter";
    private static final String DATABASE_NAME = "clever_accesos";
    private static final int DATABASE_VERSION = 3;

    /**
     * Id_Cliente is the primary key, so an import with two entries sharing an id fails on the
     * second insert.
     */
    private static final String DB_LISTA_BLANCA = "CREATE TABLE IF NOT EXISTS lista_blanca ( " +
            "Id_Cliente bigint primary key, " +
            "Razon_Social char(200), " +
            "Credencial_Nro char(20), " +
            "Doc_Nro char(30), " +
            "Mensaje char(400) " +
            ");";

    /**
     * These indexes serve the equality lookups in getClienteByCredencial and getClienteByDocNro.
     */
    private static final String DB_LISTA_BLANCA_INDEX_1 = "CREATE INDEX Credencial_Nro_index on lista_blanca(Credencial_Nro);";
    private static final String DB_LISTA_BLANCA_INDEX_2 = "CREATE INDEX Doc_Nro_index on lista_blanca(Doc_Nro);";

    private final Context mCtx;

    private SQLiteDatabase mDb;
    private DatabaseHelper mDbHelper;

    /**
     * SQLiteOpenHelper calls onCreate on the first open of a new database and onUpgrade when the
     * stored version is older than DATABASE_VERSION.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            db.execSQL(DB_LISTA_BLANCA);
            db.execSQL(DB_LISTA_BLANCA_INDEX_1);
            db.execSQL(DB_LISTA_BLANCA_INDEX_2);
            Log.v("controlG","Bases Creadas");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion);

            // Dropping the table also drops its two indexes, so onCreate can recreate them under
            // the same names.
            db.execSQL("DROP TABLE IF EXISTS " + "lista_blanca");

            onCreate(db);
        }
    }

    public DBAdapter(Context ctx) {
        this.mCtx = ctx;
    }

    /**
     * Must run before execSql, importData or any query, because those use mDb, which stays null
     * until this assigns it; returning this lets construction and opening be chained.
     */
    public DBAdapter open() throws SQLException {
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        // Valid only after open, since mDbHelper is assigned there; closing the helper closes the
        // handle it returned.
        mDbHelper.close();
    }

    /**
     * A failure is logged with the statement and not rethrown, so the caller gets no signal that
     * it failed.
     */
    public void execSql(String sql){
        try {
            mDb.execSQL(sql);
        }catch(Exception e){
            e.printStackTrace();
            Log.e("DATABASE ERROR", sql);
        }
    }

    /**
     * Replaces the table with the entries of the JSON object's data array and returns {"1","ok"}
     * or {"0", message}. The delete and all inserts share one transaction that is marked
     * successful only at the end, so any failure rolls back and the previous rows stay.
     */
    public String[] importData(String jsonlistablanca) {

        String[] resultado;
        try{
            mDb.beginTransaction();

            mDb.execSQL("delete from lista_blanca");

            JSONObject jObj = new JSONObject(jsonlistablanca);
            JSONArray jlistablanca = jObj.getJSONArray("data");

            // An empty data array still commits the delete, leaving the table empty.
            if (jlistablanca.length() > 0) {
                for (int i = 0; i < jlistablanca.length(); i++) {
                    JSONObject jsonObject = jlistablanca.getJSONObject(i);

                    // Text fields go through sqlEscapeString, which quotes them and doubles
                    // embedded single quotes; Id_Cliente is read with getInt, so a missing or
                    // non-numeric id throws into the outer catch. Example: two entries with
                    // Id_Cliente 7 make the second insert break the primary key, and the inner
                    // catch rolls back and returns {"0", the SQLite message}.
                    String lista_blanca_data = "insert into lista_blanca (Id_Cliente, Razon_Social, Credencial_Nro, Doc_Nro, Mensaje ) " +
                            "VALUES ('" +
                            jsonObject.getInt("Id_Cliente") + "', " +
                            DatabaseUtils.sqlEscapeString(jsonObject.getString("Razon_Social")) + ", " +
                            DatabaseUtils.sqlEscapeString(jsonObject.getString("Credencial_Nro")) + ", " +
                            DatabaseUtils.sqlEscapeString(jsonObject.getString("Doc_Nro")) + ", " +
                            DatabaseUtils.sqlEscapeString(jsonObject.getString("Mensaje")) + ")";
                    try{
                        mDb.execSQL(lista_blanca_data);
                    }catch (Exception e){
                        // Ending without setTransactionSuccessful rolls back; returning here keeps
                        // the outer catch from ending the transaction a second time.
                        mDb.endTransaction();
                        e.printStackTrace();
                        resultado = new String[]{"0", e.getMessage()};
                        return resultado;

                    }

                }
            }

            mDb.setTransactionSuccessful();
            mDb.endTransaction();

            resultado = new String[]{"1", "ok"};

        }catch (Exception e){
            // Reached for malformed JSON or a missing key, and also rolls back the delete.
            mDb.endTransaction();
            e.printStackTrace();
            Log.v("controlG","Error importData");
            resultado = new String[]{"0", e.getMessage()};
            return resultado;
        }

        return resultado;
    }

    /**
     * Returns Id_Cliente, Razon_Social, Credencial_Nro, Doc_Nro and Mensaje of the first row with
     * this credential, in that order. No match or any exception yields five empty strings, and a
     * NULL column comes back as null in its slot.
     */
    public String[] getClienteByCredencial(String pCredencial_Nro){

        String[] resultado = new String[]{"", "", "", "", ""};
        String sql = "select * from lista_blanca where Credencial_Nro=?";
        Cursor c = mDb.rawQuery(sql, new String[]{String.valueOf(pCredencial_Nro)});
        try{
            if(c.getCount() > 0){
                if (c.moveToFirst()) {
                    resultado[0] = c.getString(c.getColumnIndex("Id_Cliente"));
                    resultado[1] = c.getString(c.getColumnIndex("Razon_Social"));
                    resultado[2] = c.getString(c.getColumnIndex("Credencial_Nro"));
                    resultado[3] = c.getString(c.getColumnIndex("Doc_Nro"));
                    resultado[4] = c.getString(c.getColumnIndex("Mensaje"));
                }
                return resultado;
            }
        }catch(Exception e){

        }finally{
            // Runs on every path, including the early return inside the try.
            c.close();
        }

        return new String[]{"", "", "", "", ""};
    }

    /**
     * Same lookup keyed by document number, but the not-found result starts with "0" instead of an
     * empty string.
     */
    public String[] getClienteByDocNro(String pDoc_Nro){

        Log.d("controlG","getClienteByDocNro.. " + pDoc_Nro);

        String[] resultado = new String[]{"0", "", "", "", ""};
        String sql = "select * from lista_blanca where Doc_Nro=?";

        Cursor c = mDb.rawQuery(sql, new String[]{String.valueOf(pDoc_Nro)});
        if (c != null) {
        try{
            if(c.getCount() > 0){
                if (c.moveToFirst()) {
                    resultado[0] = c.getString(c.getColumnIndex("Id_Cliente"));
                    resultado[1] = c.getString(c.getColumnIndex("Razon_Social"));
                    resultado[2] = c.getString(c.getColumnIndex("Credencial_Nro"));
                    resultado[3] = c.getString(c.getColumnIndex("Doc_Nro"));
                    resultado[4] = c.getString(c.getColumnIndex("Mensaje"));
                }
                return resultado;
            }
        }catch(Exception e){
            e.printStackTrace();
            Log.v("controlG",e.getMessage());
        }finally{
            c.close();
        }
        }

        return new String[]{"0", "", "", "", ""};
    }

    /**
     * Matches the id against either id_persona or id_titular. When rows exist the open cursor is
     * returned and the caller must close it; otherwise this closes the empty cursor and returns
     * null.
     */
    public Cursor getDatos (long id){

        String sql = "select *  from personas where id_persona='"+ id +"' or id_titular='"+ id +"'";

        Cursor cursor = mDb.rawQuery(sql, null);

        if(cursor.getCount()>0) {
            return cursor;
        }else {
            cursor.close();
            return null;
        }
    }

    /**
     * COUNT always yields exactly one row, so the result is that count as text, for example {"0"}
     * for an empty table; the fallback return is reached only when reading the cursor throws.
     */
    public String[] getTotalListaBlanca(){

        String[] resultado = new String[]{"0"};
        String sql = "select count(Id_Cliente) as total from lista_blanca";
        Cursor c = mDb.rawQuery(sql, null);
        try{
            if(c.getCount() > 0){
                if (c.moveToFirst()) {
                    resultado[0] = c.getString(c.getColumnIndex("total"));
                }
                return resultado;
            }
        }catch(Exception e){

        }finally{
            c.close();
        }

        return new String[]{"0"};
    }
}

/*
 * Sends form-encoded POST requests to one server address and hands each parsed result to a
 * caller-supplied callback interface. Every request carries the stored token, the database name,
 * one operation key set to "1", and a "data" field holding a JSON text. Each method takes the
 * shared request queue, builds a StringRequest whose getParams assembles those fields, and
 * enqueues it, so it returns before any answer arrives. The token field is read inside getParams,
 * when Volley builds the request body, so setToken must run before that point. Controlador and
 * RespuestaCleverSCA carry the parsed results back to callers.
 */
package com.caltetra.accesos.Api;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CleverSCA {

    /**
     * Sent as the "token" parameter of every request; because getParams reads it at send time, the
     * value in place when Volley builds the body is the one sent, not the value at the moment a
     * method was called.
     */
    private String token;

    /** One request queue for the whole app, so that its dispatcher threads are started once. */
    private static RequestQueue colaPeticiones;

    /**
     * Creates the queue on first use and reuses it afterwards; synchronized so that two first
     * calls on different threads cannot each build a queue, and given the application context so
     * the static queue does not keep an Activity alive.
     */
    private static synchronized RequestQueue colaPeticiones(Context pContexto) {
        if (colaPeticiones == null)
            colaPeticiones = Volley.newRequestQueue(pContexto.getApplicationContext());
        return colaPeticiones;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    //region CallbackRtaObtenerNroControladorPOST
    public interface CallbackRtaObtenerNroControladorPOST
    {
        /**
         * Receives the controller with its server id filled in; it is reached only after the
         * response parses fully.
         */
        void rtaObtenerNroControladorPOST(Controlador pEntidadControlador);
    }
    //endregion
    public void ObtenerNroControladorPOST(Context pContexto, String pNroSerie, String pIPServidor, String pUrlServidor, String pBaseDatos, CallbackRtaObtenerNroControladorPOST pCallback)
    {
        // Declared final so the listener can fill it later; it starts with id 0 and the serial
        // number given.
        final Controlador objEntidadControlador = new Controlador(pNroSerie);
        RequestQueue objColaPeticiones = colaPeticiones(pContexto);

        StringRequest peticionJSON = new StringRequest(Request.Method.POST, pUrlServidor,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String objRespuestaJSON)
                {
                    try
                    {
                        Log.d("controlG", objRespuestaJSON);
                        JSONObject objJSONObjetoRta = new JSONObject(objRespuestaJSON);
                        // The "data" field is read as a string and parsed a second time, so the
                        // payload can arrive as JSON text embedded inside the outer object.
                        JSONObject objJSONObjetoData = new JSONObject(objJSONObjetoRta.getString("data"));

                        // getInt throws JSONException when Id_Controlador is missing or not
                        // numeric, which skips the callback and goes to the catch below.
                        objEntidadControlador.setId_Controlador(objJSONObjetoData.getInt("Id_Controlador"));

                        pCallback.rtaObtenerNroControladorPOST(objEntidadControlador);
                    }
                    catch (JSONException e)
                    {
                        // On a parse failure the stack trace is printed and the callback is not
                        // invoked.
                        e.printStackTrace();
                    }
                }
            },
            new Response.ErrorListener() {
                    // A VolleyError, such as a timeout or an HTTP error status, produces no
                    // callback for this request.
                    @Override
                    public void onErrorResponse(VolleyError pError) {
                }
            }
        )
        {
            @Override
            protected Map<String,String> getParams(){
                Map<String, String> parametros = new HashMap<String, String>();

                parametros.put("token", token);
                parametros.put("db", pBaseDatos);
                // The key names the server-side operation; its value is always "1", and the
                // arguments travel in "data".
                parametros.put("CF_SCA_IdControlador", "1");
                // Values are joined into the JSON text by hand and sent as strings; a serial
                // number S1 gives {"pNroSerie":"S1","pIPServidor":...} with the server value in
                // the same quoted form.
                parametros.put("data", "{\"pNroSerie\":\"" + pNroSerie + "\",\"pIPServidor\":\"" + pIPServidor + "\"}");
                Log.d("controlG", "CF_SCA_IdControlador data: {\"pNroSerie\":\"" + pNroSerie + "\",\"pIPServidor\":\"" + pIPServidor + "\"}");

                return parametros;
            }
        };

        // Enqueuing returns at once; the listeners run later, when Volley delivers the response.
        objColaPeticiones.add(peticionJSON);
    }

    //region CallbackRtaObtenerApeNomClientePOST
    public interface CallbackRtaObtenerApeNomClientePOST
    {
        /**
         * Receives the "ApeNom" text from the response's data object.
         */
        void rtaObtenerApeNomClientePOST(String pApeNom);
    }
    //endregion
    public void ObtenerApeNomClientePOST(Context pContexto, final Integer pId_cliente, String pUrlServidor, String pBaseDatos, CallbackRtaObtenerApeNomClientePOST pCallback)
    {
        RequestQueue objColaPeticiones = colaPeticiones(pContexto);

        StringRequest peticionJSON = new StringRequest(Request.Method.POST, pUrlServidor,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String objRespuestaJSON)
                    {
                        try
                        {
                            JSONObject objJSONObjetoRta = new JSONObject(objRespuestaJSON);
                            JSONObject objJSONObjetoData = new JSONObject(objJSONObjetoRta.getString("data"));

                            pCallback.rtaObtenerApeNomClientePOST(objJSONObjetoData.getString("ApeNom"));
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError pError) {
                    }
                }
        )
        {
            @Override
            protected Map<String,String> getParams(){
                Map<String, String> parametros = new HashMap<String, String>();

                parametros.put("token", token);
                parametros.put("db", pBaseDatos);
                parametros.put("CF_SCA_Cliente_ApeNom", "1");
                // The Integer id is concatenated into quotes, so 42 is sent as
                // {"pId_cliente":"42"}, and a null id becomes the text null.
                parametros.put("data", "{\"pId_cliente\":\"" + pId_cliente + "\"}");
                Log.d("controlG", "CF_SCA_Cliente_ApeNom data: {\"pId_cliente\":\"" + pId_cliente + "\"}");

                return parametros;
            }
        };

        objColaPeticiones.add(peticionJSON);
    }

    //region CallbackRtaObtenerDatosAdicionalesPOST
    public interface CallbackRtaObtenerDatosAdicionalesPOST
    {
        void rtaObtenerDatosAdicionalesPOST(String pDatosAdicionales);
    }
    //endregion
    public void ObtenerDatosAdicionalesPOST(Context pContexto, final Integer pId_cliente, String pUrlServidor, String pBaseDatos, CallbackRtaObtenerDatosAdicionalesPOST pCallback)
    {
        RequestQueue objColaPeticiones = colaPeticiones(pContexto);

        StringRequest peticionJSON = new StringRequest(Request.Method.POST, pUrlServidor,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String objRespuestaJSON)
                    {
                        Log.d("controlG","objRespuestaJSON:"+objRespuestaJSON);
                        try
                        {
                            JSONObject objJSONObjetoRta = new JSONObject(objRespuestaJSON);
                            JSONObject objJSONObjetoData = new JSONObject(objJSONObjetoRta.getString("data"));

                            // Every '$' in the returned text becomes a line break, so "A$B"
                            // reaches the callback as two lines, A and B.
                            String datosAdicionales = objJSONObjetoData.getString("datosAdicionales").replace("$", "\n");

                            pCallback.rtaObtenerDatosAdicionalesPOST(datosAdicionales);
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError pError) {
                    }
                }
        )
        {
            @Override
            protected Map<String,String> getParams(){
                Map<String, String> parametros = new HashMap<String, String>();

                parametros.put("token", token);
                parametros.put("db", pBaseDatos);
                parametros.put("CFUJ_SCA_DatosAdicionales", "1");

                // The event id is always sent as "0" by this method.
                int     id_Evento   = 0;

                // A new formatter is built on each call because SimpleDateFormat is not
                // thread-safe and getParams runs on a Volley worker thread; it formats device
                // local time with no zone and no milliseconds.
                SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                String fecha = formato.format(new Date());

                parametros.put("data", "{\"pId_cliente\":\"" + pId_cliente + "\",\"pId_Evento\":\"" + id_Evento + "\",\"pFecha\":\"" + fecha + "\"}");
                Log.d("controlG", "CFUJ_SCA_DatosAdicionales data: {\"pId_cliente\":\"" + pId_cliente + "\",\"pId_Evento\":\"" + id_Evento + "\",\"pFecha\":\"" + fecha + "\"}");

                return parametros;
            }
        };

        objColaPeticiones.add(peticionJSON);
    }

    //region CallbackRtaObtenerFotoClientePOST
    public interface CallbackRtaObtenerFotoClientePOST
    {
        void rtaObtenerFotoClientePOST(String pFotoClienteST);
    }
    //endregion
    public void ObtenerFotoClientePOST(Context pContexto, final Integer pId_cliente, String pUrlServidor, String pBaseDatos, CallbackRtaObtenerFotoClientePOST pCallback)
    {
        RequestQueue objColaPeticiones = colaPeticiones(pContexto);
        Log.d("controlG", "CleverSCA ObtenerFotoClientePOST..");

        StringRequest peticionJSON = new StringRequest(Request.Method.POST, pUrlServidor,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String objRespuestaJSON)
                {
                    try
                    {
                        JSONObject objJSONObjetoRta = new JSONObject(objRespuestaJSON);

                        // The status comes from the JSON body, not from the HTTP status; any value
                        // other than 200 ends the handler without a callback, and a missing status
                        // throws into the catch.
                        Integer status = objJSONObjetoRta.getInt("status");

                        if (status == 200)
                        {
                            JSONObject objJSONObjetoData = new JSONObject(objJSONObjetoRta.getString("data"));

                            // strip the data URL prefix, keeping only the Base64 payload
                            String fotoBase64 = objJSONObjetoData.getString("foto");
                            // Index 1 is the text after the first comma, so
                            // "data:image/jpeg;base64,QUJD" yields "QUJD".
                            fotoBase64 = fotoBase64.split(",")[1];

                            pCallback.rtaObtenerFotoClientePOST(fotoBase64);
                        }

                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError pError) {
                }
            }
        )
        {
            @Override
            protected Map<String,String> getParams(){
                Map<String, String> parametros = new HashMap<String, String>();

                parametros.put("token", token);
                parametros.put("db", pBaseDatos);
                // This operation key, and the "id_cliente" name inside data, differ in style from
                // the other requests; the server expects them exactly as written.
                parametros.put("client_photo", "1");
                parametros.put("data", "{\"id_cliente\":\"" + pId_cliente + "\"}");
                Log.d("controlG", "client_photo data: {\"id_cliente\":\"" + pId_cliente + "\"}");

                return parametros;
            }
        };

        objColaPeticiones.add(peticionJSON);
    }

    /**
     * Unlike most callbacks here, this one is reached on success, on a response that fails to
     * parse, and on a Volley error, each time with a RespuestaCleverSCA.
     */
    public interface CallbackRtaRegistrarAccesoPOST
    {
        void rtaRegistrarAccesoPOST(RespuestaCleverSCA pEntidadRespuesta);
    }

    public void RegistrarAccesoPOST(final Context pContexto, final AccesoCleverSCA pEntidadAccesoClever, String pUrlServidor, String pBaseDatos, CallbackRtaRegistrarAccesoPOST pCallback)
    {
        // One response object serves all three outcomes; its constructor defaults leave
        // Flag_Habilitado at 0 and the texts empty unless a path sets them.
        final RespuestaCleverSCA objEntidadRespuestaCleverSCA = new RespuestaCleverSCA();
        RequestQueue objColaPeticiones = colaPeticiones(pContexto);

        StringRequest peticionJSON = new StringRequest(Request.Method.POST, pUrlServidor,
            new Response.Listener<String>() {

                @Override
                public void onResponse(String objRespuestaJSON)
                {
                    try
                    {
                        Log.d("controlG", "RegistrarAccesoPOST onResponse");
                        Log.d("controlG", objRespuestaJSON);

                        JSONObject objJSONObjetoRta = new JSONObject(objRespuestaJSON);
                        // Here "data" must be JSON array text and only its first element is used;
                        // an empty array makes getJSONObject(0) throw, which ends in the
                        // "RESPUESTA NO VALIDA" path.
                        JSONObject objJSONObjetoData = new JSONArray(objJSONObjetoRta.getString("data")).getJSONObject(0);

                        // Fields are copied one by one, so a missing later field throws after
                        // earlier ones are set; if "Info" is absent, Flag_Habilitado already holds
                        // the server value until the catch resets it to 0.
                        objEntidadRespuestaCleverSCA.setFlag_Habilitado(objJSONObjetoData.getInt("Flag_Habilitado"));
                        objEntidadRespuestaCleverSCA.setMensaje(objJSONObjetoData.getString("Mensaje"));
                        objEntidadRespuestaCleverSCA.setInfo(objJSONObjetoData.getString("Info"));
                        objEntidadRespuestaCleverSCA.setFoto(objJSONObjetoData.getString("Foto"));
                        objEntidadRespuestaCleverSCA.setId_Cliente(objJSONObjetoData.getInt("Id_Cliente"));
                        objEntidadRespuestaCleverSCA.setId_Cliente_Ref(objJSONObjetoData.getInt("Id_Cliente_Ref"));
                        objEntidadRespuestaCleverSCA.setTiempo_Mensaje(objJSONObjetoData.getInt("Tiempo_Mensaje"));

                        pCallback.rtaRegistrarAccesoPOST(objEntidadRespuestaCleverSCA);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                        // The flag is forced to 0 so the caller reads the access as not enabled,
                        // while Info carries the parser's message for display or logging.
                        objEntidadRespuestaCleverSCA.setFlag_Habilitado(0);
                        objEntidadRespuestaCleverSCA.setMensaje("RESPUESTA NO VALIDA");
                        objEntidadRespuestaCleverSCA.setInfo(e.getMessage());
                        pCallback.rtaRegistrarAccesoPOST(objEntidadRespuestaCleverSCA);
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError pError) {
                    Log.d("controlG", "RegistrarAccesoPOST ERROR");
                    Log.d("controlG", pError.toString());
                    // Every VolleyError reports "SIN CONEXION", including timeouts and HTTP error
                    // statuses; the flag stays at its default 0.
                    objEntidadRespuestaCleverSCA.setMensaje("SIN CONEXION");
                    objEntidadRespuestaCleverSCA.setInfo(pError.toString());
                    pCallback.rtaRegistrarAccesoPOST(objEntidadRespuestaCleverSCA);
                }
            }
        )
        {
            @Override
            protected Map<String,String> getParams(){
                Map<String, String> parametros = new HashMap<String, String>();

                parametros.put("token", token);
                parametros.put("db", pBaseDatos);
                parametros.put("CP_SCA_RegistrarAcceso", "1");

                // Both timestamps use one pattern and the device's local zone, as with the other
                // requests.
                SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                String fecha = formato.format(pEntidadAccesoClever.getFecha());
                String fecha_Evento = formato.format(pEntidadAccesoClever.getFechaEvento());

                // Every value is sent as a quoted string; the boolean pass flag is turned into "1"
                // or "0" first, so true is sent as "1".
                parametros.put("data",
                        "{\"pId_Controlador\":\"" + pEntidadAccesoClever.getId_Controlador() + "\"," +
                        "\"pTipoAcceso\":\""      + pEntidadAccesoClever.getTipoAcceso() + "\"," +
                        "\"pFecha\":\""           + fecha + "\"," +
                        "\"pFechaEvento\":\""     + fecha_Evento + "\"," +
                        "\"pTag\":\""             + pEntidadAccesoClever.getTag() + "\"," +
                        "\"pDoc\":\""             + pEntidadAccesoClever.getDoc().toString() + "\"," +
                        "\"pHue\":\""             + pEntidadAccesoClever.getHue() + "\"," +
                        "\"pCba\":\""             + pEntidadAccesoClever.getCba() + "\"," +
                        "\"pDma\":\""             + pEntidadAccesoClever.getDma() + "\"," +
                        "\"pFlag_Permite_Paso\":\""        + (pEntidadAccesoClever.getFlag_permite_paso() ? 1 : 0) + "\"" +
                        "}"
                );

                // The log repeats the data text built above; a change to one should be made to the
                // other so the log still shows what was sent.
                Log.d("controlG", "CP_SCA_RegistrarAcceso data: " +
                        "{\"pId_Controlador\":\""      + pEntidadAccesoClever.getId_Controlador() + "\"," +
                        "\"pTipoAcceso\":\""           + pEntidadAccesoClever.getTipoAcceso() + "\"," +
                        "\"pFecha\":\""                + fecha + "\"," +
                        "\"pFechaEvento\":\""          + fecha_Evento + "\"," +
                        "\"pTag\":\""                  + pEntidadAccesoClever.getTag() + "\"," +
                        "\"pDoc\":\""                  + pEntidadAccesoClever.getDoc().toString() + "\"," +
                        "\"pHue\":\""                  + pEntidadAccesoClever.getHue() + "\"," +
                        "\"pCba\":\""                  + pEntidadAccesoClever.getCba() + "\"," +
                        "\"pDma\":\""                  + pEntidadAccesoClever.getDma() + "\"," +
                        "\"pFlag_Permite_Paso\":\""    + (pEntidadAccesoClever.getFlag_permite_paso() ? 1 : 0) + "\"" +
                        "}"
                );

                return parametros;
            }
        };

        objColaPeticiones.add(peticionJSON);
    }

    /**
     * Receives the raw response body on success, or text starting with "Volley Error: " on
     * failure, so the caller tells the two apart by that prefix.
     */
    public interface CallbackRtaObtenerListaBlancaPOST
    {
        void rtaObtenerListaBlancaPOST(String pRespuesta);
    }

    public void ObtenerListaBlancaPOST(Context pContexto, final String pNroSerie, final String pIPServidor, String pUrlServidor, String pBaseDatos, CallbackRtaObtenerListaBlancaPOST pCallback)
    {
        RequestQueue objColaPeticiones = colaPeticiones(pContexto);

        StringRequest peticionJSON = new StringRequest(Request.Method.POST, pUrlServidor,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String objRespuestaJSON) {
                    // No parsing happens here; the body is passed as received.
                    pCallback.rtaObtenerListaBlancaPOST(objRespuestaJSON);
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError pError) {
                    Log.d("controlG", "Volley Error: " + pError.getMessage());
                    // getMessage can be null, in which case the callback gets "Volley Error:
                    // null".
                    pCallback.rtaObtenerListaBlancaPOST("Volley Error: " + pError.getMessage());
                }
            }
        )
        {
            @Override
            protected Map<String,String> getParams(){
                // The query selects whitelist rows for the access point of the controller that the
                // server-side function resolves from serial and IP, with ISNULL turning missing
                // texts into '' and a missing Doc_Nro into 0; String.valueOf turns a null serial
                // into the text null, and a serial O'K is embedded as 'O''K'.
                Map<String, String> parametros = new HashMap<String, String>();

                // single quotes are doubled so the values stay inside the SQL string literals
                String query = "SELECT Id_Cliente, ISNULL(Razon_Social, '') AS Razon_Social, ISNULL(Credencial_Nro, '') AS Credencial_Nro, ISNULL(Doc_Nro, 0) AS Doc_Nro, ISNULL(Mensaje, '') AS Mensaje FROM CD_Lista_Blanca CLB, CD_Controladores CC WHERE CLB.Id_Acceso = CC.Id_Acceso AND CC.Id_Controlador = (  SELECT dbo.CF_SCA_IdControlador('" + String.valueOf(pNroSerie).replace("'", "''") + "', '" + String.valueOf(pIPServidor).replace("'", "''") + "') AS Id_Controlador )";

                // The SQL text itself is sent through the generic "sql_query" operation rather
                // than a named procedure key.
                parametros.put("token", token);
                parametros.put("db", pBaseDatos);
                parametros.put("sql_query", "1");
                // JSONObject.quote adds the surrounding quotes and escapes quotes, backslashes and
                // control characters, so the whole SQL text arrives as one JSON string value.
                parametros.put("data", "{\"query\":" + JSONObject.quote(query) + "}");
                Log.d("controlG", "sql_query data: {\"query\":" + JSONObject.quote(query) + "}");

                return parametros;
            }
        };

        objColaPeticiones.add(peticionJSON);
    }


    //region CallbackRtaObtenerDocClientePOST
    public interface CallbackRtaObtenerDocClientePOST
    {
        /**
         * Receives the "data" array exactly as parsed, leaving each row's fields to the caller.
         */
        void rtaObtenerDocClientePOST(JSONArray pData);
    }
    //endregion
    public void ObtenerDocClientePOST(Context pContexto, final String pRazon_Social, String pUrlServidor, String pBaseDatos, CallbackRtaObtenerDocClientePOST pCallback)
    {
        RequestQueue objColaPeticiones = colaPeticiones(pContexto);

        StringRequest peticionJSON = new StringRequest(Request.Method.POST, pUrlServidor,
            new Response.Listener<String>()
            {
                @Override
                public void onResponse(String objRespuestaJSON)
                {
                    try
                    {
                        JSONObject objJSONObjetoRta = new JSONObject(objRespuestaJSON);
                        // "data" must be array text here; an object or missing field throws, and
                        // the callback is skipped.
                        JSONArray objJSONArrayData = new JSONArray(objJSONObjetoRta.getString("data"));

                        pCallback.rtaObtenerDocClientePOST(objJSONArrayData);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            },
            new Response.ErrorListener()
            {
                @Override
                public void onErrorResponse(VolleyError pError) {
                }
            }
        )
        {
            @Override
            protected Map<String,String> getParams(){
                Map<String, String> parametros = new HashMap<String, String>();

                parametros.put("token", token);
                parametros.put("db", pBaseDatos);
                parametros.put("getBrowse_SCA_Clientes_Elegir", "1");
                // The validation type is always "R"; the name goes through JSONObject.quote, so
                // quotes inside it are escaped in the JSON text.
                parametros.put("data", "{\"pTipo_Validacion\":\"R\",\"pRazon_Social\":" + JSONObject.quote(pRazon_Social) + "}");
                Log.d("controlG", "getBrowse_SCA_Clientes_Elegir data: {\"pTipo_Validacion\":\"R\",\"pRazon_Social\":" + JSONObject.quote(pRazon_Social) + "}");

                return parametros;
            }
        };

        objColaPeticiones.add(peticionJSON);
    }

}

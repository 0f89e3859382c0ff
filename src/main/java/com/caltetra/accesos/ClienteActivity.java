/*
 * Shows one client of a transaction item and lets the operator toggle its entry and exit
 * timestamps, bind or clear an NFC tag as its credential, send or open a print job, and capture,
 * crop and upload a photo. The client arrives as Intent extras in onCreate. ClienteData and
 * checkFoto then read the current state from the database through ConnectionClass and set the
 * flags tieneTag, tieneIngreso and tieneEgreso, which the button handlers read to decide whether
 * the next task sets or clears a value. Every database task is an AsyncTask that runs JDBC on a
 * background thread and posts UI changes through runOnUiThread or onPostExecute. NFC tags arrive
 * through onNewIntent while foreground dispatch is on between onResume and onPause. A photo goes
 * from the camera to a temporary file, into the cropper in onActivityResult, and through cropSave
 * to fotoUpdate.
 */
package com.caltetra.accesos;

import android.Manifest;
import android.animation.Animator;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * The flags and ids declared below are read and written both on the UI thread and inside the
 * tasks' doInBackground, and the layout panels and buttons are shared by every handler and task.
 */
public class ClienteActivity extends AppCompatActivity {
    TextView nombreTV, empresaTV, dniTV;
    /**
     * Static, so one copy is shared by every instance of this activity and outlives it. Each
     * onCreate overwrites them from the launching Intent, and onResume reads them again for the
     * labels. A missing extra leaves a field null, which the concatenated name label shows as the
     * text null.
     */
    public static String
            nombre,
            apellido,
            empresa,
            documento,
            fecha_nac,
            sexo;
    /**
     * credencial is blanked in onCreate right after it is read from the Intent, so its value comes
     * only from the Credencial_Nro that ClienteData loads; it is then passed to the print and edit
     * screens. idproducto is passed on only to the edit screen.
     */
    public String
            credencial,
            idproducto;
    /**
     * idcliente, idtrans and item default to 0 when their extra is absent and pick the rows every
     * query touches. evento comes from preferences and is replaced by subevento when that is
     * positive. angulo_rotacion is the rotation in degrees used by cropRotateBitmap.
     */
    Integer
            idcliente,
            idtrans,
            item,
            evento,
            subevento,
            angulo_rotacion;
    Button
            habilitarBtn,
            ingresoBtn,
            egresoBtn,
            impresionBtn,
            cropCancel,
            cropSave,
            fotoBtn,
            zoomCropBtn;
    TextView
            ingresoStatus,
            egresoStatus,
            tagStatus,
            adicionalesTV;
    ProgressBar pbar;

    private Uri  mCameraTempUri;
    /**
     * Content URI of the temporary photo file, handed to the camera app as its output and read
     * back by onActivityResult, so it must stay set between doTakePhoto and the result.
     */
    Uri photoURI;
    String mCurrentPhotoPath;
    ImageButton closeImage;
    RelativeLayout formRL, zoomRL, cropRL;
    ImageView fotoIV, colorView;
    TouchImageView
            fotoTIV;
    Intent intent;
    CropImageView cropImageView;


    /**
     * Request code for the camera Intent; onActivityResult does not compare it, so any OK result
     * is taken as a photo.
     */
    static final int REQUEST_IMAGE_CAPTURE = 1;

    /**
     * Held so the anonymous listeners and the tasks can build dialogs and toasts without writing
     * ClienteActivity.this.
     */
    Context context = this;
    String datos_adicionales;
    /**
     * When true, the next tag read in onNewIntent is handed to ClienteNewTag. The enable button
     * sets it, and cancel or the end of any ClienteNewTag clears it.
     */
    Boolean esperarTagNfc = false;
    /**
     * The three has-flags mirror the database. ClienteData sets them on load and each toggle task
     * flips its own only after its UPDATE returns. Handlers and tasks read them to choose between
     * setting and clearing, so each must be true only while the matching database value is
     * present.
     */
    Boolean tieneTag = false;
    Boolean tieneIngreso = false;
    Boolean tieneEgreso = false;
    private NfcAdapter mNfcAdapter;
    /**
     * Passed to enableForegroundDispatch in onResume together with one IntentFilter for the three
     * discovery actions.
     */
    private final String[][] techList = new String[][] {
            new String[] {
                    NfcA.class.getName(),
                    NfcB.class.getName(),
                    NfcF.class.getName(),
                    NfcV.class.getName(),
                    IsoDep.class.getName(),
                    MifareClassic.class.getName(),
                    MifareUltralight.class.getName(),
                    Ndef.class.getName()
            }};
    /**
     * Built in onCreate. Every task calls CONN on its background thread and treats a null result
     * as a failed connection.
     */
    ConnectionClass connectionClass;

    private int mShortAnimationDuration;
    private Animator mCurrentAnimator;
    /**
     * Hidden in onCreateOptionsMenu and shown by onActivityResult once a photo exists, so
     * onActivityResult relies on the menu having been created first.
     */
    MenuItem menuRecortar;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cliente);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        nombreTV = (TextView) findViewById(R.id.nombreTV);
        empresaTV = (TextView) findViewById(R.id.empresaTxt);
        dniTV = (TextView) findViewById(R.id.dniTV);

        // The launching screen supplies the client through these extras; getIntExtra falls back to
        // 0 and getStringExtra to null when a key is missing.
        intent = getIntent();
        idcliente = intent.getIntExtra("idcliente",0);
        nombre = intent.getStringExtra("nombre");
        apellido = intent.getStringExtra("apellido");
        empresa = intent.getStringExtra("empresa");
        documento = intent.getStringExtra("documento");
        idtrans = intent.getIntExtra("idtrans",0);
        item = intent.getIntExtra("item",0);
        credencial = intent.getStringExtra("credencial");
        idproducto = intent.getStringExtra("id_producto");
        sexo = intent.getStringExtra("sexo");
        fecha_nac = intent.getStringExtra("fecha_nac");

        // Any credencial carried by the Intent is dropped here; ClienteData reloads it from the
        // Clientes table.
        credencial = "";

        colorView = (ImageView) findViewById(R.id.colorCredencial);
        // Starts white; ClienteData.onPostExecute replaces it with the credential color from the
        // database.
        colorView.setBackgroundColor(Color.parseColor("#FFFFFF"));

        //leo las preferencias
        SharedPreferences settings = getSharedPreferences("com.caltetra.accesos_preferences",MODE_PRIVATE);
        // Preferences store these as strings, so each is parsed, and a stored value that is not an
        // integer makes parseInt throw here. Example: config_id_evento "102" with
        // config_id_subevento "7" gives evento 7, while subevento "0" keeps 102.
        angulo_rotacion = Integer.parseInt(settings.getString("config_rotacion_camara", "0"));
        evento = Integer.parseInt(settings.getString("config_id_evento", "102"));
        subevento = Integer.parseInt(settings.getString("config_id_subevento", "0"));
        if (subevento > 0) evento = subevento;

        ingresoStatus = (TextView) findViewById(R.id.ingresoStatus);
        egresoStatus = (TextView) findViewById(R.id.egresoStatus);
        tagStatus = (TextView) findViewById(R.id.tagStatus);
        // The status labels start hidden and are shown by ClienteData or the toggle tasks once the
        // database state is known.
        ingresoStatus.setVisibility(View.INVISIBLE);
        egresoStatus.setVisibility(View.INVISIBLE);
        tagStatus.setVisibility(View.INVISIBLE);

        impresionBtn = (Button) findViewById(R.id.impresionBtn);
        impresionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preference is read on every tap, so a change takes effect without reopening
                // the screen. When it is set, imprimirSistema writes a print request row to the
                // database; otherwise the Impresion screen opens with the client's data.
                Boolean impresion_sistema = getSharedPreferences(
                        "com.caltetra.accesos_preferences", MODE_PRIVATE)
                        .getBoolean("impresion_sistema", false);
                if (impresion_sistema) {
                    new imprimirSistema().execute();
                }
                else {
                    Intent intent = new Intent(ClienteActivity.this,Impresion.class);
                    intent.putExtra("idcliente",idcliente);
                    intent.putExtra("nombre",nombre);
                    intent.putExtra("apellido",apellido);
                    intent.putExtra("empresa",empresa);
                    intent.putExtra("documento",documento);
                    intent.putExtra("idtrans",idtrans);
                    intent.putExtra("item",item);
                    intent.putExtra("credencial",credencial);
                    startActivity(intent);
                }
            }
        });
        
        habilitarBtn = (Button) findViewById(R.id.habilitarBtn);
        habilitarBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button has three states: while waiting for a tag it cancels the wait, with a
                // tag assigned it asks to clear it, and with none it starts waiting so the next
                // tag read in onNewIntent is stored.
                if (esperarTagNfc) {
                    esperarTagNfc = false;
                    tagStatus.setVisibility(View.INVISIBLE);
                    habilitarBtn.setText("HABILITAR TAG");
                }
                else {
                    if (tieneTag) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setCancelable(true);
                        builder.setTitle("Tag");
                        builder.setMessage("Borrar Tag asignado?");
                        builder.setPositiveButton("SI", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The empty argument is not read, because with tieneTag true
                                // ClienteNewTag only blanks Credencial_Nro.
                                new ClienteNewTag().execute("");
                            }
                        });
                        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                    else {
                        esperarTagNfc = true;
                        tagStatus.setText("Esperando Tag...");
                        tagStatus.setVisibility(View.VISIBLE);
                        habilitarBtn.setText("CANCELAR");

                    }
                }
            }
        });

        ingresoBtn = (Button) findViewById(R.id.ingresoBtn);
        ingresoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With an entry recorded, a confirmation clears it, and when an exit is also
                // recorded both are cleared. Without an entry, the tap records one at once.
                if (tieneIngreso) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setCancelable(true);
                    builder.setTitle("Ingreso");
                    if (tieneEgreso )
                        builder.setMessage("Cancelar Ingreso y egreso?");
                    else
                        builder.setMessage("Cancelar Ingreso?");
                    builder.setPositiveButton("SI", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both tasks go to AsyncTask's default serial executor, so the entry
                            // update finishes before the exit update starts, and each task reads
                            // its own flag.
                            new ClienteIngreso().execute("");
                            if (tieneEgreso) {
                                new ClienteEgreso().execute("");

                            }
                        }
                    });
                    builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
                else {
                    new ClienteIngreso().execute("");
                }
            }
        });

        egresoBtn = (Button) findViewById(R.id.egresoBtn);
        egresoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern as the entry button, for the exit timestamp alone.
                if (tieneEgreso) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setCancelable(true);
                    builder.setTitle("Egreso");
                    builder.setMessage("Cancelar Egreso?");
                    builder.setPositiveButton("SI", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new ClienteEgreso().execute("");
                        }
                    });
                    builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
                else {
                    new ClienteEgreso().execute("");
                }
            }
        });

        pbar = (ProgressBar) findViewById(R.id.progressBar2);
        // Each task shows this bar while it runs; the tasks hide it in onPostExecute or, on
        // failure, from their catch.
        pbar.setVisibility(View.INVISIBLE);
        connectionClass = new ConnectionClass(this);

        try {
            // On a device without NFC getDefaultAdapter returns null and isEnabled throws; the
            // catch logs it so the rest of onCreate still runs.
            mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
            if (!mNfcAdapter.isEnabled()) {
                Toast.makeText(this, "NFC desactivado", Toast.LENGTH_LONG).show();
            }

            // Handle the NFC intent
            handleIntent(getIntent());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both permissions go in one request with code 50, since a second request made while the
        // first is pending is dropped. They are asked for again on every onCreate while either is
        // still not granted.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 50);
        }

        // The form, zoom and crop layouts overlap, and each handler below leaves exactly one of
        // them visible.
        formRL = (RelativeLayout) findViewById(R.id.formRL);
        zoomRL = (RelativeLayout) findViewById(R.id.zoomRL);
        cropRL = (RelativeLayout) findViewById(R.id.cropRL);
        zoomCropBtn = (Button) findViewById(R.id.zoomCropBtn);
        cropCancel = (Button) findViewById(R.id.cropCancel);
        cropSave = (Button) findViewById(R.id.cropSave);
        closeImage = (ImageButton) findViewById(R.id.closeImage);

        fotoIV= (ImageView) findViewById(R.id.foto);
        fotoTIV = (TouchImageView) findViewById(R.id.fotoZoom);

        fotoIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the shown photo into the zoomable view. The drawable must be a
                // BitmapDrawable, which holds once a photo has been set with setImageBitmap.
                Bitmap bmSrc = ((BitmapDrawable) fotoIV.getDrawable()).getBitmap();
                fotoTIV.setImageBitmap(bmSrc);

                formRL.setVisibility(View.INVISIBLE);
                zoomRL.setVisibility(View.VISIBLE);
                cropRL.setVisibility(View.INVISIBLE);

            }
        });

        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                formRL.setVisibility(View.VISIBLE);
                zoomRL.setVisibility(View.INVISIBLE);
                cropRL.setVisibility(View.INVISIBLE);
            }
        });

        cropCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                formRL.setVisibility(View.VISIBLE);
                zoomRL.setVisibility(View.INVISIBLE);
                cropRL.setVisibility(View.INVISIBLE);
            }
        });

        // Hidden until onActivityResult puts a new photo in the cropper, so the crop panel cannot
        // be reached from here before it has an image.
        zoomCropBtn.setVisibility(View.INVISIBLE);

        zoomCropBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                formRL.setVisibility(View.INVISIBLE);
                zoomRL.setVisibility(View.INVISIBLE);
                cropRL.setVisibility(View.VISIBLE);
            }
        });
        cropSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The cropped bitmap is shown at its own size, but the uploaded copy is scaled to
                // exactly 600 by 600 pixels, so a non-square crop is stretched to a square.
                Bitmap cropped = cropImageView.getCroppedImage();
                fotoIV.setImageBitmap(cropped);

                formRL.setVisibility(View.VISIBLE);
                zoomRL.setVisibility(View.INVISIBLE);
                cropRL.setVisibility(View.INVISIBLE);

                cropped = Bitmap.createScaledBitmap(cropped , 600, 600, true);
                new fotoUpdate().execute(cropped);

            }
        });

        fotoBtn = (Button) findViewById(R.id.fotoBtn);
        fotoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only starts the camera; the photo continues through onActivityResult and then
                // cropSave.
                doTakePhoto();

            }
        });

        adicionalesTV = (TextView) findViewById(R.id.adicionalesTV);
        adicionalesTV.setVisibility(View.INVISIBLE);
        if (tieneTag) {
        }
        // Both tasks go to the serial executor, so ClienteData fills the flags, labels and color
        // first and checkFoto then loads the stored photo.
        new ClienteData().execute();

        new checkFoto().execute();

        // Looked up after the listeners that use it are set; they only read it on a click or an
        // activity result, by which time it is assigned.
        cropImageView = (CropImageView) findViewById(R.id.cropImageView);
    }

//region menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.back_home, menu);

        // The crop item stays hidden until a photo has been captured.
        menuRecortar = menu.findItem(R.id.action_recortar);
        menuRecortar.setVisible(false);

        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Each id is tested with its own if; every path except the home arrow goes on to the
        // superclass call at the end.
        int id = menuItem.getItemId();

        //noinspection SimplifiableIfStatement
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        if (id == R.id.action_home) {
            Intent intent = new Intent(this,MainActivity.class);
            // CLEAR_TOP returns to a MainActivity already in the task and removes the screens
            // above it instead of stacking another one.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        if (id == R.id.action_cliente_imprimir) {
            // ClienteImprimir gets the same extras that the print button gives Impresion.
            Intent intent = new Intent(this,ClienteImprimir.class);
            intent.putExtra("idcliente",idcliente);
            intent.putExtra("nombre",nombre);
            intent.putExtra("apellido",apellido);
            intent.putExtra("empresa",empresa);
            intent.putExtra("documento",documento);
            intent.putExtra("idtrans",idtrans);
            intent.putExtra("item",item);
            intent.putExtra("credencial",credencial);
            startActivity(intent);
        }
        if (id == R.id.action_acreditacion) {
            // The edit screen gets three extras the print screens do not: idproducto, sexo and
            // fecha_nac.
            Intent intent = new Intent(this,ClienteModificar.class);
            intent.putExtra("idcliente",idcliente);
            intent.putExtra("nombre",nombre);
            intent.putExtra("apellido",apellido);
            intent.putExtra("empresa",empresa);
            intent.putExtra("documento",documento);
            intent.putExtra("idtrans",idtrans);
            intent.putExtra("item",item);
            intent.putExtra("credencial",credencial);
            intent.putExtra("idproducto",idproducto);
            intent.putExtra("sexo",sexo);
            intent.putExtra("fecha_nac",fecha_nac);
            startActivity(intent);
        }

        if (id == R.id.action_recortar) {
            // Reopens the crop panel with the image already loaded in the cropper.
            formRL.setVisibility(View.INVISIBLE);
            zoomRL.setVisibility(View.INVISIBLE);
            cropRL.setVisibility(View.VISIBLE);
        }

        return super.onOptionsItemSelected(menuItem);
    }
//endregion
//region fotos
    private void doTakePhoto() {
        try {
            // The authority must match a FileProvider declared for this app; getUriForFile throws
            // if the file lies outside the paths that provider exposes, and the catch only logs
            // it, so no camera opens.
            photoURI = FileProvider.getUriForFile(this,
                    "com.caltetra.accesos.provider",
                    createImageFile());
            ContentValues values = new ContentValues(1);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            mCameraTempUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            // Every capture targets the same temp.jpg, so a new photo overwrites the one before.
            takePhoto(ClienteActivity.this, REQUEST_IMAGE_CAPTURE,photoURI);
        } catch (Exception e) { e.printStackTrace(); }
    }
    public static void takePhoto(ClienteActivity activity,int requestCode,Uri uri) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The grant flags let the camera app write through the content URI without storage
        // permission of its own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if (uri != null) {
            // With EXTRA_OUTPUT set the camera writes the full image to the file and returns no
            // thumbnail in the result Intent, which is why onActivityResult reads photoURI rather
            // than data.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        }
        activity.startActivityForResult(intent, requestCode);
        Log.d("controlG","takePhoto");
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled capture leaves the screen as it was.
        if(resultCode == Activity.RESULT_OK){

            try {
                // The cropper decodes the file asynchronously. Showing the crop panel, the crop
                // menu item and the crop button lets the operator save through cropSave now or
                // come back to the cropper later.
                cropImageView.setImageUriAsync(photoURI);


                formRL.setVisibility(View.INVISIBLE);
                cropRL.setVisibility(View.VISIBLE);
                menuRecortar.setVisible(true);
                zoomCropBtn.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                Log.d("controlG", "Exceptions (CA002): " + e.toString());
                Log.d("controlG", "Line: " + e.getStackTrace()[0].getLineNumber());
            }

        }
        Log.d("controlG","onActivityResult");
    }

    /**
     * Converts an EXIF orientation value to degrees of rotation.
     * @param exifOrientation EXIF orientation value
     */
    private static int exifToDegrees(int exifOrientation) {
        // Any value other than the three rotation constants, including the normal and flipped
        // orientations, yields 0.
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }
        return 0;
    }

    /** Returns the temporary file for the camera photo */
    private File createImageFile() throws IOException {
        // mkdir creates only the ControlAcceso level under DCIM.
        File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),"/ControlAcceso");
        if (!storageDir.exists()) {
            storageDir.mkdir();
        }
        File image = new File(storageDir, "temp.jpg");
        // mCurrentPhotoPath keeps a file: form of the same path.
        mCurrentPhotoPath = "file:" + image.getAbsolutePath();
        return image;
    }

    /**
     * Cuts the centered square of the image and rotates it by angulo_rotacion in one createBitmap
     * call. Example: a 3000 by 4000 portrait image gives lengthToCrop 500, so rows 500 to 3499 are
     * kept as a 3000 by 3000 square; a 4000 by 3000 landscape image keeps columns 500 to 3499.
     */
    private Bitmap cropRotateBitmap(Bitmap image) {
        Bitmap resizedBitmap = null;
        int imageHeight = image.getHeight();
        int imageWidth = image.getWidth();
        int shorterSide = (imageWidth < imageHeight) ? imageWidth : imageHeight;
        int longerSide = (imageWidth < imageHeight) ? imageHeight : imageWidth;
        Boolean portrait = (imageWidth < imageHeight);
        int lengthToCrop = (longerSide-shorterSide)/2;

        Matrix matrix = new Matrix();
        // An angle of 0 leaves the matrix as the identity, so the square is copied unrotated.
        if (!angulo_rotacion.equals(0)) {
            matrix.postRotate(angulo_rotacion);
        }

        if (portrait) {
            resizedBitmap=Bitmap.createBitmap(image, 0, lengthToCrop, imageWidth, imageWidth, matrix, true);
        }
        else {
            resizedBitmap=Bitmap.createBitmap(image, lengthToCrop, 0, imageHeight, imageHeight, matrix, true);

        }
        return resizedBitmap;
    }

    /**
     * Same centered square cut as cropRotateBitmap but without a matrix, so the result keeps the
     * source orientation. A square source gives lengthToCrop 0 and the whole image.
     */
    private Bitmap cropBitmap(Bitmap image) {
        //solo recorta, sin rotar
        Bitmap resizedBitmap = null;
        int imageHeight = image.getHeight();
        int imageWidth = image.getWidth();
        int shorterSide = (imageWidth < imageHeight) ? imageWidth : imageHeight;
        int longerSide = (imageWidth < imageHeight) ? imageHeight : imageWidth;
        Boolean portrait = (imageWidth < imageHeight);
        int lengthToCrop = (longerSide-shorterSide)/2;


        if (portrait) {
            resizedBitmap=Bitmap.createBitmap(image, 0, lengthToCrop, imageWidth, imageWidth);
        }
        else {
            resizedBitmap=Bitmap.createBitmap(image, lengthToCrop, 0, imageHeight, imageHeight);

        }
        return resizedBitmap;
    }

//endregion
//region NFC
    private void handleIntent(Intent intent) {


    }
    @Override
    protected void onResume() {
        super.onResume();
        // Refilled on every resume from the static fields, so values written to them while this
        // screen was in the background show up on return.
        nombreTV.setText(apellido+" "+nombre);
        empresaTV.setText(empresa);
        dniTV.setText(documento);

        // SINGLE_TOP makes the dispatched tag Intent arrive in onNewIntent of this running
        // instance rather than starting a new copy of the activity.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        IntentFilter filter = new IntentFilter();
        filter.addAction(NfcAdapter.ACTION_TAG_DISCOVERED);
        filter.addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
        filter.addAction(NfcAdapter.ACTION_TECH_DISCOVERED);

        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // The tech list holds a single inner array. Android matches a tag against it only if the
        // tag supports every tech listed in that array. A phone without NFC has no adapter.
        if (nfcAdapter != null) nfcAdapter.enableForegroundDispatch(this, pendingIntent, new IntentFilter[] { filter }, this.techList);
    }
    @Override
    protected void onPause() {
        // Foreground dispatch must be off before the activity leaves the foreground; onResume
        // turns it back on.
        super.onPause();
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter != null) nfcAdapter.disableForegroundDispatch(this);
    }
    @Override
    protected void onNewIntent(Intent intent) {
        // Only ACTION_TAG_DISCOVERED is handled, so tags dispatched with the NDEF or TECH actions
        // are ignored. A read that arrives while not waiting is logged and dropped.
        if (intent.getAction().equals(NfcAdapter.ACTION_TAG_DISCOVERED)) {
            if (esperarTagNfc) {
                // The tag's UID bytes become an upper-case hex string, which ClienteNewTag passes
                // through Util.convertTag before checking and storing it.
                String TagNFC = ByteArrayToHexString(intent.getByteArrayExtra(NfcAdapter.EXTRA_ID));
                new ClienteNewTag().execute(TagNFC);
                Log.d("controlG", "TagNFC: "+TagNFC);
            }
            else {
                Log.d("controlG", "TagNFC: no habilitado espera");
            }
        }
    }
    /**
     * Builds two hex digits per byte, high nibble first. Example: bytes 0x04 and 0xA1 (held as
     * -95) give "04A1", since -95 & 0xff is 161, whose nibbles are 10 and 1. An empty array gives
     * an empty string.
     */
    private String ByteArrayToHexString(byte [] inarray) {
        int i, j, in;
        String [] hex = {"0","1","2","3","4","5","6","7","8",
                "9","A","B","C","D","E","F"};
        String out= "";

        for(j = 0; j < inarray.length ; ++j)
        {
            in = inarray[j] & 0xff;
            i = (in >> 4) & 0x0f;
            out += hex[i];
            i = in & 0x0f;
            out += hex[i];
        }
        return out;
    }
//endregion
    public class imprimirSistema extends AsyncTask<String,String,String> {
        /**
         * Stays empty on success and holds the error text otherwise; onPostExecute shows it, or a
         * sent message when empty.
         */
        String z="";

        @Override
        protected void onPreExecute(){
            Log.d("controlG","onPreExecute");
        }
        @Override
        protected void onPostExecute(String r){
            Log.d("controlG","onPostExecute");
            pbar.setVisibility(View.INVISIBLE);
            Toast.makeText(context,z.isEmpty() ? "Impresión enviada." : z,Toast.LENGTH_LONG).show();

        }
        @Override
        protected String doInBackground(String... params){
            Log.d("controlG","doInBackground");
            try
            {
                Connection con = connectionClass.CONN();        //Connection Object
                if (con == null)            {
                    z = "Error in connection with SQL server";      }
                else            {
                    Log.d("controlG",z);
                    String query;
                    SharedPreferences settings = getSharedPreferences("com.caltetra.accesos_preferences",MODE_PRIVATE);
                    String impresora = settings.getString("impresora_sistema","0");
                    String etiqueta = settings.getString("etiqueta_sistema","");
                    settings.getBoolean("impresion_apellido",true);
                    settings.getBoolean("impresion_nombre",true);
                    settings.getBoolean("impresion_empresa",true);

                    // The note holds one key,value pair per line, each ending in CRLF, with the
                    // label id in quotes. Example: printer "3", label "A" and item 2 give
                    // Id_Impresora,3 then Id_Etiqueta,"A" then item,2.
                    String nota = "Id_Impresora,"+impresora+"\r\n";
                    nota += "Id_Etiqueta,\""+etiqueta+"\"\r\n";
                    nota += "item,"+item+"\r\n";
                    // The row gets fixed Tipo 'E', Estado 'P' and the server's current time; the
                    // note is bound as the one parameter.
                    query = "insert into Cbtes_Procesos (Id_Trans, Tipo, Estado, Fecha, Nota) values ('"+
                            idtrans+"', 'E', 'P', GETDATE(), ? )";
                    PreparedStatement stmt = con.prepareStatement(query);
                    stmt.setString(1, nota);
                    stmt.executeUpdate();
                    stmt.close();
                    Log.d("controlG","Query: "+query);
                    Log.d("controlG","fin query");
                }
            }
            catch (Exception ex)            {
                z = "Exceptions: " + ex.toString()  ;
                Log.d("controlG",z);
            }
            Log.d("controlG",z);

            return z;
        }
    }
    /**
     * Toggles the exit timestamp Fecha_Caducidad of the item: it stamps the server time when
     * tieneEgreso is false, clears it to null when true, then flips the flag and updates the
     * button and label. The UPDATE joins Productos so only saleable items whose type is not 'L'
     * and whose family is outside those named by CF_xParam for 'Flias_Habitaciones' and
     * 'Flias_Mesas' change.
     */
    public class ClienteEgreso extends AsyncTask<String,String,String> {
        String z="";

        @Override
        protected void onPreExecute(){
            Log.d("controlG","onPreExecute");
            pbar.setVisibility(View.VISIBLE);
            // Disabled so a second tap cannot start another toggle before the flag has changed.
            egresoBtn.setEnabled(false);
        }
        @Override
        protected void onPostExecute(String r){
            Log.d("controlG","onPostExecute");
            pbar.setVisibility(View.INVISIBLE);
            egresoBtn.setEnabled(true);

        }
        @Override
        protected String doInBackground(String... params){
            Log.d("controlG","doInBackground");
            try
            {
                Connection con = connectionClass.CONN();        //Connection Object
                if (con == null)            {
                    z = "Error in connection with SQL server";
                    Log.d("controlG","Error in connection with SQL server");
                }
                else            {
                    String query;
                    // The flag picks the direction; read here on the background thread, it
                    // reflects the last toggle that finished.
                    if (tieneEgreso) {
                        query = "UPDATE Cbtes_Items SET Fecha_Caducidad = null " +
                                " FROM CBTES_ITEMS I, PRODUCTOS P " +
                                " WHERE I.ID_PRODUCTO = P.ID_PRODUCTO AND P.VENDIBLE = 1 AND P.TIPO <> 'L' " +
                                " AND P.ID_FAMILIA NOT IN (dbo.CF_xParam('Flias_Habitaciones') , dbo.CF_xParam('Flias_Mesas')) " +
                                " AND I.ID_TRANS = '" + idtrans + "' AND I.Item = '" + item + "' ";
                        Statement stmt = con.createStatement();
                        stmt.executeUpdate(query);
                        stmt.close();
                        // Flipped only after executeUpdate returns, so a failing update leaves the
                        // flag as it was.
                        tieneEgreso = false;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                    egresoBtn.setText("CONFIRMAR EGRESO");
                                    egresoStatus.setVisibility(View.INVISIBLE);
                                }
                            });
                        // Returning skips the stamping branch below; onPostExecute still runs and
                        // re-enables the button.
                        return z;
                    }

                    query = "UPDATE Cbtes_Items SET Fecha_Caducidad = GETDATE() " +
                            " FROM CBTES_ITEMS I, PRODUCTOS P " +
                            " WHERE I.ID_PRODUCTO = P.ID_PRODUCTO AND P.VENDIBLE = 1 AND P.TIPO <> 'L' " +
                            " AND P.ID_FAMILIA NOT IN (dbo.CF_xParam('Flias_Habitaciones') , dbo.CF_xParam('Flias_Mesas')) " +
                            " AND I.ID_TRANS = '"+idtrans+"' AND I.Item = '"+item+"' ";
                    Statement stmt = con.createStatement();
                    stmt.executeUpdate(query);
                    stmt.close();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            egresoBtn.setText("CANCELAR EGRESO");
                            egresoStatus.setText("Egreso exitoso");
                            egresoStatus.setTextColor(0xff2e7d32);
                            egresoStatus.setVisibility(View.VISIBLE);
                        }
                    });
                    tieneEgreso = true;
                    Log.d("controlG","fin query");
                }
            }
            catch (Exception ex)            {
                z = "Exceptions (CA005): " + ex.toString()  ;
                Log.d("controlG",z);
                // Restores the bar and button from the catch; onPostExecute does the same
                // afterwards, so the UI is restored on either path.
                runOnUiThread(new Runnable() {
                    public void run() {
                        pbar.setVisibility(View.INVISIBLE);
                        egresoBtn.setEnabled(true);
                    }
                });

            }
            Log.d("controlG",z);
            return z;
        }
    }
    /**
     * Same toggle as ClienteEgreso, applied to the entry timestamp Fecha_Proceso with its own
     * flag, button and status label.
     */
    public class ClienteIngreso extends AsyncTask<String,String,String> {
        String z="";

        @Override
        protected void onPreExecute(){
            Log.d("controlG","onPreExecute");
            pbar.setVisibility(View.VISIBLE);
            ingresoBtn.setEnabled(false);

        }
        @Override
        protected void onPostExecute(String r){
            Log.d("controlG","onPostExecute");
            pbar.setVisibility(View.INVISIBLE);
            ingresoBtn.setEnabled(true);

        }
        @Override
        protected String doInBackground(String... params){
            Log.d("controlG","doInBackground");
            try
            {
                Connection con = connectionClass.CONN();        //Connection Object
                if (con == null)            {
                    z = "Error in connection with SQL server";
                    Log.d("controlG","Error in connection with SQL server");
                }
                else            {
                    String query;
                    if (tieneIngreso) {
                        query = "UPDATE Cbtes_Items SET Fecha_Proceso = null " +
                                " FROM CBTES_ITEMS I, PRODUCTOS P " +
                                " WHERE I.ID_PRODUCTO = P.ID_PRODUCTO AND P.VENDIBLE = 1 AND P.TIPO <> 'L' " +
                                " AND P.ID_FAMILIA NOT IN (dbo.CF_xParam('Flias_Habitaciones') , dbo.CF_xParam('Flias_Mesas')) " +
                                " AND I.ID_TRANS = '" + idtrans + "' AND I.Item = '" + item + "' ";
                        Statement stmt = con.createStatement();
                        stmt.executeUpdate(query);
                        stmt.close();
                        // As with the exit flag, it changes only once the clearing UPDATE has
                        // succeeded.
                        tieneIngreso = false;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                ingresoBtn.setText("CONFIRMAR INGRESO");
                                ingresoStatus.setVisibility(View.INVISIBLE);
                            }
                        });

                        return z;
                    }

                    query = "UPDATE Cbtes_Items SET Fecha_Proceso = GETDATE() " +
                            " FROM CBTES_ITEMS I, PRODUCTOS P " +
                            " WHERE I.ID_PRODUCTO = P.ID_PRODUCTO AND P.VENDIBLE = 1 AND P.TIPO <> 'L' " +
                            " AND P.ID_FAMILIA NOT IN (dbo.CF_xParam('Flias_Habitaciones') , dbo.CF_xParam('Flias_Mesas')) " +
                            " AND I.ID_TRANS = '"+idtrans+"' AND I.Item = '"+item+"' ";
                    Statement stmt = con.createStatement();
                    stmt.executeUpdate(query);
                    stmt.close();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            ingresoBtn.setText("CANCELAR INGRESO");
                            ingresoStatus.setText("Ingreso exitoso");
                            ingresoStatus.setTextColor(0xff2e7d32);
                            ingresoStatus.setVisibility(View.VISIBLE);
                        }
                    });
                    // Reached only if the stamping UPDATE succeeded; an exception jumps to the
                    // catch with the flag unchanged.
                    tieneIngreso = true;

                    Log.d("controlG","fin query");

                }
            }
            catch (Exception ex)            {
                z = "Exceptions (CA004): " + ex.toString()  ;
                Log.d("controlG",z);
                runOnUiThread(new Runnable() {
                    public void run() {
                        pbar.setVisibility(View.INVISIBLE);
                        ingresoBtn.setEnabled(true);
                    }
                });
            }
            Log.d("controlG",z);

            return z;
        }
    }
    /**
     * Assigns or clears the client's credential tag. With tieneTag true it blanks Credencial_Nro
     * and ignores its argument; otherwise it takes the hex tag id from params[0], refuses it when
     * another client already holds the converted value, and stores it for this client.
     */
    public class ClienteNewTag extends AsyncTask<String,String,String> {
        String z="";

        @Override
        protected void onPreExecute(){
            Log.d("controlG","onPreExecute");
            pbar.setVisibility(View.VISIBLE);
            habilitarBtn.setEnabled(false);
            // Shown at once; doInBackground replaces the text with the outcome, or hides it when
            // clearing.
            tagStatus.setText("Procesando...");
            tagStatus.setVisibility(View.VISIBLE);
        }
        @Override
        protected void onPostExecute(String r){
            Log.d("controlG","onPostExecute");
            pbar.setVisibility(View.INVISIBLE);
            habilitarBtn.setEnabled(true);
            // The label follows the flag as doInBackground left it, so after a refused tag it
            // still offers enabling.
            if (tieneTag)
                habilitarBtn.setText("CANCELAR TAG");
            else
                habilitarBtn.setText("HABILITAR TAG");

            // The wait ends whatever the outcome, so another tag needs a new tap on the enable
            // button.
            esperarTagNfc = false;
        }
        @Override
        protected String doInBackground(String... params){
            Log.d("controlG","doInBackground");
            try
            {
                Connection con = connectionClass.CONN();        //Connection Object
                if (con == null)            {
                    z = "Error in connection with SQL server";
                    Log.d("controlG","Error in connection with SQL server");
                }
                else            {
                    String query;
                    if (tieneTag) {
                        // ya tiene TAG, entonces se borra el tag
                        query = "Update Clientes set Credencial_Nro = '' WHERE Id_Cliente = '"+ idcliente + "'";
                        Statement stmt = con.createStatement();
                        stmt.executeUpdate(query);
                        stmt.close();
                        tieneTag = false;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                tagStatus.setVisibility(View.INVISIBLE);
                                habilitarBtn.setText("HABILITAR TAG");
                            }
                        });

                        return z;
                    }
                    // Excluding this client's own id keeps its own stored value from counting as a
                    // conflict.
                    query = "SELECT Razon_Social, Id_Cliente, Id_Cliente_Externo  FROM Clientes WHERE Credencial_Nro = ?"
                            + " AND Id_Cliente <> '" + idcliente + "'";
                    PreparedStatement stmt = con.prepareStatement(query);
                    stmt.setString(1, Util.convertTag(params[0]));
                    ResultSet rs = stmt.executeQuery();
                    Boolean tagUsado = false;
                    // Only whether any row exists matters; the selected columns are never read.
                    while (rs.next()) {
                        tagUsado = true;
                    }
                    rs.close();
                    stmt.close();
                    if (tagUsado) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                tagStatus.setText("Error - Ya utilizado");
                                tagStatus.setTextColor(0xff990000);
                                tagStatus.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                    else {
                        //continuo updateando
                        query = "Update Clientes set Credencial_Nro = ? WHERE Id_Cliente = '" + idcliente + "'";
                        // The same converted value that was checked is stored, bound as a
                        // parameter.
                        stmt = con.prepareStatement(query);
                        stmt.setString(1, Util.convertTag(params[0]));
                        stmt.executeUpdate();
                        stmt.close();
                        tieneTag = true;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                tagStatus.setText("Tag exitoso");
                                tagStatus.setTextColor(0xff2e7d32);
                                tagStatus.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                    Log.d("controlG","fin query");

                }
            }
            catch (final Exception ex)            {
                z = "Exceptions (CA006): " + ex.toString()  ;
                Log.d("controlG",z);
                // On failure the button is reset to offer enabling and the label shows the error;
                // onPostExecute then sets the button text from tieneTag.
                runOnUiThread(new Runnable() {
                    public void run() {
                        pbar.setVisibility(View.INVISIBLE);
                        habilitarBtn.setEnabled(true);
                        habilitarBtn.setText("HABILITAR TAG");
                        tagStatus.setText("Error");
                        tagStatus.setTextColor(0xff990000);
                        tagStatus.setVisibility(View.VISIBLE);
                    }
                });
            }
            Log.d("controlG",z);

            return z;
        }
    }
    /**
     * Loads everything the screen shows over one connection, in order: stored credential, entry
     * and exit timestamps, hotel and room, table, extra data and credential color. Labels and
     * buttons are posted as each query finishes; extra data and color are applied in
     * onPostExecute. The fields carry values to those Runnables and to onPostExecute, and query
     * keeps the last statement for the error text.
     */
    public class ClienteData extends AsyncTask<String,String,String> {
        String z="";

        String Fecha_Proceso = "";
        String Fecha_Caducidad = "";
        String query;
        /**
         * White by default; a null color from the database also resets the background to white,
         * while an empty one leaves it unchanged.
         */
        String color = "#FFFFFF";
        String hotel = "";
        String habitacion = "";
        String ubicacion = "";

        @Override
        protected void onPreExecute(){
            Log.d("controlG","onPreExecute");
        }
        @Override
        protected void onPostExecute(String r){
            Log.d("controlG","onPostExecute");
            // Null or empty hides the extra data label.
            if (datos_adicionales != null && !datos_adicionales.equals("")) {
                adicionalesTV.setText(datos_adicionales);
                adicionalesTV.setVisibility(View.VISIBLE);
            }
            else {
                adicionalesTV.setText("");
                adicionalesTV.setVisibility(View.INVISIBLE);
            }
            //cambio el color de la credencial
            if(color==null){
                colorView.setBackgroundColor(Color.parseColor("#FFFFFF"));
            } else {
                if (!color.equals("")) {
                    // A non-empty color must be in a form Color.parseColor accepts, such as
                    // #RRGGBB; anything else throws IllegalArgumentException here on the UI
                    // thread.
                    colorView.setBackgroundColor(Color.parseColor(color));
                }
            }



       }
        @Override
        protected String doInBackground(String... params){
            Log.d("controlG","doInBackground");

            try
            {
                Connection con = connectionClass.CONN();        //Connection Object
                if (con == null)            {
                    z = "Error in connection with SQL server";
                    Log.d("controlG","Error in connection with SQL server");
                }
                else            {
                    query = "select Credencial_Nro from Clientes where Id_Cliente='"+idcliente+"'";

                    Statement stmt = con.createStatement();
                    ResultSet rs = stmt.executeQuery(query);
                    // Only the first row is read; with no row credencial keeps the empty string
                    // set in onCreate.
                    if (rs.next()) {
                        credencial = rs.getString("Credencial_Nro");
                    }

                    // Only a non-null, non-empty value sets tieneTag; this task does not set it
                    // back to false.
                    if (!(credencial==null) && !credencial.isEmpty()) {
                        tieneTag = true;
                        Log.d("controlG","Credencial: "+credencial);

                    }
                    //muestro los botones correspondientes
                    if (tieneTag)
                        runOnUiThread(new Runnable() {
                            public void run() {
                                habilitarBtn.setText("CANCELAR TAG");
                                tagStatus.setText("Habilitado");
                                tagStatus.setTextColor(0xff2e7d32);
                                tagStatus.setVisibility(View.VISIBLE);
                            }});
                    else
                        runOnUiThread(new Runnable() {
                            public void run() {
                                tagStatus.setVisibility(View.INVISIBLE);
                                habilitarBtn.setText("HABILITAR TAG");
                            }});

                    //chequeo si tiene ingreso
                    query = "select Fecha_Proceso  FROM CBTES_ITEMS I, PRODUCTOS P  WHERE I.ID_PRODUCTO = P.ID_PRODUCTO AND P.VENDIBLE = 1 AND P.TIPO <> 'L'  "+
                            "AND P.ID_FAMILIA NOT IN (dbo.CF_xParam('Flias_Habitaciones') , dbo.CF_xParam('Flias_Mesas')) "+
                            " AND I.ID_TRANS = '"+idtrans+"' AND I.Item = '"+item+"' ";

                    // getString returns the timestamp as text; a NULL column keeps the entry flag
                    // false and its label hidden.
                    stmt = con.createStatement();
                    rs = stmt.executeQuery(query);
                    if (rs.next()) {
                        Fecha_Proceso = rs.getString("Fecha_Proceso");
                    }
                    if (!(Fecha_Proceso==null) && !Fecha_Proceso.isEmpty()) {
                        tieneIngreso = true;

                    }
                    //muestro los botones correspondientes
                    if (tieneIngreso)
                        runOnUiThread(new Runnable() {
                            public void run() {
                                ingresoBtn.setText("CANCELAR INGRESO");
                                // procesarFechaHora needs at least 19 characters laid out as
                                // year-month-day hour:minute:second; this runs only for a
                                // non-empty value.
                                ingresoStatus.setText(procesarFechaHora(Fecha_Proceso));
                                ingresoStatus.setTextColor(0xff2e7d32);
                                ingresoStatus.setVisibility(View.VISIBLE);
                            }});
                    else
                        runOnUiThread(new Runnable() {
                            public void run() {
                                ingresoBtn.setText("CONFIRMAR INGRESO");
                                ingresoStatus.setVisibility(View.INVISIBLE);
                            }});

                    //chequeo si tiene egreso
                    query = "SELECT Fecha_Caducidad  FROM CBTES_ITEMS I, PRODUCTOS P  WHERE I.ID_PRODUCTO = P.ID_PRODUCTO AND P.VENDIBLE = 1 AND P.TIPO <> 'L'  "+
                            "AND P.ID_FAMILIA NOT IN (dbo.CF_xParam('Flias_Habitaciones') , dbo.CF_xParam('Flias_Mesas')) "+
                            " AND I.ID_TRANS = '"+idtrans+"' AND I.Item = '"+item+"' ";
                    stmt = con.createStatement();
                    rs = stmt.executeQuery(query);
                    if (rs.next()) {
                        Fecha_Caducidad = rs.getString("Fecha_Caducidad");
                    }
                    if (!(Fecha_Caducidad==null) && !Fecha_Caducidad.isEmpty()) {
                        tieneEgreso = true;

                    }
                    //muestro los botones correspondientes
                    if (tieneEgreso)
                        runOnUiThread(new Runnable() {
                            public void run() {
                                egresoBtn.setText("CANCELAR EGRESO");
                                // Same formatting as the entry time, for the exit time.
                                egresoStatus.setText(procesarFechaHora(Fecha_Caducidad));
                                egresoStatus.setTextColor(0xff2e7d32);
                                egresoStatus.setVisibility(View.VISIBLE);
                            }});
                    else
                        runOnUiThread(new Runnable() {
                            public void run() {
                                egresoBtn.setText("CONFIRMAR EGRESO");
                                egresoStatus.setVisibility(View.INVISIBLE);
                            }});

                    // Obtengo hotel y habitacion
                    query = "select   dbo.CF_AppEve_Habit('"+idcliente+"', '"+idtrans+"'), " +
                            "   p.Descripcion_Resumida, " +
                            "   fila as piso, coalesce(columna,'') as habitacion, " +
                            "   dbo.CF_AppEve_Hotel('"+idcliente+"', '"+idtrans+"') as id_hotel, " +
                            "   coalesce(e.Descripcion, '') as hotel " +
                            "   from productos p,Empresas_Sedes e " +
                            "   where p.id_producto =  dbo.CF_AppEve_Habit('"+idcliente+"', '"+idtrans+"') " +
                            "   and e.Id_Sede = dbo.CF_AppEve_Hotel('"+idcliente+"', '"+idtrans+"')";
                    // The lookup calls CF_AppEve_Habit and CF_AppEve_Hotel for this client and
                    // transaction; with no row the hotel and room labels keep the text from the
                    // layout.
                    stmt = con.createStatement();
                    rs = stmt.executeQuery(query);
                    if (rs.next()) {
                        // Stored in task fields so the anonymous Runnable can read them; a local
                        // variable would have to be final.
                        hotel = rs.getString("hotel");
                        habitacion = rs.getString("habitacion");
                        runOnUiThread(new Runnable() {
                            public void run() {
                                TextView hotelTV = (TextView) findViewById(R.id.hotelTV);
                                hotelTV.setText("Hotel: "+hotel );
                                TextView habitacionTV = (TextView) findViewById(R.id.habitacionTV);
                                habitacionTV.setText("Habitacion: "+habitacion );
                            }});
                    }
                    // obtener mesa
                    query = "SELECT I.Id_Cliente, E.Razon_Social, I.Id_Trans,I.Item,ISNULL(I.Calle,'') Mesa, K.Razon_Social empresa\n" +
                            "FROM Cbtes_Items I, Cbtes C, Productos P, Cbtes_Tipos T\n" +
                            "     ,Clientes E,Clientes K \n" +
                            "WHERE \n" +
                            "I.Id_Trans = '"+idtrans+"'\n" +
                            "AND I.Id_Cliente='"+idcliente+"'\n" +
                            "AND I.Id_Trans = C.Id_Trans\n" +
                            "AND P.Id_Producto = I.Id_Producto\n" +
                            "AND E.Id_cliente = ISNULL(I.Id_cliente,C.Id_cliente) \n" +
                            "AND K.ID_CLIENTE = ISNULL(E.ID_CLIENTE_REF,0) \n"+
                            "AND T.Id_Tipo_Cbte = C.Id_Tipo_Cbte\n" +
                            "AND T.Compromete_Pedido IN(1,-1) \n" +
                            "AND C.ID_ESTADO_CBTE IN (1,2,4)\n" +
                            "AND (P.Id_Producto IN ('ACOMP') OR P.Id_Familia IN (dbo.CF_xParam('Flias_Mesas')))\n" +
                            "AND C.id_Trans IN (SELECT distinct(i2.id_trans)\n" +
                            "                FROM Cbtes_Items I2 ,Productos P2, Prod_Listas_Precios_Items LPI\n" +
                            "                WHERE I2.Id_Producto = P2.Id_Producto\n" +
                            "                  AND P2.Id_Familia NOT IN (dbo.CF_xParam('Flias_Habitaciones'), dbo.CF_xParam('Flias_Mesas'))\n" +
                            "                  AND P2.Vendible = 1 \n" +
                            "                  AND LPI.Id_Producto = I2.Id_Producto\n" +
                            "                  AND I2.Id_Trans = '"+idtrans+"' )\n";
                    // Keeps only items of product 'ACOMP' or of the family from 'Flias_Mesas', on
                    // vouchers with state 1, 2 or 4 and a type whose Compromete_Pedido is 1 or -1,
                    // in transactions that also hold a saleable item outside both parameter
                    // families. ISNULL turns a missing Calle into an empty Mesa.
                    stmt = con.createStatement();
                    rs = stmt.executeQuery(query);
                    if (rs.next()) {
                        ubicacion = rs.getString("Mesa");
                        runOnUiThread(new Runnable() {
                            public void run() {
                                TextView ubicacionTV = (TextView) findViewById(R.id.ubicacionTV);
                                ubicacionTV.setText("Ubicación: "+ubicacion );
                            }});
                    }
                    // datos adicionales
                    query = "select dbo.CF_AppEve_DatosAdicionales("+idcliente+", "+evento+") as respuesta";
                    // evento is already the subevento when one is configured, since onCreate
                    // replaced it.
                    Log.d("controlG",query);
                    stmt = con.createStatement();
                    rs = stmt.executeQuery(query);
                    if (rs.next()) {
                        datos_adicionales = rs.getString("respuesta");
                        // The regex \\n matches a backslash followed by the letter n, and each
                        // match becomes a real line break. For example, the nine characters "A\nB"
                        // come back as "A", a newline, then "B". A null respuesta, a client with no
                        // extra data, stays null.
                        if (datos_adicionales != null)
                            datos_adicionales = datos_adicionales.replaceAll("\\\\n","\n");
                    }
                    //color de la credencial
                    query = "select dbo.SF_AppEve_Cred_Color('"+idcliente+"') as color";
                    // A NULL result becomes null and resets the background to white in
                    // onPostExecute.
                    stmt = con.createStatement();
                    rs = stmt.executeQuery(query);
                    if (rs.next()) {
                        color = rs.getString("color");
                    }

                    Log.d("controlG","fin query");

                }
            }
            catch (final Exception ex)            {
                // The message ends with the last query attempted, so the log shows which step
                // failed; onPostExecute does not display it.
                z = "Exceptions (CA007): " + ex.toString()+"\n"+query  ;
                Log.d("controlG",z);
            }
            return z;
        }
    }
    /**
     * Loads the client's stored photo from Clientes_Fotos, if any, and shows it in both the form
     * image and the zoom view; only the first row's Foto column is read.
     */
    public class checkFoto extends AsyncTask<String,String,String> {
        String z;

        @Override
        protected void onPreExecute(){
            Log.d("controlG", "onPreExecute");
            pbar.setVisibility(View.VISIBLE);
        }
        @Override
        protected void onPostExecute(String r){
            Log.d("controlG", "onPostExecute");
            pbar.setVisibility(View.INVISIBLE);

        }
        @Override
        protected String doInBackground(String... params){
            Log.d("controlG","doInBackground");

            InputStream foto = null;
            try {
                Connection con = connectionClass.CONN();        //Connection Object
                if (con == null) {
                    Log.d("controlG","Error in connection with SQL server");
                }
                else {
                    String query = "select * from Clientes_Fotos where id_cliente='"+idcliente+"'";
                    Statement stmt = con.createStatement();
                    ResultSet rs = stmt.executeQuery(query);
                    if (rs.next()) {
                        foto = rs.getBinaryStream("Foto");
                    }
                    // With no row, or a NULL Foto, both views stay as they are.
                    if (!(foto==null)) {
                        //si tiene foto
                        final Bitmap bm = BitmapFactory.decodeStream(foto);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                fotoIV.setImageBitmap(bm);
                                fotoTIV.setImageBitmap(bm);
                            }
                        });


                    }
                    Log.d("controlG","fin query");
                }
            }
            catch (Exception ex) {
                Log.d("controlG","Exceptions (CA001): " + ex.toString());
                runOnUiThread(new Runnable() {
                    public void run() {
                        pbar.setVisibility(View.INVISIBLE);
                    }
                });
            }
            return z;
        }
    }
    /**
     * Replaces the client's stored photo with params[0]: it deletes the client's rows, then
     * inserts the bitmap as JPEG at quality 85 as row number 1. Progress shows while it runs, and
     * a toast appears only on failure.
     */
    public class fotoUpdate extends AsyncTask<Bitmap,String,String> {
        String z;
        @Override
        protected void onPreExecute(){
            Log.d("controlG", "fotoUpdate onPreExecute");
            pbar.setVisibility(View.VISIBLE);
        }
        @Override
        protected void onPostExecute(String r){
            Log.d("controlG", "fotoUpdate onPostExecute");
            pbar.setVisibility(View.INVISIBLE);
        }
        @Override
        protected String doInBackground(Bitmap... params){
            Log.d("controlG","fotoUpdate doInBackground");

            Connection con = null;
            try {
                con = connectionClass.CONN();        //Connection Object
                if (con == null) {
                    Log.d("controlG","Error in connection with SQL server");
                }
                else {
                    // DELETE
                    String query = "delete from Clientes_Fotos where Id_Cliente='"+idcliente+"'";
                    // The delete and the insert run in one transaction. If the insert fails, it is
                    // rolled back and the old photo stays.
                    con.setAutoCommit(false);
                    PreparedStatement stmt = con.prepareStatement(query);
                    stmt.executeUpdate();

                    // INSERT
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // Compression runs inside the open transaction, so anything that throws before
                    // the commit also undoes the delete.
                    params[0].compress(Bitmap.CompressFormat.JPEG, 85, stream);
                    byte[] byteArray = stream.toByteArray();

                    query = "insert into Clientes_Fotos (Id_Cliente, Nro, Foto) VALUES(?,?,?)";
                    stmt = con.prepareStatement(query);

                    stmt.setInt(1,idcliente);  	                //@Id_Cliente
                    stmt.setInt(2,1); 	                        //@Nro
                    stmt.setBytes(3, byteArray);                //@Foto
                    stmt.executeUpdate();
                    // The commit makes the delete and the insert visible together.
                    con.commit();

                    stmt.close();
                    Log.d("controlG","fin query");
                }
            }
            catch (Exception ex) {
                Log.d("controlG","Exceptions (CA003): " + ex.toString());
                try {
                    // Rolls back only when a connection was obtained; a failing rollback is logged
                    // and ignored.
                    if (con != null) con.rollback();
                } catch (Exception e) {
                    Log.d("controlG","rollback: " + e.toString());
                }
                runOnUiThread(new Runnable() {
                    public void run() {
                        pbar.setVisibility(View.INVISIBLE);
                        Toast.makeText(context,"No se pudo guardar la foto.",Toast.LENGTH_LONG).show();
                    }
                });
            }
            return z;
        }
    }
//endregion

    private String procesarFechaHora (String ff) {
        // An empty string gives an empty result; null throws, and a non-empty value shorter than
        // 19 characters makes substring throw.
        if (ff.equals(""))
            return "";
        // Reads fixed positions: characters 0-3 year, 5-6 month, 8-9 day, 11-12 hour, 14-15 minute
        // and 17-18 second, skipping the separators. The result is day/month/year, a newline, then
        // hour:minute:second; anything after position 19, such as fractional seconds, is dropped.
        String anio = ff.substring(0,4);
        String mes = ff.substring(5,7);
        String dia = ff.substring(8,10);
        String hora = ff.substring(11,13);
        String min = ff.substring(14,16);
        String seg = ff.substring(17,19);
        return dia+"/"+mes+"/"+anio+"\n" + hora+":"+min+":"+seg;
    }
}

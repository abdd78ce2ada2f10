/*
 * Hosts a web portal in a WebView and connects its JavaScript to native barcode scanning and
 * Bluetooth receipt printing. onCreate sets up the WebView, registers the two bridges and loads
 * the login page. It also arms an inactivity timer that every touch or user interaction restarts;
 * when the timer fires, cookies are cleared and the login page is reloaded. Pull-to-refresh and
 * the back button both treat any URL containing "login" as the login page. Printing picks a paired
 * device on the UI thread, then builds ESC/POS formatted text and prints it on a worker thread; if
 * that fails, the stored printer address is dropped.
 */
package com.valsavan.mudhalsystem;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dantsu.escposprinter.EscPosPrinter;
import com.dantsu.escposprinter.connection.bluetooth.BluetoothConnection;
import com.dantsu.escposprinter.textparser.PrinterTextParserImg;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;

import org.json.JSONObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends AppCompatActivity {
    private WebView myWebView;
    private SwipeRefreshLayout swipeRefreshLayout;
    
    /**
     * 3 * 60 * 1000 = 180000 ms, three minutes of no interaction before performAutoLogout runs.
     */
    private final long INACTIVITY_TIMEOUT = 3 * 60 * 1000; 
    /**
     * Both this and logoutRunnable are created near the end of onCreate, and startInteractionTimer
     * uses both, so they must exist before the first call to it.
     */
    private Handler handler;
    private Runnable logoutRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

         // MINTA IJIN BLUETOOTH & LOKASI SESUAI VERSI ANDROID
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On Android 12 (API S) and above, Bluetooth connect and scan are runtime permissions,
            // so they are requested with fine location; older versions only ask for location.
            requestPermissions(new String[]{
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION
            }, 100);
        } else {
            requestPermissions(new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION
            }, 100);
        }

        myWebView = findViewById(R.id.myWebView);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        WebSettings webSettings = myWebView.getSettings();
        // JavaScript must be on for the page to call AndroidScanner and AndroidPrinter and for the
        // scanner to call processScannedBarcode back.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        // The portal session lives in these cookies; performAutoLogout ends it by removing them.
        CookieManager.getInstance().setAcceptCookie(true);

        // LOGIKA REFRESH: KEMBALI KE HALAMAN LOGIN
        swipeRefreshLayout.setOnRefreshListener(() -> {
            // Clearing history before reloading login leaves back navigation with no pages from
            // the previous session.
            myWebView.clearHistory(); // Hapus memori navigasi depan/belakang
            myWebView.loadUrl("https://portal.example/app/partner/login.php");
        });

        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Stops the refresh spinner after any page load, whether or not a swipe started
                // it.
                swipeRefreshLayout.setRefreshing(false);
                
                // TARIK-UNTUK-REFRESH HANYA AKTIF DI HALAMAN LOGIN
                if (url != null && url.contains("login")) {
                    swipeRefreshLayout.setEnabled(true);
                } else {
                    swipeRefreshLayout.setEnabled(false);
                }
            }

    // TAMPILKAN HALAMAN ERROR KONEKSI, DENGAN BASE URL LOGIN AGAR BISA DITARIK UNTUK REFRESH
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                swipeRefreshLayout.setRefreshing(false);
                // Only a failed main page load is replaced by the error page; failed images,
                // scripts or frames leave the current page as it is.
                if (request.isForMainFrame()) {
                    String errorPageHtml = "<!DOCTYPE html><html><head>" +
                            "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">" +
                            "<style>" +
                            "body { margin:0; padding:0; background-color:#F0F4F8; font-family:-apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, Helvetica, Arial, sans-serif; display:flex; justify-content:center; align-items:center; height:100vh; text-align:center; }" +
                            ".card { background:#FFFFFF; padding:40px 30px; border-radius:24px; box-shadow:0 10px 40px rgba(0,0,0,0.08); max-width:75%; }" +
                            // IKON 90px DENGAN WARNA MERAH LEMBUT (#FF6B6B)
                            ".icon { width:90px; height:90px; fill:#FF6B6B; margin-bottom:20px; }" +
                            "h2 { font-size:24px; color:#2D3748; margin:0 0 12px; font-weight:700; }" +
                            "p { font-size:15px; color:#718096; margin:0 0 25px; line-height:1.6; }" +
                            ".swipe-hint { margin-top:10px; font-size:14px; font-weight:600; color:#3182CE; animation:bounce 2s infinite; display:flex; flex-direction:column; align-items:center; gap:8px;}" +
                            ".arrow { font-size: 20px; }" +
                            // ANIMASI BOUNCE NAIK TURUN
                            "@keyframes bounce { 0%, 20%, 50%, 80%, 100% {transform: translateY(0);} 40% {transform: translateY(-10px);} 60% {transform: translateY(-5px);} }" +
                            "</style></head><body>" +
                            "<div class=\"card\">" +
                            // IKON VEKTOR KONEKSI TERPUTUS
                            "<svg class=\"icon\" xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 24 24\"><path d=\"M23.64 7c-.45-.34-4.93-4-11.64-4-1.5 0-2.89.19-4.15.48L18.18 13.8 23.64 7zm-6.6 8.22L3.27 1.44 2 2.72l2.05 2.06C1.91 5.76.59 6.82.36 7l11.63 14.49.01.01.01-.01 3.9-4.86 3.32 3.32 1.27-1.27-3.46-3.46z\"/></svg>" +
                            "<h2>Koneksi Terputus</h2>" +
                            "<p>Sesi telah berakhir atau jaringan Anda tidak stabil.</p>" +
                            "<div class=\"swipe-hint\">" +
                            "<span class=\"arrow\">↓</span>Tarik layar ke bawah untuk memuat ulang" +
                            "</div>" +
                            "</div></body></html>";
                    view.loadDataWithBaseURL("https://portal.example/app/partner/login.php", errorPageHtml, "text/html", "UTF-8", null);
                }
            }
        });

        myWebView.setWebChromeClient(new WebChromeClient());
        // The second arguments become global objects in the page's JavaScript, for example
        // AndroidPrinter.printReceipt(text); renaming them breaks the page's calls.
        myWebView.addJavascriptInterface(new ScannerInterface(), "AndroidScanner");
        myWebView.addJavascriptInterface(new PrinterInterface(), "AndroidPrinter");
        // The first load comes after the clients and bridges are set, so it already has all of
        // them.
        myWebView.loadUrl("https://portal.example/app/partner/login.php");

        // Returning false lets the WebView still handle the touch; the listener only restarts the
        // timer.
        myWebView.setOnTouchListener((v, event) -> {
            startInteractionTimer();
            return false;
        });

        handler = new Handler();
        logoutRunnable = new Runnable() { @Override public void run() { performAutoLogout(); } };
        // First arming of the timer, so the logout also fires if the user never touches the
        // screen.
        startInteractionTimer();

        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                String currentUrl = myWebView.getUrl();
                
                // JIKA DI HALAMAN LOGIN, ATAU JIKA TIDAK BISA GO BACK, PINDAHKAN APLIKASI KE BELAKANG
                if (currentUrl != null && currentUrl.contains("login")) {
                    moveTaskToBack(true); 
                } else if (myWebView.canGoBack()) {
                    myWebView.goBack();
                } else {
                    moveTaskToBack(true);
                }
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    @Override
    public void onUserInteraction() { super.onUserInteraction(); startInteractionTimer(); }
    @Override
    protected void onDestroy() { handler.removeCallbacks(logoutRunnable); super.onDestroy(); }
    /**
     * Removing before posting keeps at most one pending logout; each call moves the deadline to
     * three minutes from now.
     */
    private void startInteractionTimer() { handler.removeCallbacks(logoutRunnable); handler.postDelayed(logoutRunnable, INACTIVITY_TIMEOUT); }
    private void performAutoLogout() {
        // removeAllCookies works asynchronously and its callback is not guaranteed to be on the UI
        // thread, so the WebView calls are posted with runOnUiThread; flush writes the removal to
        // storage.
        CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
            @Override public void onReceiveValue(Boolean value) {
                CookieManager.getInstance().flush();
                runOnUiThread(() -> {
                    // JUGA HAPUS RIWAYATNYA SAAT AUTO LOGOUT
                    myWebView.clearHistory();
                    myWebView.loadUrl("https://portal.example/app/partner/login.php");
                    Toast.makeText(MainActivity.this, "Sesi habis, silakan login kembali.", Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    public class ScannerInterface {
        @JavascriptInterface public void openCamera() {
            runOnUiThread(() -> {
                // JSONObject.quote turns the raw value into a JavaScript string literal, so a
                // value such as a"b reaches the page as the text a"b instead of breaking the call.
                GmsBarcodeScanning.getClient(MainActivity.this).startScan()
                .addOnSuccessListener(barcode -> {
                    // ISI BARCODE DIKUTIP SEBAGAI STRING JS AGAR TIDAK DIEKSEKUSI SEBAGAI KODE
                    myWebView.evaluateJavascript("javascript:processScannedBarcode(" + JSONObject.quote(barcode.getRawValue()) + ")", null);
                })
                .addOnFailureListener(e -> Toast.makeText(MainActivity.this, "Scan dibatalkan", Toast.LENGTH_SHORT).show());
            });
        }
    }

   // FITUR CETAK BLUETOOTH & QR CODE TERPISAH DI KERTAS
    public class PrinterInterface {
        /**
         * Finds the printer on the UI thread, using the remembered address or asking the user,
         * then hands the connection and text to prosesCetak.
         */
        @JavascriptInterface public void printReceipt(String receiptText) {
            runOnUiThread(() -> {
                try {
                    // MENGGUNAKAN ADAPTER BLUETOOTH BAWAAN ANDROID
                    android.bluetooth.BluetoothAdapter adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
                    
                    // A null adapter means the device has no Bluetooth.
                    if (adapter == null || !adapter.isEnabled()) {
                        Toast.makeText(MainActivity.this, "Nyalakan Bluetooth HP Anda terlebih dahulu!", Toast.LENGTH_LONG).show();
                        return;
                    }

                    java.util.Set<android.bluetooth.BluetoothDevice> pairedDevices = adapter.getBondedDevices();
                    if (pairedDevices == null || pairedDevices.size() == 0) {
                        Toast.makeText(MainActivity.this, "Tidak ada printer Bluetooth yang di-Pairing.", Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Copying to a list fixes an order, so the dialog's index `which` maps to the
                    // same device as deviceNames at that index.
                    java.util.List<android.bluetooth.BluetoothDevice> deviceList = new java.util.ArrayList<>(pairedDevices);
                    final android.content.SharedPreferences prefs = getSharedPreferences("MudhalApp", MODE_PRIVATE);
                    // Missing until the user first picks a printer; then null, and the dialog is
                    // shown.
                    String savedPrinterMac = prefs.getString("printer_mac", null);

                    android.bluetooth.BluetoothDevice selectedDevice = null;
                    // If the saved address is no longer paired, the loop finds nothing and the
                    // dialog is shown again.
                    if (savedPrinterMac != null) {
                        for (android.bluetooth.BluetoothDevice d : deviceList) {
                            if (d.getAddress().equals(savedPrinterMac)) {
                                selectedDevice = d; break;
                            }
                        }
                    }

                    if (selectedDevice != null) {
                        prosesCetak(new BluetoothConnection(selectedDevice), receiptText);
                    } else {
                        String[] deviceNames = new String[deviceList.size()];
                        for (int i = 0; i < deviceList.size(); i++) {
                            deviceNames[i] = deviceList.get(i).getName();
                        }

                        new AlertDialog.Builder(MainActivity.this)
                            .setTitle("Pilih Printer Kasir")
                            .setItems(deviceNames, (dialog, which) -> {
                                android.bluetooth.BluetoothDevice pickedDevice = deviceList.get(which);
                                // Storing the address lets later prints skip the dialog until a
                                // print failure removes it.
                                prefs.edit().putString("printer_mac", pickedDevice.getAddress()).apply();
                                prosesCetak(new BluetoothConnection(pickedDevice), receiptText);
                            })
                            .show();
                    }

                } catch (Exception e) {
                    // Reports errors raised while finding the device; errors during printing
                    // happen on the worker thread and are handled inside prosesCetak.
                    Toast.makeText(MainActivity.this, "Error Sistem Bluetooth: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        }

        private void prosesCetak(BluetoothConnection printerConnection, String receiptText) {
            Toast.makeText(MainActivity.this, "Mencetak ke " + printerConnection.getDevice().getName() + "...", Toast.LENGTH_SHORT).show();
            
            // Downloading the logo and talking to the printer are blocking I/O, so they run on a
            // new thread instead of the UI thread.
            new Thread(() -> {
                try {
                    // TANGKAP DATA
                    String contentUtama = receiptText;
                    
                    // Each tag is read only from its first match, and String.replace removes every
                    // identical copy of that matched text. The lazy group stops at the first
                    // closing tag, and "." does not cross a newline, so the tag must sit on one
                    // line. For example, "[LOGO]u[/LOGO]\nItem" gives logoUrl "u" and leaves
                    // "\nItem".
                    Pattern pLogo = Pattern.compile("\\[LOGO\\](.*?)\\[/LOGO\\]");
                    Matcher mLogo = pLogo.matcher(contentUtama);
                    String logoUrl = "";
                    if (mLogo.find()) {
                        logoUrl = mLogo.group(1);
                        contentUtama = contentUtama.replace(mLogo.group(0), "");
                    }

                    Pattern pBrand = Pattern.compile("\\[BRAND\\](.*?)\\[/BRAND\\]");
                    Matcher mBrand = pBrand.matcher(contentUtama);
                    String brand = "";
                    if (mBrand.find()) {
                        // Brand text is printed in upper case with surrounding spaces removed.
                        brand = mBrand.group(1).toUpperCase().trim();
                        contentUtama = contentUtama.replace(mBrand.group(0), "");
                    }

                    Pattern pQr = Pattern.compile("\\[QR\\](.*?)\\[/QR\\]");
                    Matcher mQr = pQr.matcher(contentUtama);
                    String qrData = "";
                    if (mQr.find()) {
                        qrData = mQr.group(1);
                        contentUtama = contentUtama.replace(mQr.group(0), "");
                    }

                    // PRINTER 203 DPI, LEBAR CETAK 48MM, 32 KARAKTER PER BARIS
                    EscPosPrinter printer = new EscPosPrinter(printerConnection, 203, 48f, 32);
                    
                    // Assembled in a fixed order: logo, brand, body, then QR.
                    String finalCetak = "";

                    if(!logoUrl.isEmpty()){
                        try{
                            java.net.URL url = new java.net.URL(logoUrl);
                            java.net.HttpURLConnection connection = (java.net.HttpURLConnection) url.openConnection();
                            connection.setDoInput(true);
                            connection.connect();
                            java.io.InputStream input = connection.getInputStream();
                            android.graphics.Bitmap myBitmap = android.graphics.BitmapFactory.decodeStream(input);
                            input.close();
                            connection.disconnect();
                            
                            if(myBitmap != null){
                                // PERKECIL LOGO KE LEBAR 140 PIKSEL
                                int targetWidth = 140; 
                                // Keeps the aspect ratio: a 280x100 image becomes 140 wide and 100
                                // * (140/280) = 50 high.
                                int targetHeight = (int) (myBitmap.getHeight() * ((float)targetWidth / myBitmap.getWidth()));
                                android.graphics.Bitmap resized = android.graphics.Bitmap.createScaledBitmap(myBitmap, targetWidth, targetHeight, true);
                                
                                // WADAH BALIKAN BERBENTUK BITMAP & BIAR KANVAS PUTIH
                                android.graphics.Bitmap centeredBmp = android.graphics.Bitmap.createBitmap(targetWidth, targetHeight, android.graphics.Bitmap.Config.ARGB_8888);
                                android.graphics.Canvas canvas = new android.graphics.Canvas(centeredBmp);
                                // A new ARGB_8888 bitmap starts transparent, so painting it white
                                // first makes transparent parts of the logo print as blank paper.
                                canvas.drawColor(android.graphics.Color.WHITE); // Latar putih
                                canvas.drawBitmap(resized, 0, 0, null);

                                // The image is embedded as hex inside an img tag, and [C] centres
                                // it.
                                String imgHex = PrinterTextParserImg.bitmapToHexadecimalString(printer, new android.graphics.drawable.BitmapDrawable(getResources(), centeredBmp));
                                finalCetak += "[C]<img>" + imgHex + "</img>\n";
                            }
                        }catch(Exception e){ e.printStackTrace(); }
                    }

                    if(!brand.isEmpty()){
                        // Brands of up to 14 characters use the big font, for example "TOKO" (4
                        // characters); longer names print bold at normal size.
                        if (brand.length() <= 14) {
                            finalCetak += "[C]<font size='big'>" + brand + "</font>\n";
                        } else {
                            finalCetak += "[C]<b>" + brand + "</b>\n";
                        }
                    }

                    // HAPUS BARIS KOSONG DI AWAL DAN AKHIR TEKS
                    if (contentUtama.startsWith("\n")) contentUtama = contentUtama.substring(1);
                    // Only one newline is removed at each end; tag removal often leaves one, as in
                    // "\nItem" becoming "Item".
                    if (contentUtama.endsWith("\n")) contentUtama = contentUtama.substring(0, contentUtama.length() - 1);
                    
                    // MEMBUAT TEKS ITEM SELALU RATA KIRI
                    contentUtama = contentUtama.replace("\n", "\n[L]");
                    // The replace above adds [L] after every newline and this adds it to the first
                    // line, so "A\nB" becomes "[L]A\n[L]B".
                    finalCetak += "[L]" + contentUtama;

                    // The leading newline ends the last body line, so the QR code starts on its
                    // own centred line.
                    if (!qrData.isEmpty()) {
                        // QR CODE DI BARIS TERPISAH, DI TENGAH, UKURAN 14
                        finalCetak += "\n[C]<qrcode size='14'>" + qrData + "</qrcode>\n";
                    }

                    printer.printFormattedText(finalCetak);
                    // Disconnects after each receipt, so every print opens a fresh connection.
                    printer.disconnectPrinter();
                    
                    runOnUiThread(() -> Toast.makeText(MainActivity.this, "Struk BERHASIL dicetak!", Toast.LENGTH_SHORT).show());
                } catch (Exception ex) {
                    // Any failure to connect or print disconnects and forgets the saved printer,
                    // so the next printReceipt call shows the picker again.
                    try { printerConnection.disconnect(); } catch (Exception e) { e.printStackTrace(); }
                    android.content.SharedPreferences prefs = getSharedPreferences("MudhalApp", MODE_PRIVATE);
                    prefs.edit().remove("printer_mac").apply(); 
                    runOnUiThread(() -> Toast.makeText(MainActivity.this, "Printer terputus! Silakan klik cetak lagi.", Toast.LENGTH_LONG).show());
                }
            }).start();
        }
    }
}

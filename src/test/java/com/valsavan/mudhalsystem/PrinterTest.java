package com.valsavan.mudhalsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrinterTest {
    private static final String MAC = "00:11:22:33:44:55";

    private MainActivity.PrinterInterface bridge;
    private SharedPreferences prefs;
    private BluetoothAdapter adapter;
    private BluetoothSocket socket;
    private final PipedInputStream printed = new PipedInputStream(1 << 20);

    @Before
    public void setUp() throws IOException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = (MainActivity.PrinterInterface) shadowOf((WebView) activity.findViewById(R.id.myWebView)).getJavascriptInterface("AndroidPrinter");
        prefs = activity.getSharedPreferences("MudhalApp", 0);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance(MAC);
        shadowOf(printer).setName("Kasir58");
        shadowOf(adapter).setBondedDevices(Set.of(printer));
        socket = printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        shadowOf(socket).setOutputStream(new PipedOutputStream(printed));
    }

    private String print(String receipt) throws InterruptedException {
        bridge.printReceipt(receipt);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) {
            assertEquals("Kasir58", shadowOf(dialog).getItems()[0]);
            shadowOf(dialog).clickOnItem(0);
        }
        for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast().startsWith("Mencetak ke Kasir58"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void printsAFullReceiptOnThePickedPrinterAndRemembersIt() throws Exception {
        Bitmap logo = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.BLACK);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        logo.compress(Bitmap.CompressFormat.PNG, 100, png);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/logo.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        String receipt = "[LOGO]http://127.0.0.1:" + server.getAddress().getPort() + "/logo.png[/LOGO][BRAND]Toko Mudhal[/BRAND]\n"
                + "Nasi Goreng 2x 30.000\nTotal 30.000\n[QR]INV-0001[/QR]";
        try {
            assertEquals("Struk BERHASIL dicetak!", print(receipt));
        } finally {
            server.stop(0);
        }
        assertEquals(MAC, prefs.getString("printer_mac", null));
        String bytes = new String(printed.readNBytes(printed.available()), StandardCharsets.ISO_8859_1);
        assertTrue(bytes.contains("\u001dv0\u0000\u0012\u0000F\u0000" + "\u00ff".repeat(17))); // 140 x 70 dots, black
        assertTrue(bytes.contains("TOKO MUDHAL"));
        assertTrue(bytes.contains("\u001d!\u0011")); // the brand in double size
        assertTrue(bytes.contains("Nasi Goreng 2x 30.000\n"));
        assertTrue(bytes.contains("\u001d(k\u0003\u00001C\u000e")); // QR code size 14
        assertTrue(bytes.contains("INV-0001"));

        ShadowAlertDialog.reset();
        ShadowBluetoothDevice.reset(); // a new link gets a new socket
        assertEquals("Struk BERHASIL dicetak!", print("Total 10.000"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void nothingPrintsWithBluetoothOffOrNoPairedPrinter() {
        shadowOf(adapter).setEnabled(false);
        bridge.printReceipt("Total 10.000");
        assertEquals("Nyalakan Bluetooth HP Anda terlebih dahulu!", ShadowToast.getTextOfLatestToast());
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Collections.emptySet());
        bridge.printReceipt("Total 10.000");
        assertEquals("Tidak ada printer Bluetooth yang di-Pairing.", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void anUnreachablePrinterIsForgotten() throws Exception {
        prefs.edit().putString("printer_mac", MAC).commit();
        shadowOf(socket).setConnectException(new IOException("unreachable"));
        socket.close();
        assertEquals("Printer terputus! Silakan klik cetak lagi.", print("Total 10.000"));
        assertFalse(prefs.contains("printer_mac"));
    }
}

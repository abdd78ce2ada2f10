/*
 * Stand-in for the ESC/POS Bluetooth printer library that MainActivity was written against, which no
 * registry here serves. Prints its formatted text: a line starts with [L], [C] or [R]; <b> and
 * <font size='big'> style text, <qrcode size='N'> and <img> (from PrinterTextParserImg) print a QR code
 * and a picture. The ESC/POS bytes are made by escpos-coffee.
 */
package com.dantsu.escposprinter;

import com.dantsu.escposprinter.connection.bluetooth.BluetoothConnection;
import com.github.anastaciocintra.escpos.EscPos;
import com.github.anastaciocintra.escpos.EscPosConst.Justification;
import com.github.anastaciocintra.escpos.Style;
import com.github.anastaciocintra.escpos.Style.FontSize;
import com.github.anastaciocintra.escpos.barcode.QRCode;
import com.github.anastaciocintra.escpos.image.BitonalThreshold;
import com.github.anastaciocintra.escpos.image.CoffeeImage;
import com.github.anastaciocintra.escpos.image.EscPosImage;
import com.github.anastaciocintra.escpos.image.RasterBitImageWrapper;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EscPosPrinter {
    private static final Pattern QR = Pattern.compile("<qrcode size='(\\d+)'>(.*)</qrcode>");
    private static final Pattern IMG = Pattern.compile("<img>(\\p{XDigit}+)</img>");
    /**
     * Only <b> and <font> are styled here. Any other tag the DantSu library supports, such as <u>
     * for underline, prints as literal text in this stub.
     */
    private static final Pattern TAG = Pattern.compile("<(/?)(b|font)[^>]*>");

    private final BluetoothConnection connection;
    private final EscPos escpos;

    /**
     * The DPI, paper width and characters per line are ignored in this stub, whereas the DantSu
     * library uses them to lay out text and size images.
     */
    public EscPosPrinter(BluetoothConnection connection, int printerDpi, float printerWidthMM, int printerNbrCharactersPerLine) throws IOException {
        this.connection = connection;
        escpos = new EscPos(connection.connect());
    }

    public void printFormattedText(String text) throws IOException {
        for (String line : text.split("\n")) {
            boolean aligned = line.matches("\\[[LCR]\\].*");
            char align = aligned ? line.charAt(1) : 'L';
            Justification justification = align == 'C' ? Justification.Center : align == 'R' ? Justification.Right : Justification.Left_Default;
            String content = aligned ? line.substring(3) : line;
            Matcher qr = QR.matcher(content), img = IMG.matcher(content), tag = TAG.matcher(content);
            if (qr.matches()) {
                escpos.write(new QRCode().setSize(Integer.parseInt(qr.group(1))).setJustification(justification), qr.group(2));
            } else if (img.matches()) {
                escpos.write(new RasterBitImageWrapper().setJustification(justification), new EscPosImage(HexImage.parse(img.group(1)), new BitonalThreshold()));
            } else {
                Style style = new Style().setJustification(justification);
                int start = 0;
                while (tag.find()) {
                    escpos.write(style, content.substring(start, tag.start()));
                    boolean open = tag.group(1).isEmpty();
                    if (tag.group(2).equals("b")) {
                        style.setBold(open);
                    } else {
                        FontSize size = open && tag.group().contains("big") ? FontSize._2 : FontSize._1;
                        style.setFontSize(size, size);
                    }
                    start = tag.end();
                }
                escpos.writeLF(style, content.substring(start));
            }
        }
        escpos.flush();
    }

    public void disconnectPrinter() throws IOException {
        connection.disconnect();
    }

    /** The picture of an <img> tag: black where PrinterTextParserImg set a bit, white elsewhere. */
    private static class HexImage implements CoffeeImage {
        private final byte[] bits;
        private final int rowBytes, left, top, width, height;

        private HexImage(byte[] bits, int rowBytes, int left, int top, int width, int height) {
            this.bits = bits;
            this.rowBytes = rowBytes;
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
        }

        static HexImage parse(String hex) {
            int width = Integer.parseInt(hex.substring(0, 4), 16), rowBytes = (width + 7) / 8;
            byte[] bits = new byte[hex.length() / 2 - 2];
            for (int i = 0; i < bits.length; i++) {
                bits[i] = (byte) Integer.parseInt(hex.substring(4 + 2 * i, 6 + 2 * i), 16);
            }
            return new HexImage(bits, rowBytes, 0, 0, width, bits.length / rowBytes);
        }

        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }

        @Override
        public CoffeeImage getSubimage(int x, int y, int w, int h) {
            return new HexImage(bits, rowBytes, left + x, top + y, w, h);
        }

        @Override
        public int getRGB(int x, int y) {
            int column = left + x;
            boolean dark = (bits[(top + y) * rowBytes + column / 8] >> (7 - column % 8) & 1) == 1;
            return dark ? 0xFF000000 : 0xFFFFFFFF;
        }
    }
}

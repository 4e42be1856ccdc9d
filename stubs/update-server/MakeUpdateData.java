// Builds the stand-in update server's data (stubs/update-server/) from its parts:
//   fw/firmware/ultrans-ota-1.5.2.llc1   a firmware package in the .llc1 layout FirmwarePackage.parse reads
//   fw/firmware/latest.json              its release line (sha256 and size of the bytes written above)
//   ota/radarwash-servis-0.2.11.apk      a few bytes standing in for the APK (no APK is built here)
//   radarwash/app-latest.json            the app release (AppRelease.parse), sha256 and size of that file
// Run from the repo: java stubs/update-server/MakeUpdateData.java stubs/update-server
// Little-endian fields, as the Cortex-M card reads them. The signature block (USIG) has the layout
// OtaSignature reads; its 64 bytes are SHA-512 of the signed bytes, NOT an Ed25519 signature: the
// app checks only the block's structure, a real card's bootloader would refuse it.
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.zip.CRC32;

public class MakeUpdateData {
    static final String FAMILY = "ULTRANS:OTA", VERSION = "1.5.2";
    static final int VER_CODE = (1 << 16) | (5 << 8) | 2, MIN_APP = 12;
    static final long APP_BASE = 0x4000, SP = 0x20007F00L;

    public static void main(String[] args) throws Exception {
        Path dir = Path.of(args.length > 0 ? args[0] : "stubs/update-server");

        // image body: vector table (SP, Reset), "family version" text, a `b .` loop, erased flash 0xFF
        byte[] body = new byte[256];
        java.util.Arrays.fill(body, (byte) 0xFF);
        le32(body, 0, SP);
        le32(body, 4, APP_BASE + 0xC0 | 1);
        byte[] text = (FAMILY + " " + VERSION + "\0").getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(text, 0, body, 0x40, text.length);
        body[0xC0] = (byte) 0xFE; body[0xC1] = (byte) 0xE7;

        // signature block: body, 0xFF up to 64 B, 'USIG' kind=1 key_id seq sig[64], 0xFF up to 64 B
        int off = (body.length + 63) / 64 * 64;
        int end = off + 80, pad = (64 - end % 64) % 64;
        byte[] img = new byte[end + pad];
        java.util.Arrays.fill(img, (byte) 0xFF);
        System.arraycopy(body, 0, img, 0, body.length);
        System.arraycopy("USIG".getBytes(StandardCharsets.US_ASCII), 0, img, off, 4);
        le32(img, off + 4, 1);
        System.arraycopy("STUB".getBytes(StandardCharsets.US_ASCII), 0, img, off + 8, 4);
        le32(img, off + 12, 1);
        MessageDigest sha512 = MessageDigest.getInstance("SHA-512");
        sha512.update(img, 0, off + 16);
        System.arraycopy(sha512.digest(), 0, img, off + 16, 64);

        byte[] manifest = ("{\"family\":\"" + FAMILY + "\",\"version\":\"" + VERSION
                + "\",\"minAppVersionCode\":" + MIN_APP + "}").getBytes(StandardCharsets.UTF_8);

        byte[] hdr = new byte[128];
        System.arraycopy("LLC1PKG\u001a".getBytes(StandardCharsets.US_ASCII), 0, hdr, 0, 8);
        le16(hdr, 8, 1);                       // fmt
        le16(hdr, 10, 128);                    // header length
        le32(hdr, 12, manifest.length);
        le32(hdr, 16, body.length);            // image length before the signature block
        le32(hdr, 20, VER_CODE);
        le32(hdr, 24, crc32(img, 0, img.length));
        le16(hdr, 28, crc16Modbus(FAMILY.getBytes(StandardCharsets.UTF_8)));
        le16(hdr, 30, 64);                     // block size
        System.arraycopy(sha256(img, img.length), 0, hdr, 32, 32);
        le16(hdr, 64, 0);                      // header signature kind: the block in the image carries it
        le16(hdr, 66, 0);                      // signature length after the image
        System.arraycopy(VERSION.getBytes(StandardCharsets.US_ASCII), 0, hdr, 68, VERSION.length());
        System.arraycopy(FAMILY.getBytes(StandardCharsets.US_ASCII), 0, hdr, 84, FAMILY.length());
        le32(hdr, 116, MIN_APP);
        le32(hdr, 120, crc32(hdr, 0, 120));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(hdr); out.write(manifest); out.write(img);
        out.write(sha256(out.toByteArray(), out.size()));
        byte[] pkg = out.toByteArray();

        String pkgName = "ultrans-ota-" + VERSION + ".llc1";
        write(dir.resolve("fw/firmware/" + pkgName), pkg);
        write(dir.resolve("fw/firmware/latest.json"), ("{\n  \"family\": \"" + FAMILY + "\",\n  \"version\": \"" + VERSION
                + "\",\n  \"url\": \"https://updates.example/fw/firmware/" + pkgName + "\",\n  \"sha256\": \""
                + hex(sha256(pkg, pkg.length)) + "\",\n  \"size\": " + pkg.length
                + ",\n  \"channel\": \"product\",\n  \"minAppVersionCode\": " + MIN_APP + "\n}\n").getBytes(StandardCharsets.UTF_8));

        byte[] apk = "Stand-in for the RadarWash Servis 0.2.11 APK (versionCode 15); no APK is built here.\n"
                .getBytes(StandardCharsets.UTF_8);
        write(dir.resolve("ota/radarwash-servis-0.2.11.apk"), apk);
        write(dir.resolve("radarwash/app-latest.json"), ("{\n  \"package\": \"tr.com.aldalia.radarwash.servis\",\n"
                + "  \"versionCode\": 15,\n  \"versionName\": \"0.2.11\",\n"
                + "  \"apk\": \"https://updates.example/ota/radarwash-servis-0.2.11.apk\",\n  \"sha256\": \""
                + hex(sha256(apk, apk.length)) + "\",\n  \"size\": " + apk.length
                + ",\n  \"minSupportedVersionCode\": 10\n}\n").getBytes(StandardCharsets.UTF_8));
    }

    static void le16(byte[] b, int at, int v) { b[at] = (byte) v; b[at + 1] = (byte) (v >> 8); }

    static void le32(byte[] b, int at, long v) {
        ByteBuffer.wrap(b, at, 4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) v);
    }

    static long crc32(byte[] b, int from, int to) { CRC32 c = new CRC32(); c.update(b, from, to - from); return c.getValue(); }

    static int crc16Modbus(byte[] data) {
        int crc = 0xFFFF;
        for (byte x : data) {
            crc ^= x & 0xFF;
            for (int i = 0; i < 8; i++) crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
        }
        return crc;
    }

    static byte[] sha256(byte[] b, int len) throws Exception {
        MessageDigest d = MessageDigest.getInstance("SHA-256"); d.update(b, 0, len); return d.digest();
    }

    static String hex(byte[] b) { return HexFormat.of().formatHex(b); }

    static void write(Path p, byte[] b) throws Exception { Files.createDirectories(p.getParent()); Files.write(p, b); }
}

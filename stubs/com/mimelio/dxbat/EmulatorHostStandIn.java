package com.mimelio.dxbat;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for the emulator host that DeviceConnection links to (the real host is not at hand).
 * It listens on a port of this machine (first argument, default 8001), takes one app at a time,
 * decodes and prints each frame it receives ('>', length = size - 2, type code, fields) and
 * answers each with '>', 1, the frame's type code, which releases the app's next frame.
 * Start: java -cp target/classes com.mimelio.dxbat.EmulatorHostStandIn 8001
 */
public class EmulatorHostStandIn {

    public static void main(String[] args) throws Exception {
        ServerSocket server = new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 8001);
        System.out.println("emulator host stand-in listening on port " + server.getLocalPort());
        while (true) {
            try (Socket app = server.accept()) {
                System.out.println("app connected from " + app.getRemoteSocketAddress());
                DataInputStream in = new DataInputStream(app.getInputStream());
                OutputStream out = app.getOutputStream();
                while (true) {
                    int start = in.readUnsignedByte();
                    byte[] f = new byte[in.readUnsignedByte() + (start == 33 ? -2 : 0)];
                    in.readFully(f);
                    if (start == 33) {
                        System.out.println("keep-alive id=" + f[0]);
                        continue;
                    }
                    System.out.println(decode(f));
                    out.write(new byte[]{62, 1, f[0]});
                    out.flush();
                }
            } catch (EOFException e) {
                System.out.println("app closed the link");
            } catch (Exception e) {
                System.out.println("link lost: " + e);
            }
        }
    }

    private static int u16(byte[] f, int i) {
        return (f[i] & 255) << 8 | f[i + 1] & 255;
    }

    /** f holds the type code and the fields. */
    static String decode(byte[] f) {
        switch (f[0]) {
            case 3:
                return "ping";
            case 6:
                return "state posture=" + Posture.fromIndex(f[1]) + " site=" + AuscultationSite.fromIndex(f[2])
                        + " reflector=" + BodySite.forIndex(f[3]) + " x=" + (u16(f, 4) - 500) + " y=" + (u16(f, 6) - 500);
            case 7:
                return "text id=" + f[1] + " \"" + new String(f, 2, f.length - 2) + "\"";
            case 10:
                String table = "table start=" + f[1] + " values=";
                for (int i = 2; i < f.length; i += 2) table += (short) u16(f, i) + " ";
                return table.trim();
            case 11:
                return "axes x=" + (u16(f, 1) / 1000f - 4) + " y=" + (u16(f, 3) / 1000f - 4) + " z=" + (u16(f, 5) / 1000f - 4);
            case 12:
                String cal = "calibration first=";
                for (int i = 1; i < 7; i += 2) cal += (u16(f, i) / 10f - 3000) + " ";
                cal += "second=";
                for (int i = 7; i < 13; i += 2) cal += (u16(f, i) / 100f - 20) + " ";
                return cal.trim();
            case 14:
                return "levels level=" + ((f[1] << 24 | (f[2] & 255) << 16 | u16(f, 3)) / 100f) + " x=" + (u16(f, 5) / 1000f - 4)
                        + " y=" + (u16(f, 7) / 1000f - 4) + " z=" + (f[9] & 255) / 100f + " mode=" + f[10];
            default:
                return "frame type=" + f[0] + " of " + f.length + " bytes";
        }
    }
}

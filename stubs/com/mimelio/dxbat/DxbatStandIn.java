package com.mimelio.dxbat;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the DxBAT device, which cannot be had here: it plays the device's side of the SPP
 * link on the two streams of a socket (in the tests and the start command, Robolectric's Bluetooth
 * socket). It splits what the app writes into frames (0x3E, length, command byte, payload),
 * acknowledges each with a frame of its command byte alone, answers the version query (0x0C)
 * with its own version and mode, and sends the readings it is given in the same framing.
 */
public class DxbatStandIn implements Runnable
{
	/** The frames got from the app, in hex, in order. */
	public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	private final InputStream fromApp;
	private final OutputStream toApp;
	private final int[] version;
	/** Writes on its own thread, so that reading what the app sends never waits on the app. */
	private final ExecutorService writer = Executors.newSingleThreadExecutor(r ->
	{
		Thread thread = new Thread(r, "DxBAT stand-in writer");
		thread.setDaemon(true);
		return thread;
	});

	/** version: major, minor, mode (255 for none). */
	public DxbatStandIn(InputStream fromApp, OutputStream toApp, int... version)
	{
		this.fromApp = fromApp;
		this.toApp = toApp;
		this.version = version;
		Thread thread = new Thread(this, "DxBAT stand-in");
		thread.setDaemon(true);
		thread.start();
	}

	public void run()
	{
		try
		{
			while (true)
			{
				int start = fromApp.read();
				if (start < 0) return;
				if (start != 0x3E) continue;
				byte[] frame = new byte[fromApp.read()];
				frame[0] = 0x3E;
				frame[1] = (byte)frame.length;
				for (int i = 2; i < frame.length; i++) frame[i] = (byte)fromApp.read();
				received.add(hex(frame));
				send(frame[2]);
				if (frame[2] == 0x0C) send(0x0C, version[0], version[1], version[2]);
			}
		}
		catch (IOException | RuntimeException e)
		{
			// the app closed the link
		}
	}

	/** Blocks of one side: 0x0E, side (0 right, 1 left), one byte per block. */
	public void sendBlocks(boolean right, int... blocks)
	{
		int[] payload = new int[blocks.length + 1];
		payload[0] = right ? 0 : 1;
		System.arraycopy(blocks, 0, payload, 1, blocks.length);
		send(0x0E, payload);
	}

	/** The device's range: 0x0F, low, high. */
	public void sendRange(int low, int high)
	{
		send(0x0F, low, high);
	}

	/** Raw counts: 0x10, 1, each count a big-endian short. */
	public void sendRawCounts(int... counts)
	{
		send(0x10, shorts(1, counts));
	}

	/** Magnetic field x, y, z: 0x10, 2, each value times 10 as a big-endian short. */
	public void sendMagnetic(float x, float y, float z)
	{
		send(0x10, shorts(2, new int[]{Math.round(x * 10), Math.round(y * 10), Math.round(z * 10)}));
	}

	/** Gravity x, y, z, which starts a reading: 0x10, 3, each value times 10 as a big-endian short. */
	public void sendGravity(float x, float y, float z)
	{
		send(0x10, shorts(3, new int[]{Math.round(x * 10), Math.round(y * 10), Math.round(z * 10)}));
	}

	private static int[] shorts(int kind, int[] values)
	{
		int[] payload = new int[1 + 2 * values.length];
		payload[0] = kind;
		for (int i = 0; i < values.length; i++)
		{
			payload[1 + 2 * i] = values[i] >> 8;
			payload[2 + 2 * i] = values[i];
		}
		return payload;
	}

	private void send(int command, int... payload)
	{
		byte[] frame = new byte[3 + payload.length];
		frame[0] = 0x3E;
		frame[1] = (byte)frame.length;
		frame[2] = (byte)command;
		for (int i = 0; i < payload.length; i++) frame[3 + i] = (byte)payload[i];
		writer.execute(() ->
		{
			try
			{
				toApp.write(frame);
				toApp.flush();
			}
			catch (IOException e)
			{
				// the app closed the link
			}
		});
	}

	static String hex(byte[] bytes)
	{
		StringBuilder text = new StringBuilder();
		for (byte b : bytes) text.append(String.format("%02X ", b));
		return text.toString().trim();
	}
}

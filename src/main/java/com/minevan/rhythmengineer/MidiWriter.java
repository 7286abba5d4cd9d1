/*
 * Builds a single-track MIDI file in memory and writes it out. The constructor turns a tempo into
 * the three bytes of the tempo event, and the add methods append raw events in call order.
 * writeFile emits the header, the computed track length, the fixed meta events, the added events
 * and the track end. The tempo event and bpm are static, so constructing a new writer changes them
 * for every instance.
 */
package com.minevan.rhythmengineer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

public class MidiWriter
{
	protected Vector<int[]> events;

	static int bpm=60;
	static final int[] headerChunk = {0x4d, 0x54, 0x68, 0x64, 0, 0, 0, 6, 0, 0, 0, 1, 0, 0x10, 0x4d, 0x54, 0x72, 0x6B};

	static final int[] trackEnd = {1, 0xff, 0x2f, 0};

	static int[] tempoEvent =
	{
			0, 0xff, 0x51, 3, 0x0f, 0x42, 0x40
	};

	static final int[] keySignatureEvent = {0, 0xff, 0x59, 2, 0, 0};

	static final int[] timeSignatureEvent = {0, 0xff, 0x58, 4, 4, 2, 0x30, 8};

	/**
	 * Keeps only the low 8 bits of each int, so each array element becomes one byte.
	 */
	protected static byte[] toBytes(int[] a)
	{
		int l = a.length;
		byte[] b = new byte[a.length];
		for(int i = 0; i < l; i++) b[i] = (byte) a[i];
		return b;
	}

	public void addProgramChange(int program)
	{
		int[] e ={0, 0xc0, program};
		events.add(e);
	}

	public void addNoteOff(int t,int pitch)
	{
		int[] e ={t, 0x80, pitch, 0};
		events.add(e);
	}

	public void addNoteOn(int t,int pitch,int velocity)
	{
		int[] e ={t, 0x90, pitch, velocity};
		events.add(e);
	}

	public MidiWriter(int tempo)
	{
		bpm=tempo;
		// Microseconds per beat as hex, cut to six digits: tempo 120 gives 500000, which is 7a120
		// and becomes 07a120, so e1, e2 and e3 are 0x07, 0xa1 and 0x20. A tempo of 0 throws
		// ArithmeticException.
		String longString="00000000"+Integer.toString(60000000/(bpm),16);
		String threebytesString=longString.substring(longString.length()-6);

		int e1=(int)Long.parseLong(threebytesString.substring(0,2),16);
		int e2=(int)Long.parseLong(threebytesString.substring(2,4),16);
		int e3=(int)Long.parseLong(threebytesString.substring(4,6),16);

		tempoEvent[0]=0;tempoEvent[1]=0xff;tempoEvent[2]=0x51;tempoEvent[3]=3;tempoEvent[4]=e1;tempoEvent[5]=e2;tempoEvent[6]=e3;
		events=new Vector<int  []>();
	}

	public void writeFile(String fName) throws IOException
	{
		FileOutputStream fos = new FileOutputStream(fName);
		try
		{
			fos.write(toBytes(headerChunk));
			int trackLength = tempoEvent.length + keySignatureEvent.length + timeSignatureEvent.length + trackEnd.length;
			for(int i = 0; i < events.size(); i++) trackLength += events.elementAt(i).length;

			// The length goes out as four big-endian bytes whose upper two are zero: 300 gives u 1
			// and a low byte of 44.
			int u=trackLength/256;
			fos.write(0);
			fos.write(0);
			fos.write((byte) u);
			fos.write((byte) (trackLength-(256*u)));

			fos.write(toBytes(tempoEvent));
			fos.write(toBytes(keySignatureEvent));
			fos.write(toBytes(timeSignatureEvent));
			for(int i = 0; i < events.size(); i++)
			{
				fos.write(toBytes(events.elementAt(i)));
			}
			fos.write(toBytes(trackEnd));
		}
		finally
		{
			fos.close();
		}
	}
}

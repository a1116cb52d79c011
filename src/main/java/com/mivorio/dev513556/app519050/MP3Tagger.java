package com.mivorio.dev513556.app519050;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Reads the ID3v2 tag (versions 2.2, 2.3 and 2.4) at the start of an MP3 stream: title, artist,
 * album and year. Only the tag is read, not the audio after it. A stream without a tag, or
 * without one of these frames, gives empty strings.
 */
final class MP3Tagger {
	private String title = "";
	private String artist = "";
	private String album = "";
	private String year = "";

	MP3Tagger(InputStream in) throws IOException {
		DataInputStream data = new DataInputStream(in);
		byte[] header = new byte[10];
		try {
			data.readFully(header);
		} catch (EOFException e) {
			return;
		}
		if (header[0] != 'I' || header[1] != 'D' || header[2] != '3') {
			return;
		}
		int version = header[3];
		byte[] tag = new byte[synchsafe(header, 6)];
		data.readFully(tag);
		if ((header[5] & 0x80) != 0) {
			tag = resynchronise(tag);
		}
		int pos = 0;
		if ((header[5] & 0x40) != 0 && version > 2) {
			// Skip the extended header; its size counts itself in 2.4, not in 2.3.
			pos = version == 4 ? synchsafe(tag, 0) : 4 + bigEndian(tag, 0, 4);
		}
		int idLength = version == 2 ? 3 : 4;
		int frameHeaderLength = version == 2 ? 6 : 10;
		while (pos + frameHeaderLength <= tag.length && tag[pos] != 0) {
			String id = new String(tag, pos, idLength, StandardCharsets.ISO_8859_1);
			int size = version == 2 ? bigEndian(tag, pos + 3, 3)
					: version == 4 ? synchsafe(tag, pos + 4) : bigEndian(tag, pos + 4, 4);
			pos += frameHeaderLength;
			if (size <= 0 || pos + size > tag.length) {
				break;
			}
			switch (id) {
				case "TIT2": case "TT2": title = text(tag, pos, size); break;
				case "TPE1": case "TP1": artist = text(tag, pos, size); break;
				case "TALB": case "TAL": album = text(tag, pos, size); break;
				case "TYER": case "TYE": year = text(tag, pos, size); break;
				case "TDRC": {
					// 2.4 keeps a timestamp such as 2021-05-01; its year is the first four digits.
					String date = text(tag, pos, size);
					year = date.length() > 4 ? date.substring(0, 4) : date;
					break;
				}
				default: break;
			}
			pos += size;
		}
	}

	String getTitle() {
		return title;
	}

	String getArtist() {
		return artist;
	}

	String getAlbum() {
		return album;
	}

	String getYear() {
		return year;
	}

	private static String text(byte[] frame, int offset, int length) {
		Charset charset;
		switch (frame[offset]) {
			case 1: charset = StandardCharsets.UTF_16; break;
			case 2: charset = StandardCharsets.UTF_16BE; break;
			case 3: charset = StandardCharsets.UTF_8; break;
			default: charset = StandardCharsets.ISO_8859_1; break;
		}
		String text = new String(frame, offset + 1, length - 1, charset);
		int end = text.indexOf('\0');
		return (end >= 0 ? text.substring(0, end) : text).trim();
	}

	// Undoes the unsynchronisation scheme: a 0x00 written after each 0xFF is dropped.
	private static byte[] resynchronise(byte[] tag) {
		byte[] out = new byte[tag.length];
		int n = 0;
		for (int i = 0; i < tag.length; i++) {
			out[n++] = tag[i];
			if ((tag[i] & 0xFF) == 0xFF && i + 1 < tag.length && tag[i + 1] == 0) {
				i++;
			}
		}
		return java.util.Arrays.copyOf(out, n);
	}

	private static int synchsafe(byte[] b, int offset) {
		return (b[offset] & 0x7F) << 21 | (b[offset + 1] & 0x7F) << 14 | (b[offset + 2] & 0x7F) << 7 | (b[offset + 3] & 0x7F);
	}

	private static int bigEndian(byte[] b, int offset, int count) {
		int value = 0;
		for (int i = 0; i < count; i++) {
			value = value << 8 | (b[offset + i] & 0xFF);
		}
		return value;
	}
}

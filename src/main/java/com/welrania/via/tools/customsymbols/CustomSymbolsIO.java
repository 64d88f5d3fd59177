/*
 * Reads and writes a CustomSymbols list as a binary stream built with DataOutputStream: a format
 * tag, a symbol count, then one record per symbol. Saving always writes the VCS2 layout, and
 * loading reads the tag to pick the VCS1 or VCS2 reader, appending each decoded symbol through
 * addSymbol without clearing what is already there.
 */
package com.welrania.via.tools.customsymbols;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

final class CustomSymbolsIO {

	/**
	 * Tags are written with writeUTF, so each carries a two-byte length before its bytes.
	 */
	private static final String FORMAT_V1 = "VCS1";
	private static final String FORMAT_V2 = "VCS2";

	public static void saveCustomSymbols(CustomSymbols symbols, OutputStream out) throws IOException {
		saveCustomSymbols_V2(symbols, out);
	}
	
	public static void loadCustomSymbols(CustomSymbols symbols, InputStream in) throws IOException {
		DataInputStream din = new DataInputStream(in);
		String format = din.readUTF();
		if (FORMAT_V1.equals(format)) {
			loadCustomSymbols_V1(symbols, din);
		} else if (FORMAT_V2.equals(format)) {
			loadCustomSymbols_V2(symbols, din);
		} else {
			// An unknown tag raises an unchecked RuntimeException, not an IOException.
			throw new RuntimeException("Unsupported Format!");
		}
	}
	
	/**
	 * VCS1 record: identifier, name, a boolean saying whether an original file name follows, that
	 * name, then an int byte count and the image bytes, with 0 written when there is no data.
	 */
	private static void saveCustomSymbols_V1(CustomSymbols symbols, OutputStream out) throws IOException {
		DataOutputStream dout = new DataOutputStream(out);
		dout.writeUTF(FORMAT_V1);

		// Write symbols
		List<CustomSymbol> symbolList = new ArrayList<>();
		for (CustomSymbol s : symbols.getAllSymbols()) {
			symbolList.add(s);
		}
		dout.writeInt(symbolList.size());
		for (CustomSymbol s : symbolList) {
			dout.writeUTF(s.getIdentifier());
			dout.writeUTF(s.getName());

			if (s.getOriginalName() != null) {
				dout.writeBoolean(true);
				dout.writeUTF(s.getOriginalName());
			} else {
				dout.writeBoolean(false);
			}
			
			byte[] data = s.getData();
			if (data != null) {
				dout.writeInt(data.length);
				dout.write(s.getData());
			} else {
				dout.writeInt(0); // No data available
			}
		}
	}

	private static void saveCustomSymbols_V2(CustomSymbols symbols, OutputStream out) throws IOException {
		DataOutputStream dout = new DataOutputStream(out);
		dout.writeUTF(FORMAT_V2);

		// Write symbols
		List<CustomSymbol> symbolList = new ArrayList<>();
		for (CustomSymbol s : symbols.getAllSymbols()) {
			symbolList.add(s);
		}
		dout.writeInt(symbolList.size());
		for (CustomSymbol s : symbolList) {
			dout.writeUTF(s.getIdentifier());
			dout.writeUTF(s.getName());
			// VCS2 differs from VCS1 only by this tinting flag after the name.
			dout.writeBoolean(s.isAllowTinting());

			if (s.getOriginalName() != null) {
				dout.writeBoolean(true);
				dout.writeUTF(s.getOriginalName());
			} else {
				dout.writeBoolean(false);
			}
			
			byte[] data = s.getData();
			if (data != null) {
				dout.writeInt(data.length);
				dout.write(s.getData());
			} else {
				dout.writeInt(0); // No data available
			}
		}
	}
	
	private static void loadCustomSymbols_V1(CustomSymbols symbols, DataInputStream in) throws IOException {
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			String identifier = in.readUTF();
			String name = in.readUTF();
			String originalName = null;
			if (in.readBoolean()) {
				originalName = in.readUTF();
			}
			int dataLength = in.readInt();
			byte[] data = null;
			// A stored length of 0 leaves data null, so setImage isn't called and the original
			// name read above is dropped.
			if (dataLength > 0) {
				data = new byte[dataLength];
				in.readFully(data, 0, dataLength);
			}
			
			// VCS1 has no tinting flag, so setAllowTinting isn't called for these symbols.
			CustomSymbol symbol = new CustomSymbol(identifier);
			symbol.setName(name);
			if (data != null) {
				symbol.setImage(data, originalName);
			}
			symbols.addSymbol(symbol);
		}
	}

	private static void loadCustomSymbols_V2(CustomSymbols symbols, DataInputStream in) throws IOException {
		// Fields are read in exactly the order saveCustomSymbols_V2 writes them; any mismatch
		// shifts every later read.
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			String identifier = in.readUTF();
			String name = in.readUTF();
			boolean tinting = in.readBoolean();
			String originalName = null;
			if (in.readBoolean()) {
				originalName = in.readUTF();
			}
			int dataLength = in.readInt();
			byte[] data = null;
			if (dataLength > 0) {
				data = new byte[dataLength];
				in.readFully(data, 0, dataLength);
			}
			
			CustomSymbol symbol = new CustomSymbol(identifier);
			symbol.setName(name);
			symbol.setAllowTinting(tinting);
			if (data != null) {
				symbol.setImage(data, originalName);
			}
			symbols.addSymbol(symbol);
		}
	}}

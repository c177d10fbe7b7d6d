/*
 * Holds one received command: its code, its ack and a private copy of the first dataLength payload
 * values, each used as a byte. The accessors decode little-endian fields and return 0 when a field
 * reaches past dataLength.
 */
package eu.alvavan.common.device;

import java.net.Inet4Address;
import java.util.Arrays;

public class ReceiveCommand {
	public final int command;
	public final int ack;
	public final int dataLength;
	int[] data;
	
	public ReceiveCommand(int command, int ack, int dataLength, int[] data) {
		this.command = command;
		this.ack = ack;
		this.dataLength = dataLength;
		// With dataLength 0, data stays null and getData and getDataRange return null.
		if (dataLength > 0) {
			this.data = new int[dataLength];
			System.arraycopy(data, 0, this.data, 0, dataLength);
		}
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer("RecvCommand [command=");
		sb.append(command);
		sb.append(", ack=");
		sb.append(ack);
		sb.append(", dataLength=");
		sb.append(dataLength);
		
		if (dataLength > 0) {
			sb.append(" data=");
			// Prints at most 24 values in hex, with " ..." marking that more follow.
			int len = dataLength > 24 ? 24 : dataLength;
			for (int i = 0; i < len; i++) {
				sb.append(String.format(" %02X", data[i]));
			}
			if (dataLength > len) {
				sb.append(" ...");
			}
		}
		sb.append("]");
		return sb.toString();
	}
	
	public int[] getData() {
		if (data == null) return null;
		return data.clone();
	}
	
	public int[] getDataRange(int from, int to) {
		if (data == null) return null;
		return Arrays.copyOfRange(data, from, to);
	}

	public int getUnsignedShort(int offset) {
		if (dataLength < offset + 2) return 0;
		// Low byte first: for example, 0x34 then 0x12 gives 0x1234.
		return data[offset] + data[offset+1] * 256;
	}
	
	public int getSignedShort(int offset) {
		if (dataLength < offset + 2) return 0;
		int tmp = data[offset] + data[offset+1] * 256;
		// Two's complement: for example, 65535 becomes -1.
		if (tmp > 32767) tmp -= 65536;
		return tmp;
	}

	public int getInt(int offset) {
		if (dataLength < offset + 4) return 0;
		// Top byte is multiplied as a long so the sum cannot overflow; values above 2^31-1 wrap to
		// negative, so four 0xFF values give -1.
		long tmp = data[offset] + data[offset+1] * 256 + data[offset+2] * 65536 + data[offset+3] * 16777216L;
		if (tmp > 2147483647L) tmp -= 4294967296L;
		return (int)tmp;
	}

	public long getUnsignedInt(int offset) {
		if (dataLength < offset + 4) return 0;
		return data[offset] + data[offset+1] * 256 + data[offset+2] * 65536 + data[offset+3] * 16777216L;
	}
	
	public int getByte(int offset) {
		if (dataLength < offset + 1) return 0;
		return data[offset];
	}
	
	public int getSignedByte(int offset) {
		if (dataLength < offset + 1) return 0;
		int tmp = data[offset];
		if (tmp > 127) tmp -= 256;
		return tmp;
	}
	
	public Inet4Address getIpv4Address(int offset) {
		byte[] addr = new byte[4];
		addr[0] = (byte)data[offset];
		addr[1] = (byte)data[offset+1];
		addr[2] = (byte)data[offset+2];
		addr[3] = (byte)data[offset+3];
		
		Inet4Address resultAddr = null;
		try {
			resultAddr = (Inet4Address)Inet4Address.getByAddress(addr);
		} catch (Exception e) {
			
		}
		return resultAddr;
	}
	
	public String getString(int offset, int length) {
		StringBuilder sb = new StringBuilder();
		// A negative or overlong length is clamped to the remaining payload; a zero value ends the
		// string early.
		if (length < 0 || offset + length > dataLength) length = dataLength - offset;
		for (int i = offset; i < offset+length; i++) {
			if (data[i] == 0) break;
			sb.append((char)data[i]);
		}
		return sb.toString();
	}
}

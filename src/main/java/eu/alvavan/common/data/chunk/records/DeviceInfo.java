/*
 * Encodes and decodes a device configuration chunk. The chunk has a fixed 57-byte header of
 * numeric settings and module codes, then a count byte and a list of 12-byte logger entries. The
 * read method fills the public fields in stream order and writes zeros for the skipped reserved
 * words. It derives a human-readable sensor type and resolve status from the four module bytes.
 * The write method emits the same layout in the same order, so a field added to one method must be
 * added to the other at the matching position.
 */
package eu.alvavan.common.data.chunk.records;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import eu.alvavan.common.chunk.Chunk;
import eu.alvavan.common.chunk.annotation.ChunkName;
import eu.alvavan.common.chunk.io.ChunkBodyReader;
import eu.alvavan.common.chunk.io.ChunkBodyWriter;
import eu.alvavan.common.datetime.DateTimeType;

/**
 * Chunk: Device info <br>
 **/
@ChunkName (name = "CC")
public class DeviceInfo<DT, TI> extends Chunk<DT, TI>
{

	private static Logger log = LoggerFactory.getLogger(DeviceInfo.class);

	public int codeD;
	public int resolveTag;
	public int moduleCode;
	public int resolveCode;
	public int resolveFlag;
	public int kind;
	public int baseCount;
	public int baseTotal;
	public int rateFactor;
	public int delay;
	public int gain;
	public int offset;
	public int limit;
	public int threshold;
	public int timeout;
	public int mode;
	public int levelA;
	public int levelB;
	public int levelC;
	public int extraA;
	public int extraB;
	public int extraC;
	public int extraD;
	public int flagA;
	public int flagB;
	public int flagC;
	public int flagD;
	public int flagE;
	public int codeA;
	public int codeB;
	public int codeC;
	// Stays "-" unless read finds a nonzero module code byte.
	public String sensorType = "-";
	public String resolveStatus = "-";

	// Stays null when read finds no logger entries; write then emits a count of 0.
	public LoggerEntry[] loggers = null;

	// One 12-byte logger record: a 3-byte serial, a 3-byte repeater serial, a type byte, an
	// antenna byte and 4 reserved bytes.
	public static class LoggerEntry
	{
		public int serialNo;
		public int repeaterSerialNo;
		public int loggerType;
		public int antenna;
		
		@Override
		public String toString()
		{
			return "\r\n" + serialNo + " - " + repeaterSerialNo + " LT:" + loggerType + " Ant:" + antenna;
		}

	}

	@Override
	public void write(ChunkBodyWriter out, DateTimeType<?, DT, TI> dateTimeTypeHandler) throws IOException
	{
		out.writeShort((short) kind);
		out.writeShort(baseCount);
		out.writeShort(baseTotal);
		out.writeByte(rateFactor);
		out.writeShort(delay);
		out.writeShort(gain);
		out.writeShort(offset);
		out.writeShort(limit);
		out.writeByte(threshold);
		out.writeByte(timeout);
		out.writeShort(mode);
		out.writeByte(levelA);
		out.writeByte(levelB);
		out.writeByte(levelC);
		// Four zero bytes fill the reserved int that read skips at this position.
		out.writeInt(0);
		out.writeByte(extraA);
		out.writeByte(extraB);
		out.writeByte(extraC);
		out.writeShort(extraD);
		out.writeByte(flagA);
		out.writeByte(flagB);
		out.writeByte(flagC);
		out.writeByte(flagD);
		out.writeInt(flagE);
		out.writeShort(codeA);
		out.writeShort(codeB);
		out.writeByte(codeC);
		out.writeByte(codeD);
		out.writeInt(0);
		out.writeInt(0);
		out.writeByte(resolveTag);
		out.writeByte(moduleCode);
		out.writeByte(resolveCode);
		out.writeByte(resolveFlag);
		if (loggers != null)
		{
			// The count byte written here is what read later compares against the length-derived
			// count.
			out.writeByte(loggers.length);
			for (LoggerEntry entry : loggers)
			{
				// The serial number is turned back into the raw serial that read() passed to
				// encodeSerial, so a read/write round trip keeps the same bytes.
				out.write24BitInt(decodeSerial(entry.loggerType, entry.serialNo));
				out.write24BitInt(entry.repeaterSerialNo);
				out.writeByte(entry.loggerType);
				out.writeByte(entry.antenna);
				out.writeInt(0);
			}
		} else
		{
			out.writeByte(0);
		}
	}

	@Override
	public void read(ChunkBodyReader in, DateTimeType<?, DT, TI> dateTimeTypeHandler) throws IOException
	{
		// 58 bytes come before the entries: a 57-byte header plus the count byte. A 82-byte body
		// therefore gives (82 - 58) / 12 = 2 loggers.
		final int loggerCount = (in.getLength() - 55 - 3) / 12;
		kind = in.readShort();
		baseCount = in.readUnsignedShort();
		baseTotal = in.readUnsignedShort();
		rateFactor = in.readUnsignedByte();
		delay = in.readUnsignedShort();
		gain = in.readUnsignedShort();
		offset = in.readUnsignedShort();
		limit = in.readUnsignedShort();
		threshold = in.readUnsignedByte();
		timeout = in.readUnsignedByte();
		mode = in.readUnsignedShort();
		levelA = in.readUnsignedByte();
		levelB = in.readUnsignedByte();
		levelC = in.readUnsignedByte();
		in.readInt();
		extraA = in.readUnsignedByte();
		extraB = in.readUnsignedByte();
		extraC = in.readUnsignedByte();
		extraD = in.readUnsignedShort();
		flagA = in.readUnsignedByte();
		flagB = in.readUnsignedByte();
		flagC = in.readUnsignedByte();
		flagD = in.readUnsignedByte();
		flagE = in.readInt();
		codeA = in.readUnsignedShort();
		codeB = in.readUnsignedShort();
		codeC = in.readUnsignedByte();
		codeD = in.readUnsignedByte();
		in.readInt();
		in.readInt();
		resolveTag = in.readUnsignedByte();
		moduleCode = in.readUnsignedByte();
		resolveCode = in.readUnsignedByte();
		resolveFlag = in.readUnsignedByte();
		// When all four module bytes are zero, sensorType and resolveStatus keep their "-"
		// defaults.
		if (resolveTag + moduleCode + resolveCode + resolveFlag != 0)
		{ // tag if codes are set
			// A tag of 129 names a fixed module in moduleCode. Any other nonzero combination is
			// treated as auto-resolve, with resolveFlag 1 or 2 adding a suffix and other flags
			// adding none.
			if (129 == resolveTag)
			{ // res.info is for module code
				sensorType = moduleName(moduleCode);
			} else
			// res.info is for resolved code
			{
				sensorType = "Auto resolve";
				resolveStatus = moduleName(resolveCode);
				switch (resolveFlag)
				{
					case 1:
						resolveStatus += " (just resolved)";
						break;
					case 2:
						resolveStatus += " (verified)";
						break;
				}
			}
		}
		// The stored count is only checked. A mismatch is logged, and the length-derived
		// loggerCount still decides how many entries are read.
		int count = in.readUnsignedByte();
		if (count != loggerCount)
			log.error("invalid logger count");
		// With no entries, read returns before assigning loggers, so the field keeps its previous
		// value.
		if (loggerCount <= 0)
			return;

		loggers = new LoggerEntry[loggerCount];
		for (int i = 0; i < loggerCount; i++)
		{
			loggers[i] = new LoggerEntry();
			int sn = in.readInt24();
			int id = in.readInt24();
			int type = in.readUnsignedByte();
			int ant = in.readUnsignedByte();
			loggers[i].serialNo = encodeSerial(type, sn);
			loggers[i].repeaterSerialNo = id;
			loggers[i].loggerType = type;
			loggers[i].antenna = ant;
			// Skips the 4 reserved bytes at the end of each entry.
			in.readInt();
		}
	}

	// Maps codes 0 to 2 to module names and every other code to "unknown".
	private String moduleName(int code)
	{
		switch (code)
		{
			case 0:
				return "PH8";
			case 1:
				return "WiFI";
			case 2:
				return "PLS62";
		}
		return "unknown";
	}

}

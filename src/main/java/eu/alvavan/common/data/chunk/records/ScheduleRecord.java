/*
 * Encodes and decodes a schedule list chunk. The chunk holds a 4-byte countdown in seconds, a
 * 4-byte sequence, a count byte, that many 22-byte schedule entries and a trailing label string.
 * Each ScheduleEntry reads and writes its own bytes, with reserved fields skipped on read and
 * zeroed on write. Countdown and the entries format their times for toString. The write method
 * needs countdown and schedules to be non-null.
 */
package eu.alvavan.common.data.chunk.records;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import eu.alvavan.common.chunk.Chunk;
import eu.alvavan.common.chunk.annotation.ChunkName;
import eu.alvavan.common.chunk.io.ChunkBodyReader;
import eu.alvavan.common.chunk.io.ChunkBodyWriter;
import eu.alvavan.common.datetime.DateTimeType;

/**
 * Chunk: Logger schedules <br>
 **/
@ChunkName (name = "D2")
public class ScheduleRecord<DT, TI> extends Chunk<DT, TI>
{

	private static Logger log = LoggerFactory.getLogger(ScheduleRecord.class);

	// Wraps the countdown seconds. toString splits them, so 90061 seconds prints as 1 days, 1
	// hours, 1 minutes, and leftover seconds are dropped.
	public class Countdown
	{
		private int seconds;

		public Countdown(int seconds)
		{
			this.seconds = seconds;
		}

		@Override
		public String toString()
		{
			int days = seconds / 86400;
			int hours = (seconds % 86400) / 3600;
			int minutes = (seconds % 3600) / 60;

			return String.format("%d days, %d hours, %d minutes\r", days, hours, minutes);
		}
	}

	// One 22-byte schedule: four single bytes, a 4-byte time, 4 reserved bytes, 1 reserved byte, a
	// done byte, a 4-byte parameter and 4 final reserved bytes.
	public static class ScheduleEntry
	{
		int scheduleId;
		int mode;
		int function;
		int weekdays;
		long time;
		int done;
		int param;
		/**
		 * Captured once when the class loads, so later changes to the default zone do not affect
		 * formatDate.
		 */
		private static final TimeZone timeZone = TimeZone.getDefault();

		/**
		 * The bytes are read signed, so values of 128 to 255 become negative. An IOException is
		 * logged and leaves the remaining fields at 0, and the caller still adds the entry.
		 */
		public ScheduleEntry(ChunkBodyReader in)
		{
			try
			{
				scheduleId = in.readByte();
				mode = in.readByte();
				function = in.readByte();
				weekdays = in.readByte();
				this.time = in.readInt();
				in.readInt();
				in.readByte();
				this.done = in.readByte();
				this.param = in.readInt();
				in.readInt();

			} catch (IOException e)
			{
				log.error(e.getMessage()); 
			}
		}

		/**
		 * Mirrors the constructor's layout. A write failure is logged rather than thrown, so the
		 * record write continues past it.
		 */
		public void write(ChunkBodyWriter out)
		{
			try
			{
				out.writeByte((byte) scheduleId);
				out.writeByte((byte) mode);
				out.writeByte((byte) function);
				out.writeByte((byte) weekdays);
				out.writeInt((int) time);
				out.writeInt(0);
				out.writeByte((byte) 0);
				out.writeByte((byte) done);
				out.writeInt(param);
				out.writeInt(0);
			} catch (IOException e)
			{
				log.error(e.getMessage()); 
			}
		}

		/**
		 * time is in seconds. Subtracting the default zone's offset before formatting in the
		 * default zone prints the wall-clock fields of time read as UTC.
		 */
		String formatDate()
		{
			SimpleDateFormat dateFormatGmt = new SimpleDateFormat("dd.MM.yyyy HH.mm.ss", Locale.getDefault());
			long offset = timeZone.getOffset(time * 1000);
			return dateFormatGmt.format(new Date((time * 1000) - offset));

		}

		/**
		 * For repetitive entries, time is seconds into the day, so 3725 prints as "1:2:5" without
		 * zero padding.
		 */
		private String formatTime()
		{
			int hours = (int) (time / 3600);
			int minutes = (int) ((time - hours * 3600) / 60);
			int seconds = (int) (time - hours * 3600 - minutes * 60);
			return hours + ":" + minutes + ":" + seconds;
		}

		@Override
		public String toString()
		{
			StringBuilder sb = new StringBuilder();
			// Mode 0 is shown as a one-shot date. Any other mode is shown as a repeating time of
			// day.
			sb.append(mode == 0 ? "\r\nOne Shot:   " + formatDate() : "\r\nRepetitive: " + formatTime())
					.append("\t ID:" + scheduleId + "\t func:" + function + "\t weekdays: " + weekdays + "\t param:" + param + "\t state: ")
					.append(done == 0 ? "scheduled" : "done");
			return sb.toString();
		}

	}

	public ScheduleRecord<DT, TI>.Countdown countdown;
	public int sequence;
	public List<ScheduleEntry> schedules;
	public String label;

	@Override
	public void write(ChunkBodyWriter out, DateTimeType<?, DT, TI> dateTimeTypeHandler) throws IOException
	{
		// Reads the private field of the inner Countdown, which Java allows from the enclosing
		// class.
		out.writeInt(countdown.seconds);
		out.writeInt(this.sequence);
		// The size is sent as one byte, and read treats it as 0 to 255.
		out.writeByte((byte) this.schedules.size());
		for (ScheduleEntry o : this.schedules)
		{
			o.write(out);
		}
		out.writeString(label);
	}

	@Override
	public void read(ChunkBodyReader in, DateTimeType<?, DT, TI> dateTimeTypeHandler) throws IOException
	{
		this.countdown = new Countdown(in.readInt());
		this.sequence = in.readInt();
		// The count is read unsigned, so a byte of 128 to 255 gives that many entries.
		int n = in.readByte() & 0xFF;
		this.schedules = new ArrayList<ScheduleRecord.ScheduleEntry>();
		for (int i = 0; i < n; i++)
		{
			this.schedules.add(new ScheduleEntry(in));
		}
		// The label follows the last entry, so a short entry read shifts where the label starts.
		this.label = in.readString();
	}
}

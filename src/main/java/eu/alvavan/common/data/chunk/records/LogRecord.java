/*
 * Holds a device log as a chunk body of fixed 18-byte entries and renders each entry as text,
 * optionally through a JSON message catalog. fromJson stores the catalog and read hands it to
 * every entry it builds, so it must be set before read for entries to show module names and
 * message texts. write emits entries through writeTo in the field order the entry constructor
 * reads.
 */
package eu.alvavan.common.data.chunk.records;

import eu.alvavan.common.chunk.Chunk;
import eu.alvavan.common.chunk.annotation.ChunkName;
import eu.alvavan.common.chunk.io.ChunkBodyReader;
import eu.alvavan.common.chunk.io.ChunkBodyWriter;
import eu.alvavan.common.datetime.DateTimeType;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Log chunk - list of log entries */
@ChunkName(name="DL")
public class LogRecord<DT, TI> extends Chunk <DT, TI> {
	
	private final static Logger log = LoggerFactory.getLogger(LogRecord.class);

	/**
	 * Null on a fresh record; read replaces it with a new list, and write emits an empty body
	 * while it is null.
	 */
	public List<LogEntry > entries; // list of log records
	
	/**
	 * Read passes this reference to each entry, so a later fromJson does not reach entries already
	 * read.
	 */
	private JSONObject messageCatalog = null;
	
	
	@Override
	public void write(ChunkBodyWriter writer, DateTimeType<?, DT, TI> dataTime) throws IOException {

		if (entries == null) {
			return;
		}
		
		for (LogEntry entry : entries) {
			entry.writeTo(writer);
		}	
		
	}
	
	/** passes the message catalog to the object. */
	@Override
	public void fromJson(JSONObject json_) {
		this.messageCatalog = json_;
	}

	@Override
	public void read(ChunkBodyReader reader, DateTimeType<?, DT, TI> dataTime) {
		
		// A 40-byte body gives 40 / 18 = 2 entries; the 4 trailing bytes are not read.
		int numEntries = reader.getLength() / LogEntry.recordSize();
		this.entries = new ArrayList<>();
		
		for (int i = 0; i < numEntries; i++) {
			entries.add(new LogEntry(reader, messageCatalog));
		}
		
	}

	
	/**
	 * A single log entry, formatted with the message catalog if one is set
	 */
	public static class LogEntry {
		
		public enum LogLevel {
			LOG_Emergency,
			LOG_Alert,
			LOG_Critical,
			LOG_Error,
			LOG_Warning,
			LOG_Notice,
			LOG_Info,
			LOG_Debug,
			LOG_UNKNOWN;
			
			public static LogLevel fromCode(byte levelCode) {
				// Codes 0 to 7 index the constants in declared order; writeTo emits the ordinal,
				// so LOG_UNKNOWN goes out as 8 and reads back as LOG_UNKNOWN.
				if ( (levelCode >= 0) && (levelCode <= 7) ) {
					return LogLevel.values()[levelCode];
				}
				return LOG_UNKNOWN;
			}
			
		};
	    
	    private final static TimeZone defaultZone = TimeZone.getDefault();

	    private JSONObject messages = null;
	    /**
	     * Only a found description is kept; a miss is not cached, so each call searches again.
	     */
	    private JSONObject cachedDescription = null; // simple cache to avoid double search after the last entry was found
		
	    long		timestamp;	// unix time with seconds precision
	    int			fractions;	// fractions of a second in 1/32768 units
	    LogLevel 	level; 		// log level
	    int			moduleNo;
	    int			logNum;
	    int			param0;
	    int 		param1;
	    
	    LogEntry(ChunkBodyReader reader, JSONObject messages_) {
	    	
	    	messages = messages_;
	    	
	    	// A failing read is only logged; fields not yet read keep their defaults and read
	    	// still adds the entry.
	    	try {
	    		timestamp     = reader.readInt();
	    		fractions    = reader.readShort();
	    		level         = LogLevel.fromCode( reader.readByte() );

	    		moduleNo     = reader.readByte();
	    		logNum       = reader.readShort();
	    		
	    		param0       = reader.readInt();
	    		param1       = reader.readInt();
	    		
	    	} catch (IOException ex_) {
	    		log.error(ex_.getMessage());
	    	}
	    	
	    }

	    String formatTime() {
	    	
	    	SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH.mm.ss.SSS", Locale.getDefault());

	    	// Subtracting the default zone's offset lets the formatter, which works in the default
	    	// zone, print UTC clock time. Fractions become milliseconds: 16384 gives 16384 * 1000
	    	// / 32768 = 500.
	    	long tzoffset = defaultZone.getOffset(timestamp * 1000);

	    	return df.format(new Date(timestamp * 1000 + ( fractions * 1000 / 32768) - tzoffset));
	    	
	    }
	    

        public void writeTo(ChunkBodyWriter writer) throws IOException {

            writer.writeInt((int) timestamp);
            writer.writeShort((short) fractions);
            writer.writeByte(level.ordinal());

            writer.writeByte(moduleNo);
            writer.writeShort((short) logNum);
            
            writer.writeInt(param0);
            writer.writeInt(param1);
            
        }
	    
        /**
         * Searches MessageDescriptions linearly for the object whose LogNum equals logNum; objects
         * without LogNum compare as -1. A catalog without that array makes getJSONArray throw.
         */
        @SneakyThrows
        private JSONObject findDescription () {

            JSONObject result =  cachedDescription;

            if (result != null) {
            	return result;
            }

            if (messages != null) {

	            JSONArray descriptions = messages.getJSONArray("MessageDescriptions");

	    		for (int i = 0; i < descriptions.length(); i++) {
	    			if (Long.valueOf(logNum).equals(Long.valueOf(descriptions.getJSONObject(i).optLong("LogNum", -1)))) {
	    				cachedDescription = descriptions.getJSONObject(i);
	    				return cachedDescription;
	    			}
	    		}

            }

            return null;
        	
        }
        
	    private String messageText(int indentTo_) {

    		JSONObject description = findDescription(); 
    		
    		StringBuilder result = new StringBuilder();

    		if (description != null) {
	    		result.append( description.optString("MsgTxt", "** unknwon message number ***") );
    		}
    		else {
	    		result.append("** unknwon message number ***");	    			
    		}

    		// Pads with spaces so the following columns line up: a 25-character text gets 15
    		// spaces for indentTo_ 40, and longer texts are not cut.
    		while (result.length() < indentTo_) {
    			result.append(' ');
    		}
    		
    		return result.toString();
    		
    	}

	    @SneakyThrows
	    private String moduleName() {

	    	if (messages != null) {
	    		
	    		// Same linear search as findDescription, over ModuleNames by ModuleNo, without a
	    		// cache.
	    		JSONArray modules = messages.getJSONArray("ModuleNames");

	    		for (int i = 0; i < modules.length(); i++) {
	    			if (Long.valueOf(moduleNo).equals(Long.valueOf(modules.getJSONObject(i).optLong("ModuleNo", -1)))) {
	    				return modules.getJSONObject(i).optString("Name", "*** unkown module ***");
	    			}
	    		}
	    	}

	    	return "*** unkown module ***";
	    	
	    }
	    
    	private byte[] toBytes(int i) {
    	    
    	    // Copies the bytes low byte first and overwrites zero bytes by not advancing pos:
    	    // 0x00410042 gives 0x42, 0x41, 0, 0. Zero bytes left at the end stay in the array.
    	    byte[] result = new byte[4];
    	
    	    int pos = 0;
    	    for (int j=0; j<4; j++) {
    	    	result[pos] = (byte) (i);
    	    	if (result[pos] != 0)
    	    		pos += 1;
    	    	i >>= 8;
    	    }
    	    return result;

    	}
	    
	    String formatMessage(int paramNumber) {
	    	
	    	JSONObject description = findDescription();
	    	
	    	if (description == null) {
	    		return "unknown log number: " + logNum; 
	    	}
	    
	    	String message = description.optString((paramNumber == 0) ? "Msg0" : "Msg1", "-");
	    	
	    	int param = (paramNumber == 0) ? param0 : param1; 
	    	
	    	// The template decides how the 32-bit parameter is read: a %f spec with at most one
	    	// digit before and after an optional dot reinterprets the bits as a float, %s turns
	    	// toBytes output into UTF-8 text, and anything else gets the plain int. The float test
	    	// runs first.
	    	if (message.contains("%")) {
	    		
	    		if (message.matches("(.*)\\%[0-9]?\\.?[0-9]?[f](.*)")) {
	    			return String.format(message, Float.intBitsToFloat(param));
	    		}
	    		else if (message.matches("(.*)\\%s(.*)")) {
	    			String str = null;
	    			try {
	    			    str = new String(toBytes(param), "UTF-8");
	    			} catch (UnsupportedEncodingException e ) {
	    			    e.printStackTrace();
	    			}
	    			return String.format(message, str);
	    		}
	    		else {
	    			return String.format(message, param);
	    		}
	    	}
	    	else {
	    		return message;
	    	}
	    	
	    }
	    
	    String logNumberText() {
	    	// Right-aligns in four columns, so 7 becomes three spaces then 7.
	    	return String.format(Locale.getDefault(), "%4d", logNum);
	    }
        
        @Override
        public String toString() {
        	
        	// With a catalog, the module name, padded message text and both formatted parameters
        	// are shown; without one, the raw log number and parameters.
        	if (messages != null) {
        		return
                 "\r\n" +
                 formatTime() +
                 " " +
                 level.toString() +
                  "\t " +
                  moduleName() +
                 " (" + logNumberText() + ")" +
                 messageText(40) +
                 "\t " +
                 formatMessage(0) +
                 "\t " +
                 formatMessage(1)
                ;
        	}
        	else {
        		return
                        "\r\n" +
                         formatTime() +
                        " " +
                        level.toString() +
                        "\t " +
                        logNumberText()  +
                        "\t " +
                        param0 + 
                        "\t " +
                        param1 
                     ;
        	}
        
        }

        static int recordSize() {
            // The sum is stamp, fractions, level, module, log number and two parameters, in
            // constructor and writeTo order.
            return 4 + 2 + 1 + 1 + 2 + 4 + 4;
        }

    }

}

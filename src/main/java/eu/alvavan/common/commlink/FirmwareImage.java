/*
 * Loads a firmware file into an int array with one element per byte, and records a load status, a
 * device type and values from the file header. The parser is chosen by file extension: .sa1 files
 * are read as raw bytes, .upg and .upe as colon-prefixed hex records, and anything else as a text
 * format with '@' address lines. The text parsers pre-fill the image with 0xff and compare a
 * computed checksum against one in the header. Callers should check getLoadStatus before using
 * getRange or isRangeErased.
 */
package eu.alvavan.common.commlink;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;

import eu.alvavan.common.device.Checksum;

/**
 * Handles parsing of firmware images, contains the firmware as data array, also stores information from
 * the HEX file header.
 */
public class FirmwareImage {

    public enum DeviceType { LOGGER, COMMLINK, EASYSCANLINK, AlphaV1GSM, AlphaV1Ethernet, AlphaV2, OTHER }

    public enum LoadStatus { EMPTY, OK, CRC_ERROR, ERROR   }

    /**
     * Null until a parser allocates it; getSize then reports 0.
     */
    private int[] image;

    /**
     * EMPTY remains when the file does not exist or when opening it throws, because load swallows
     * the exception.
     */
    private LoadStatus loadStatus = LoadStatus.EMPTY;

    private DeviceType deviceType = DeviceType.OTHER;

    //values read from the loaded firmware file
    private int serialNo;
    private int crc;
    private int subType;

    private int firmwareMajor;
    private int firmwareMinor;
    private int revision;


    /**
     *
     * @param filename the filename of the firmware HEX file
     */
    public FirmwareImage(String filename) {
        load(filename);
    }

    private void load(String filename) {
        File f = new File(filename);

        if (!f.exists())
            return;

        try {
            // Extension tests use String.endsWith, so they are case-sensitive.
            if (filename.endsWith(".sa1") ) {
                BufferedInputStream br = new BufferedInputStream(new FileInputStream(f));
                loadBinary(br,(int)f.length());
                br.close();
            } else {
                BufferedReader br = new BufferedReader(new FileReader(f));
                if (filename.endsWith(".upg") || filename.endsWith(".upe")) {
                    loadUpgradeFile(br);
                } else {
                    loadHexFile(br);
                }
                br.close();
            }
        } catch (Exception e) {
            //TODO log exception
        }
    }

    /**
     * Example of the rounding: a 130-byte file gives 130 % 64 = 2, so the image is (2 + 1) * 64 =
     * 192 elements, and elements 130 to 191 are 0xff. No checksum is computed for this format.
     */
    private void loadBinary(BufferedInputStream bis, int fileSize) {
        //round the image size up to a multiple of the row size of 64 bytes
        int rowSize = 64;
        int setSize = fileSize;
        if (fileSize % rowSize != 0)
            setSize = (fileSize/rowSize +1)*rowSize;

        image = new int[setSize];
        // OK is set before reading; only an exception thrown while reading turns it into ERROR.
        loadStatus = LoadStatus.OK;
        deviceType = DeviceType.AlphaV2;

        try {
            int n = 0;
            while (n < fileSize) {
                image[n] = bis.read();
                n++;
            }
            //fill difference between file size and set row size with 0xff
            while (n < setSize) {
                image[n] = 0xff;
                n++;
            }
        } catch (Exception e) {
            loadStatus = LoadStatus.ERROR;
            return;
        }
    }

    private void loadUpgradeFile(BufferedReader reader) {
        // Starting from ERROR means that every early return leaves the image marked as failed.
        loadStatus = LoadStatus.ERROR;

        int firmwareSize = 65536;
        int headerCrc = 0;
        boolean valid = false;
        boolean Fimage = false;

        try {
            String line;

            //1. check if file is a valid firmware image file by magic string
            line = reader.readLine();
            if (line == null)
                return;

            // A header of at least 12 characters must start with "ZS820 A" (64 KiB, CRC seed 0),
            // "ZS820 E" (64 KiB, seed 0xFFFF) or "ZS820 F" (128 KiB, seed 0xFFFF).
            if (line.length() >= 12) {
                valid = line.startsWith("ZS820 A");
                if (!valid) {
                	valid = line.startsWith("ZS820 E");
                	if (valid)
                		Fimage = true;
                }
                if (!valid) {
                	valid = line.startsWith("ZS820 F");
                	if (valid) {
                		Fimage = true;
                		firmwareSize = 131072;
                	}
                }
                if (valid) {
                	//crc from the header line
                	headerCrc = Integer.parseInt(line.substring(8, 12),16);
                }
            }

            if (!valid)
                return;

            image = new int[firmwareSize];
            for (int i = 0; i < firmwareSize; i++)
                image[i] = 0xff;

            /*
             Line starts with a ":" sign, then the following data fields:
             1. Byte Count: byte count of this line
             2. load address
             3. recordtype: 0x00 =data, 0x01 = last line, 0x04 =upper 16 bits of the load address
             4. Actual data, 1 byte for each pair of ASCII hex number characters
             */

            int lineType=0;
            int def04section = 0;
            // The loop ends on a type 01 record or at end of input. Lines not starting with ':'
            // are skipped, while an empty line throws and leaves ERROR.
            while (lineType == 0) {
                line = reader.readLine();
                if (line == null)
                    break;

                if (line.charAt(0) != ':')
                    continue;

                // Fixed columns: characters 1 and 2 hold the count, 3 to 6 the address, 7 and 8
                // the record type, and data pairs start at 9.
                int byteCount = Integer.parseInt(line.substring(1, 3), 16);
                int loadAddress = Integer.parseInt(line.substring(3, 7), 16);
                int recordType =  Integer.parseInt(line.substring(7, 9), 16);
                
                switch (recordType) {
	                case 0x00: //data line
	                	int pos = 9;
	                    for (int i = 0; i < byteCount; i++) {
	                        // The index is address + section - 0x5c00; for example, address 0x5c10
	                        // in section 0 lands at index 0x10. An index outside the array throws,
	                        // and the load ends with ERROR.
	                        image[loadAddress + def04section - 0x5c00 + i] = Integer.parseInt(line.substring(pos, pos + 2), 16);
	                        pos += 2;
	                    }
	                	break;
	                case 0x01: // end of file line
	                	lineType = 1;
	                	break;
	                case 0x04: // Linear Address Record                                 
	                	// The record's four hex digits become the high 16 bits, which are added to
	                	// every following data address until the next 04 record.
	                	def04section = Integer.parseInt(line.substring(9, 13), 16) * 65536;	   	
	                	break;
	                case 0x02: // Extended Segment Address Record, ignored
	                	break;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        //start value of the CRC is 0xFFFF for ZS820 E and F images
        int checksum;
        // The CRC covers the whole array, 0xff fill included.
        if (Fimage) {
        	checksum = Checksum.calculateCrc(image,firmwareSize,0xFFFF);        	
        } else {
        	checksum = Checksum.calculateCrc(image,firmwareSize,0);
        }

        // crc is stored only on a match; after a CRC_ERROR, getCrc stays 0.
        loadStatus =  checksum == headerCrc ?  LoadStatus.OK : LoadStatus.CRC_ERROR;
        if (loadStatus == LoadStatus.OK) {
            this.crc = checksum;
        }
    }

    /**
     * Character 6 of the header picks COMMLINK or LOGGER, and characters 8 to 11 hold the expected
     * checksum. An 'A' at character 1 of the second line gives a 24576-byte image; anything else
     * gives 40960.
     */
    private void loadHexFile(BufferedReader br) {
        image = null;
        loadStatus = LoadStatus.ERROR;

        int headerCrc;
        int offset;
        try {
            String line;
            int i;

            //header line
            line = br.readLine();
            if (line == null)  //if data length is 0
                return;

            headerCrc = Integer.parseInt(line.substring(8,12),16);
            if (line.charAt(6) == 'C')
                deviceType = DeviceType.COMMLINK;
            if (line.charAt(6) == 'L')
                deviceType = DeviceType.LOGGER;

            line = br.readLine();
            if (line == null)  //if data length is 0
                return;

            int dataSize;
            if (line.charAt(1) == 'A') {
                dataSize = 24576;
            } else {
                dataSize = 40960;
            }

            //the difference between 65536 and size is the offset;
            offset = 65536 - dataSize;
            image = new int[dataSize];

            for (i=0; i< dataSize; i++)
                image[i] = 0xff;

            int n = 0;
            while (line != null) {
                switch (line.charAt(0)) {
                    case '@':   //set new write address
                        n =  Integer.parseInt(line.substring(1, 5),16) - offset;
                        break;
                    case 'q':   //ignored
                        break;
                    default:
                        // Data bytes are hex pairs separated by one character, so "12 34 56" (8
                        // characters) gives (8 + 1) / 3 = 3 bytes. Positions outside the image are
                        // skipped but still advance n.
                        i = (line.length() +1)/3;
                        for (int j = 0; j < i; j++) {
                            if (n >=0 && n < dataSize)
                                image[n] = Integer.parseInt(line.substring(j*3, j*3 +2),16);
                            n++;
                        }
                }
                line = br.readLine();
            }
            // This format uses Checksum.calculateChecksum, not the seeded CRC used for upgrade
            // files.
            int checksum = Checksum.calculateChecksum(image, dataSize);
            if (headerCrc != checksum) {
                loadStatus = LoadStatus.CRC_ERROR;
                return;
            }
        }catch (Exception e) {
            e.printStackTrace();
            return;
        }
        loadStatus = LoadStatus.OK;

        // The info block starts at 61440 - offset, which is index 20480 for a 24576-byte image or
        // 36864 for a 40960-byte one. The serial number is little-endian, so bytes 0x34 and 0x12
        // give 0x1234 = 4660.
        firmwareMajor = image[61440 - offset + 1];
        firmwareMinor = image[61440 - offset + 2];
        serialNo = image[61440 - offset + 3] + image[61440 - offset + 4] * 256;

        //check for an EasyScan firmware image
        if (deviceType == DeviceType.COMMLINK && image[61440 - offset + 8] == 3) {
            deviceType = DeviceType.EASYSCANLINK;
        }
        // Only a header marked 'C' can become EASYSCANLINK. Commlink types take the subtype from
        // byte 0, loggers from byte 5 plus 10, and any other type gets -1.
        if (deviceType == DeviceType.COMMLINK || deviceType == DeviceType.EASYSCANLINK) {
            subType = image[61440 - offset];
        } else if (deviceType == DeviceType.LOGGER) {
            subType = image[61440 - offset + 5] + 10;
        } else {
            subType = -1;
        }
        revision = image[61440 - offset +7];
        crc = headerCrc;
    }

    public LoadStatus getLoadStatus() {
        return loadStatus;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public int getFirmwareMajor() {
        return firmwareMajor;
    }

    public int getFirmwareMinor() {
        return firmwareMinor;
    }

    public int getSerialNo() {
        return serialNo;
    }

    public int getCrc() {
        return crc;
    }

    public int getSize() {
        if (image == null)
            return 0;
        return image.length;
    }

    /**
     * size is clamped to the image end. A range whose bytes are all 0xff, or one that is empty
     * after clamping, reports true.
     */
    public boolean isRangeErased(int offset, int size) {
        if (offset + size > getSize()) {
            size = getSize() - offset;
        }
        for (int n = offset; n < offset + size; n++) {
            if (image[n] != 0xff)
                return false;
        }
        return true;
    }

    public int[] getRange(int offset, int size) {
        // For a 192-byte image, offset 128 with size 100 is clamped to 64. An offset past the end
        // makes size negative, and the allocation then throws.
        if (offset + size > getSize()) {
            size = getSize() - offset;
        }
        int[] data = new int[size];
        System.arraycopy(image,offset,data,0,size);
    return data;
    }

}

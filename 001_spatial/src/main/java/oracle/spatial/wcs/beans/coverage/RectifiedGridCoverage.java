/*
 * Represents a two-axis rectified grid coverage whose cell values sit in a database blob, and
 * writes those cells out as XML text. The constructor parses a pipe-and-comma band description, a
 * cell depth name and two axis descriptions into LayerInfo entries, a CellDepth and a Dim.
 * writeTupleList streams the blob through the inner ByteStreamReader and decodes one cell per step
 * according to the depth. release should run when the coverage is no longer needed: it frees the
 * blob, drops the temporary raster when delete is set, and closes the connection.
 */
package oracle.spatial.wcs.beans.coverage;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.regex.Pattern;

import javax.xml.stream.XMLStreamWriter;

import oracle.spatial.ows.exception.OWSException;
import oracle.spatial.wcs.ExceptionHandler;
import oracle.spatial.wcs.dao.DAOFactory;
import oracle.spatial.wcs.process.getCoverage.Dim;
import oracle.spatial.wcs.util.DBUtil;
import oracle.spatial.wcs.util.Util;

public class RectifiedGridCoverage extends AbstractCoverage {

    /**
     * DEFAULT_CS is written after the last band of each tuple and DEFAULT_TS between band values
     * inside a tuple; see the separator step at the end of writeTupleList.
     */
    private static final String DEFAULT_CS = " ";
    private static final String DEFAULT_TS = ",";
    private Blob data;
    protected Connection blobConnection;
    /**
     * Number of bands parsed from layerInfo; writeTupleList uses it to decide where a tuple ends.
     */
    private int bandSize;
    private Dim dimentions;
    private CellDepth cellDepth;
    private LayerInfo[] layerInfo;
    private String rasterId;
    /**
     * Only the second constructor sets this; getGDALParameters needs it together with rasterId.
     */
    private String rdt;

    public RectifiedGridCoverage(SUBTYPE subtype, String coverageId, String srs, String axisNames, String axisTypes, String axisMin0, String axisMax0, String gridSize0, String gridOffset0, String uom0,
            String axisMin1, String axisMax1, String gridSize1, String gridOffset1, String uom1, String title, String layerInfo, String cellDepth, Blob data, Connection blobConnection, String rasterId) {
        super(subtype, coverageId, srs, axisNames, axisTypes, title);
        
        this.rasterId = rasterId;
        
        bandSize = 0;
        // layerInfo is expected as "ids|names", each part comma separated and in the same order,
        // e.g. "1,2,3|red,green,blue" gives the entries (1,red), (2,green), (3,blue). A missing
        // "|" part or fewer names than ids throws ArrayIndexOutOfBoundsException, and a
        // non-numeric id throws NumberFormatException.
        String[] sections = layerInfo.split(Pattern.quote("|"));
        String[] bandIds = sections[0].split(",");
        String[] bandNames = sections[1].split(",");
        this.layerInfo = new LayerInfo[bandIds.length];
        for (int i = 0; i < bandIds.length; i++) {
            bandSize++;
            this.layerInfo[i] = new LayerInfo(Long.parseLong(bandIds[i]), bandNames[i], null, null, null);
        }
        // The enum constants start with an underscore, so a depth such as "8BIT_U" maps to
        // _8BIT_U; unknown text makes valueOf throw IllegalArgumentException.
        this.cellDepth = CellDepth.valueOf('_' + cellDepth);

        
        // Axis names and types are whitespace-separated lists; only the first two entries are
        // used, one per grid axis, and fewer than two throws.
        String[] axisNameParts = Util.spacePattern.split(axisNames);
        String[] axisTypeParts = Util.spacePattern.split(axisTypes);
        
        Dim.DimElement dimElement0 = new Dim.DimElement(0,axisNameParts[0], axisTypeParts[0], axisMin0, axisMax0, gridSize0, gridOffset0, uom0);
        Dim.DimElement dimElement1 = new Dim.DimElement(1,axisNameParts[1], axisTypeParts[1], axisMin1, axisMax1, gridSize1, gridOffset1, uom1);

        dimentions = new Dim();
        dimentions.setSRS(srs);
        dimentions.setDimArray(new Dim.DimElement[]{dimElement0, dimElement1});

        this.data = data;
        this.blobConnection = blobConnection;
        
    }
    
    /**
     * Delegates with a null blob and a null connection, then opens its own connection through
     * DBUtil and records rdt so getGDALParameters can build its result.
     */
    public RectifiedGridCoverage(SUBTYPE subtype, String coverageId, String srs, String axisNames, String axisTypes, String axisMin0, String axisMax0, String gridSize0, String gridOffset0, String uom0,
            String axisMin1, String axisMax1, String gridSize1, String gridOffset1, String uom1, String title, String layerInfo, String cellDepth, String rdt, String rasterId) {
       
        this(subtype, coverageId, srs, axisNames, axisTypes, axisMin0, axisMax0, gridSize0, gridOffset0, uom0, axisMin1, axisMax1, gridSize1, gridOffset1, uom1, title, layerInfo, cellDepth,null,null, rasterId);
        try {
            // Assigned only after the delegated constructor has stored null here.
            blobConnection = DBUtil.getConnection();
        } catch (SQLException ex) {
            ExceptionHandler.generateException(ex);
        }
        this.rdt = rdt;
    }
    
    @Override
    public Dim getDimentions() {
        return dimentions;
    }

    @Override
    public SUBTYPE getSubtype() {
        return type;
    }

    /**
     * Buffers the stream in 4 KiB chunks and exposes one byte at a time; the constructor loads the
     * first chunk so getCurrentByte works at once.
     */
    private class ByteStreamReader {
        private InputStream inputStream;
        private final int chunkSize = 0x1000; //4KiB
        private byte[] data = new byte[chunkSize];
        private int dataLength = 0;
        private int currentByte = 0;

        public ByteStreamReader(InputStream inputStream) throws IOException {
            this.inputStream = inputStream;
            dataLength = inputStream.read(data, 0, chunkSize);
        }
        
        public byte getCurrentByte(){
            return data[currentByte];
        }
        /**
         * read may return fewer bytes than chunkSize, so dataLength marks the end of valid data.
         * End of stream surfaces as IllegalStateException, which writeTupleList treats as the
         * normal end of the cells.
         */
        public void nextByte() throws IOException{
            currentByte++;
            if(currentByte >= dataLength){
                dataLength = inputStream.read(data, 0, chunkSize);
                currentByte = 0;
                if(dataLength == -1)
                    throw new IllegalStateException("No more data to read");
            }
        }
    }

    /**
     * @see AbstractCoverage#writeTupleList(javax.xml.stream.XMLStreamWriter) 
     */
    @Override
    public void writeTupleList(XMLStreamWriter writer) throws OWSException {
        try {
            ByteStreamReader reader = new ByteStreamReader(data.getBinaryStream());

            // Counts the position inside the current tuple, from 1 to bandSize.
            long bandCounter = 1;
            CellDepth cellDepth = getCellDepth();
            
            // 1-based bit position in the current byte, counted from the most significant bit;
            // above 8 means the byte is used up. Whole-byte depths set it to 9 to force an advance
            // after every cell.
            int bitPos = 1;
            long flushCounter = 0;
            long spare = 0;
            // Prints reals in plain decimal with up to 23 fraction digits and no trailing zeros,
            // e.g. 1.5 prints as "1.5".
            DecimalFormat formatter = new DecimalFormat("#.#######################");
            while (true) {
                String cell = null;
                switch (cellDepth) {
                    case _1BIT:
                        // Bits are read most significant first: bitPos 1 tests mask 0x80 and
                        // bitPos 8 tests 0x01, so one byte yields eight cells.
                        if((reader.getCurrentByte() & _1bitFlag[bitPos])!=0){
                            cell ="1";
                        }else{
                            cell ="0";
                        }
                        bitPos++;
                        break;
                    case _2BIT:
                        // Masks two bits and shifts them down: at bitPos 3 the mask is 0x30 and
                        // the shift 7-3=4, so byte 0x20 gives 2. Positions step 1, 3, 5, 7.
                        cell =String.valueOf( (reader.getCurrentByte() & _2bitFlag[bitPos] & 0xFF)>>>7-bitPos);
                        bitPos+=2;
                        break;
                    case _4BIT:
                        // bitPos 1 takes 0xF0 shifted by 4 and bitPos 5 takes 0x0F unshifted; byte
                        // 0xA7 gives 10, then 7.
                        cell =String.valueOf( (reader.getCurrentByte() & _4bitFlag[bitPos] & 0xFF)>>>5-bitPos);
                        bitPos+=4;
                        break;
                    case _8BIT_U:
                        // & 0xFF removes sign extension so values read 0..255; the signed case
                        // below keeps it, giving -128..127.
                        cell =String.valueOf((long) reader.getCurrentByte() & 0xFF);
                        bitPos = 9;
                        break;
                    case _8BIT_S:
                        cell =String.valueOf((long) reader.getCurrentByte());
                        bitPos = 9;
                        break;
                    case _16BIT_U:
                        // Multi-byte values are big-endian, first byte highest. Each nextByte may
                        // refill the buffer; if the stream ends inside a cell, the
                        // IllegalStateException reaches the outer catch instead of ending the
                        // loop.
                        long byteHigh = ((long) reader.getCurrentByte() & 0xFF) << 8;
                        reader.nextByte();
                        cell =String.valueOf(byteHigh | ((long) reader.getCurrentByte() & 0xFF));
                        bitPos = 9;
                        break;
                    case _16BIT_S:
                        // The top byte is left unmasked so its sign extends through the long:
                        // bytes 0xFF 0xFE give (-1<<8)|0xFE = -2.
                        long byteHigh2 = ((long) reader.getCurrentByte()) << 8;
                        reader.nextByte();
                        cell =String.valueOf(byteHigh2 | ((long) reader.getCurrentByte() & 0xFF));
                        bitPos = 9;
                        break;
                    case _32BIT_U:
                        long byteB3 = ((long) reader.getCurrentByte() & 0xFF) << 24;
                        reader.nextByte();
                        long byteB2 = byteB3 | ((long) reader.getCurrentByte() & 0xFF) << 16;
                        reader.nextByte();
                        long byteB1 = byteB2 | ((long) reader.getCurrentByte() & 0xFF) << 8;
                        reader.nextByte();
                        cell =String.valueOf(byteB1 | ((long) reader.getCurrentByte() & 0xFF));
                        bitPos = 9;
                        break;
                    case _32BIT_S:
                        long byteB3_2 = ((long) reader.getCurrentByte()) << 24;
                        reader.nextByte();
                        long byteB2_2 = byteB3_2 | ((long) reader.getCurrentByte() & 0xFF) << 16;
                        reader.nextByte();
                        long byteB1_2 = byteB2_2 | ((long) reader.getCurrentByte() & 0xFF) << 8;
                        reader.nextByte();
                        cell =String.valueOf(byteB1_2 | ((long) reader.getCurrentByte() & 0xFF));
                        bitPos = 9;
                        break;
                    case _32BIT_REAL:
                        // Assembles the big-endian IEEE 754 single-precision bit pattern in an int
                        // and reinterprets it; bytes 0x3F 0xC0 0x00 0x00 give 1.5.
                        int byteB3R = ((int) reader.getCurrentByte()) << 24;
                        reader.nextByte();
                        int byteB2R = byteB3R | ((int) reader.getCurrentByte() & 0xFF) << 16;
                        reader.nextByte();
                        int byteB1R = byteB2R | ((int) reader.getCurrentByte() & 0xFF) << 8;
                        reader.nextByte();
                        cell =formatter.format(Float.intBitsToFloat(byteB1R | ((int) reader.getCurrentByte() & 0xFF)));
                        bitPos = 9;
                        break;
                    case _64BIT_REAL:
                        // Same as the float case, but over eight bytes in a long, reinterpreted as
                        // a double.
                        long byteB7 = ((long) reader.getCurrentByte()) << 56;
                        reader.nextByte();
                        long byteB6 = byteB7 | ((long) reader.getCurrentByte() & 0xFF) << 48;
                        reader.nextByte();
                        long byteB5 = byteB6 | ((long) reader.getCurrentByte() & 0xFF) << 40;
                        reader.nextByte();
                        long byteB4 = byteB5 | ((long) reader.getCurrentByte() & 0xFF) << 32;
                        reader.nextByte();
                        long byteB3D = byteB4 | ((long) reader.getCurrentByte() & 0xFF) << 24;
                        reader.nextByte();
                        long byteB2D = byteB3D | ((long) reader.getCurrentByte() & 0xFF) << 16;
                        reader.nextByte();
                        long byteB1D = byteB2D | ((long) reader.getCurrentByte() & 0xFF) << 8;
                        reader.nextByte();
                        cell =formatter.format(Double.longBitsToDouble(byteB1D | ((long) reader.getCurrentByte() & 0xFF)));
                        bitPos = 9;
                        break;
                    default:
                        throw new IllegalStateException("CellDepth not supported");
                }
                
                writer.writeCharacters(cell);
                // Flushes once every 4100 cells: the counter climbs from 0, and when it has passed
                // 4098 the writer is flushed and the counter reset.
                if(flushCounter > 4098L){
                    flushCounter = 0;
                    writer.flush();
                }else{
                    flushCounter++;
                }
                
                // The byte advances only after the cell is written, so running out of bytes here
                // is the loop's normal exit, and no separator follows the last cell.
                if(bitPos >8){
                    bitPos = 1;
                    try{
                        reader.nextByte();
                    }catch(IllegalStateException ex){
                        break;
                    }
                }
                
                // With bandSize 3 the output reads "v1,v2,v3 v4,v5,v6".
                if (bandCounter == bandSize) {
                    writer.writeCharacters(DEFAULT_CS);
                    bandCounter = 1;
                } else {
                    bandCounter++;
                    writer.writeCharacters(DEFAULT_TS);
                }
            }
        } catch (Exception ex) {
            // Any failure, including a stream that ends mid-cell or an unsupported depth, is
            // turned into an OWSException by ExceptionHandler.
            throw ExceptionHandler.getNoApplicableCodeException(ex);
        }
    }
    
    /**
     * Indexed by bitPos; index 0 is never read because bitPos starts at 1.
     */
    byte[] _1bitFlag = {0x00000000 ,         
                        (byte)0x80        ,  //10000000 
                        (byte)0x40        ,  //01000000 
                        (byte)0x20        ,  //00100000 
                        (byte)0x10        ,  //00010000                                     
                        (byte)0x08        ,  //00001000  
                        (byte)0x04        ,  //00000100  
                        (byte)0x02      ,     //00000010
                        (byte)0x01};          //00000001
    
     /**
      * Only indices 1, 3, 5 and 7 are reached by the 2-bit case; the zero entries only fill the
      * gaps.
      */
     byte[] _2bitFlag = {0x00000000,
                          (byte)0xC0, //11000000 
                          0x00000000,
                          (byte)0x30, //00110000 
                          0x00000000,
                          (byte)0x0C, //00001100 
                          0x00000000,
                          (byte)0x03};//00000011 
   
     /**
      * Only indices 1 and 5 are reached by the 4-bit case.
      */
     byte[] _4bitFlag = {0x00000000,
                          (byte)0xF0, //11110000   
                          0x00000000,
                          0x00000000,
                          0x00000000,
                          (byte)0x0F, //00001111 
                          };    
    
    @Override
    public CellDepth getCellDepth() {
        return cellDepth;
    }

    @Override
    public LayerInfo[] getLayerInfo() {
        return layerInfo;
    }

    @Override
    public String getGDALParameters() {
        // Both values must be non-empty; rdt "T" and rasterId "7" give "T,7".
        if(!Util.isEmpty(rdt) && !Util.isEmpty(rasterId))
            return rdt+","+rasterId;
        else
             throw new  IllegalArgumentException("RDT or RasterId is null, check format parameter");
    }

    @Override
    public boolean listBands() {
        boolean listBands = true;
        // Band listing is turned off when the inherited delete flag is set.
        if (delete) {
            listBands = false;
        }
        return listBands;
    }

    @Override
    public void release() {
        //free blob from memory
        if(data!=null){
            // A failed free is ignored so that the raster deletion and the connection close below
            // still run.
            try {
                data.free();
            } catch (SQLException ex) {

            }
        }
        if(delete){
            DAOFactory.getDAOInstance().deleteTemporaryRaster(rasterId);
        }
        
        // Closed last, after the blob has been freed and any temporary raster deleted.
        DBUtil.close(blobConnection);
    }
}

import javax.microedition.lcdui.Image;

/**
 *  Represent a set of images in a compressed form, allows to load and create "on demand".
 *
 */
final class SpriteSheet 
{
    private int frameCount;
    private byte[][] framePatches;
    int width;
    int height;
    private int patchSize;
    private byte[] rawData;
    int currentFrame = -1;
    private int dataSize;
    Image[] frames;
    int[][] palettes;
    private int paletteSize;
    byte format;
    
    /**
     *  Read the image set from the data stream
     */
    final void load(boolean keepData)
    {
        //1 byte:
        //  4 bits (0-3 bits): frame count
        //  2 bits (4 and 5 bits): format. 0 - PNG, 2 - RGBA
        byte info = DataReader.readByte();
        // The low 4 bits limit the count to 0..15.
        frameCount = info & 15;
        // The masked value is kept unshifted, so RGBA compares as 32 (bits 4-5 = 2), not 2.
        format = (byte)( info & 48 );
        
        if( format == 32 )
        {
            //RGBA format.
            //The palette comes first, then it is a list of bytes
            //that contain indexes in the palette
            //For every frame there is a separate palette
            
            //Palette:
            // 1 byte (256 if 0 is read) - palette size
            paletteSize = DataReader.readUnsignedByte();
            // Zero is read as 256 so a full 8-bit palette fits in one byte.
            if( paletteSize == 0 )
            {
                paletteSize = 256;
            }
            //Palette size * 32 bit (int 8:8:8:8 ARGB) - palette itself
            palettes = new int[frameCount][paletteSize];
            // Every frame shares one index buffer and differs only in its palette, so a colour
            // swap costs paletteSize ints per frame.
            for( int frame = 0; frame < frameCount; frame++ )
            for( int p = 0; p < paletteSize; p++ )
            {
                palettes[frame][p] = DataReader.readInt();
            }
            //2 bytes - width
            width  = DataReader.readLeShort();
            //2 bytes - height
            height = DataReader.readLeShort();
            //Indexes
            int pixelCount = width * height;
            // One index byte per pixel; for a 100x50 sheet that is 5000 bytes.
            rawData = new byte[pixelCount];
            for( int p = 0; p < pixelCount; p++ )
            {
                rawData[p] = DataReader.readByte();
            }        
        }

        frames = new Image[frameCount];
        
        if( format == 0 )
        {
            //4 bytes
            dataSize  = DataReader.readInt();
            // Frames after the first store only the patchSize bytes that differ, which get patched
            // into one shared PNG buffer.
            if( frameCount > 1 )
            {
                //2 bytes
                patchSize = DataReader.readLeShort();
                rawData = DataReader.readBytes( dataSize );
                //in JAVA (byte) 0xFF is -1, so need to clear the sign
                width  = ((rawData[18] & 0xFF) << 8)  | (rawData[19] & 0xFF);
                height = ((rawData[22] & 0xFF) << 8)  | (rawData[23] & 0xFF);
                
                framePatches = new byte[frameCount][];
                framePatches[0] = new byte[patchSize];

                for( int i = 0; i < patchSize; ++i )
                {
                    // Offset 33 is the first byte after the PNG signature and IHDR chunk (8 + 25),
                    // so the patch starts right after the header.
                    framePatches[0][i] = rawData[i + 33];
                }
                
                for( int framesRead = 1; framesRead < frameCount; framesRead++ )
                {
                    framePatches[framesRead] = DataReader.readBytes( patchSize );
                }
            }
            else
            {
                //2 bytes
                patchSize = DataReader.readLeShort();
                rawData = DataReader.readBytes( dataSize );
                width  = ((rawData[18] & 0xFF) << 8)  | (rawData[19] & 0xFF);
                height = ((rawData[22] & 0xFF) << 8)  | (rawData[23] & 0xFF);
                // The frame bytes are copied out only if the caller wants the raw data kept after
                // the buffer is dropped.
                if( keepData )
                {
                    framePatches = new byte[1][patchSize];
                    for( int i = 0; i < patchSize; ++i )
                    {
                        framePatches[0][i] = rawData[i+33];
                    }
                }
            }
        }

        // A single frame is decoded at once, and the source buffers are dropped so only the Image
        // stays in memory.
        if( frameCount == 1 )
        {
          setFrame( 0 );
          if( keepData == false )
          {
              palettes = null;
              framePatches = null;
          }
          rawData = null;
          System.gc();
        }
    }
    
    /**
     *  Create image if necessary and set as current frame
     */
    final void setFrame( int frame )
    {
        // Out-of-range indexes are ignored and currentFrame stays as it was; negative indexes are
        // not checked.
        if( frame >= frameCount )
        {
          return;
        }
        if( frames[frame] == null )
        {
          createFrame( frame );
        }
        currentFrame = frame;
    }

    /**
     *  Actually create image
     */
    final void createFrame(int frame)
    {
        if( frame >= frameCount )
        {
          return;
        }
        if( format == 32 )
        {
            if( frames[frame] == null )
            {
                // Palette lookup runs once per frame; after that the Image is cached in frames[].
                int pixels[] = new int[width * height];
                for( int p = 0; p < pixels.length; p++ )
                {
                    pixels[p] = palettes[frame][(rawData[p] & 0xFF)];
                }
                frames[frame] = Image.createRGBImage( pixels, width, height, true );
                System.gc();
            }
            return;
        }
        if( frameCount > 1 )
        {
            for( int i = 0; i < patchSize; ++i )
            {
                // The shared PNG buffer is overwritten in place, so rawData always holds the frame
                // created last; it must not be released while frameCount > 1.
                rawData[i + 33] = framePatches[frame][i];
            }
        }
        frames[frame] = Image.createImage( rawData, 0, dataSize );
    }

    
}

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Loads an image recoloured: each colour channel c becomes min(255, c * power / 256 + offset), the
 * alpha is kept, so power 256 and offset 0 leave it as it is.
 */
public final class ImageLoader
{
    public static Image load( String path, int power, int offset ) throws IOException
    {
        Image image = Image.createImage( path );
        int w = image.getWidth();
        int h = image.getHeight();
        int[] pixels = new int[ w * h ];
        image.getRGB( pixels, 0, w, 0, 0, w, h );

        for( int i = 0; i < pixels.length; ++i )
        {
            // The alpha byte is kept as it is. Only the three colour channels are rebuilt below.
            int pixel = pixels[ i ] & 0xFF000000;
            for( int shift = 0; shift < 24; shift += 8 )
            {
                // Shifts 0, 8 and 16 are blue, green and red. For example, 224 at power 128 and
                // offset 100 gives 224 * 128 / 256 + 100 = 212.
                int c = ( ( pixels[ i ] >> shift ) & 0xFF ) * power / 256 + offset;
                // Capped at 255: power 128 with offset 200 turns 128 into 264, which is stored as
                // 255.
                pixel |= ( c > 255 ? 255 : c ) << shift;
            }
            pixels[ i ] = pixel;
        }

        return Image.createRGBImage( pixels, w, h, true );
    }
}

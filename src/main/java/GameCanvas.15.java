import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Game's core class.
 */
final class GameCanvas extends Canvas implements Settings, GlyphIndexTable, Runnable {
	private static Actor currentScreen;
	private static Graphics activeGraphics = null;
	public static boolean paused;
	private static boolean busy;
	static int screenWidth = 320;
	static int screenHeight = 240;
	private static Display display;
	private static MIDlet midlet;
	static int dirtyFlags;
	static int[][] effectParams;
	private static Image backgroundImage2;
	public static boolean godMode;
	public static boolean fastForward;
	private static boolean dirty5;
	private static boolean fadeInDone;
	private static int bytesRead;
	private static String charsetName;
	private static int[] blockIndexMap;
	private static byte[][] blockData;
	private static int[] blockStringCount;
	private static int[][] blockOffsets;
	private static String[][] blockStrings;
	private static int fillColor;
	private static int[] fillBuffer;

	/**
	 * When bit 4 of flags is set, width and height are swapped before transformRgb is called. The
	 * stride becomes the new width, so srcOffset is split against that row length.
	 */
	static final void drawTransformed( Graphics g, int[] src, int srcOffset, int srcStride, int destX, int destY, int width, int height, boolean useClip, boolean simpleClip, int flags ) {
		if ( flags != 0 ) {
			if ( ( flags & 4 ) != 0 ) {
				int temp = height;
				height = width;
				width   = temp;
				srcStride = width;
			}
			src = TileMap.transformRgb( src, width, height, flags );
		}
		// The screen Graphics is clipped against the screen size; any other Graphics is clipped
		// against the right and bottom edges of its clip.
		if ( g == activeGraphics ) {
			final int srcX = srcOffset % srcStride;
			final int srcY = srcOffset / srcStride;
			int tempWidth = width;
			int tempHeight = height;
			int tempSrcY = srcY;
			int tempSrcX = srcX;
			int tempStride = srcStride;
			int[] tempSrc = src;
			final Graphics tempG = g;
			drawClippedRgb( g, screenWidth, screenHeight, tempSrc, tempStride, tempSrcX, tempSrcY, destX, destY, tempWidth, tempHeight, useClip );
		} else {
			drawClippedRgb( g, g.getClipX() + g.getClipWidth(), g.getClipY() + g.getClipHeight(), src, srcStride, srcOffset % srcStride, srcOffset / srcStride, destX, destY, width, height, useClip );
		}
	}

	private static void drawClippedRgb( final Graphics g, final int clipRightBound, final int clipBottomBound, final int[] src, final int stride,
			int srcX, int srcY, int destX, int destY, int width, int height, final boolean useClip ) {
		// The translation is removed so that drawRGB gets absolute coordinates, and it is restored
		// afterwards. A translation of 10 and destX 5 draws at 15.
		final int translateX = g.getTranslateX(), translateY = g.getTranslateY();
		g.translate( -translateX, -translateY );
		int x = destX + translateX;
		int y = destY + translateY;
		srcX = srcX + srcY * stride;
		// Manual clipping applies only to the screen Graphics. Left and top overhangs advance the
		// source offset. For example, x = -5 skips 5 source pixels and narrows the width by 5.
		if ( g == activeGraphics ) {
			if ( ( x >= clipRightBound ) || ( x + width <= 0 ) || ( y >= clipBottomBound ) || ( y + height <= 0 ) )
				return;
			if ( x <= 0 ) {
				srcX -= x;
				width += x;
				x = 0;
			}
			if ( x + width >= clipRightBound ) {
				width = clipRightBound - x;
			}
			if ( y + height >= clipBottomBound ) {
				height = clipBottomBound - y;
			}
			if ( y <= 0 ) {
				srcX -= y * stride;
				height += y;
				y = 0;
			}
		}
		g.drawRGB( src, srcX, stride, x, y, width, height, useClip );
		g.translate( translateX, translateY );
	}

	public static final void getImageRgb( final Image image, final int[] rgbData, final int offset, final int scanLength, final int x, final int y, final int width, final int height ) {
		image.getRGB( rgbData, offset, scanLength, x, y, width, height );
	}

	/**
	 * Reads one array from a tagged stream. The header byte's high nibble selects the element
	 * width and the nesting depth, its low three bits select the kind, and bit 3 chooses a 16-bit
	 * length over an 8-bit one. For example, 0x1A means an int array (kind 2) with a 16-bit
	 * length, read as sign-extended shorts (nibble 1). Any exception yields null.
	 */
	private static Object readObject( final InputStream inputStream ) {
		Object out = null;
		try {
			final int data = readUnsignedByte( inputStream );
			final int typeVal = data >> 4;
			final int type = data & 7;
			final int length = ( (data & 8) != 0 ) ? readUnsignedShort( inputStream ) : readUnsignedByte( inputStream );
			int index2;
			switch (type) {
			/* primitive arrays */
			case 0:
				byte[] byteArrayOut = new byte[length];
				for ( index2 = 0; index2 < length; ++index2 ) {
					byteArrayOut[ index2 ] = ( byte ) readUnsignedByte( inputStream );
				}
				out = byteArrayOut;
				break;

			case 1:
				short[] shortArrayOut = new short[length];
				if ( typeVal == 0 ) {
					for ( index2 = 0; index2 < length; ++index2 ) {
						shortArrayOut[ index2 ] = ( byte ) readUnsignedByte( inputStream );
					}
				} else {
					for ( index2 = 0; index2 < length; ++index2 ) {
						shortArrayOut[ index2 ] = ( short ) readUnsignedShort( inputStream );
					}
				}
				out = shortArrayOut;
				break;

			case 2:
				int[] intArrayOut = new int[length];
				if ( typeVal == 0 ) {
					for ( index2 = 0; index2 < length; ++index2 ) {
						intArrayOut[ index2 ] = ( byte ) readUnsignedByte( inputStream );
					}
				} else if ( typeVal == 1 ) {
					for ( index2 = 0; index2 < length; ++index2 ) {
						intArrayOut[ index2 ] = ( short ) readUnsignedShort( inputStream );
					}
				} else {
					for ( index2 = 0; index2 < length; ++index2 ) {
						intArrayOut[ index2 ] = readInt( inputStream );
					}
				}
				out = intArrayOut;
				break;

			default:
				Object[] objArrayOut;
				switch (type & 3) {
				case 0:
					objArrayOut = (typeVal == 2) ? (objArrayOut = new byte[length][]) : (objArrayOut = new byte[length][][]);
					break;

				case 1:
					objArrayOut = (typeVal == 2) ? (objArrayOut = new short[length][]) : (objArrayOut = new short[length][][]);
					break;

				default:
					objArrayOut = (typeVal == 2) ? (objArrayOut = new int[length][]) : (objArrayOut = new int[length][][]);
					break;
				}
				for ( int j = 0; j < length; ++j ) objArrayOut[ j ] = readObject( inputStream );

				out = objArrayOut;
				break;
			}
		} catch ( Exception e ) {
		}
		return out;
	}

	/**
	 * bytesRead counts only bytes actually returned, not end of stream.
	 */
	private static int readUnsignedByte( final InputStream inputStream ) throws IOException {
		final int read = inputStream.read();
		if ( read >= 0 )
			bytesRead++;
		return read;
	}

	/**
	 * Both readers are little-endian. Bytes 0x34 0x12 give 0x1234.
	 */
	private static int readUnsignedShort( final InputStream inputStream ) throws IOException {
		return ( readUnsignedByte( inputStream ) & 0xFF ) | ( ( readUnsignedByte( inputStream ) & 0xFF ) << 8 );
	}

	private static int readInt( final InputStream inputStream ) throws IOException {
		return ( readUnsignedByte( inputStream ) & 0xFF ) | ( ( readUnsignedByte( inputStream ) & 0xFF ) << 8 ) | ( ( ( readUnsignedByte( inputStream ) & 0xFF ) << 16 ) | ( ( readUnsignedByte( inputStream ) & 0xFF ) << 24 ) );
	}

	private static int readFully( final InputStream inputStream, final byte[] rawData, final int minimumSizeToLoad, final int length ) {
		int offset = 0;
		int sizeToLoad = length;
		try {
			while ( sizeToLoad > 0 ) {
				final int sizeRead = inputStream.read( rawData, offset, sizeToLoad );
				sizeToLoad -= sizeRead;
				offset += sizeRead;
			}
		} catch ( Exception e ) {
		}
		bytesRead += length;
		return length;
	}

	/**
	 * Block layout: an id byte, a string count capped at 1024 (the 10 index bits of a string id),
	 * then count end offsets. Offset 0 stays 0. For example, count 2 with offsets 5 and 9 gives
	 * strings [0,5) and [5,9) in 9 bytes of data.
	 */
	private static int readBlock( final InputStream inputStream ) {
		int block = 0;
		try {
			block = readUnsignedByte( inputStream );
			blockStringCount[ block ] = readInt( inputStream );
			if ( blockStringCount[ block ] > 1024 )
				blockStringCount[ block ] = 1024;
			blockOffsets[ block ] = new int[ blockStringCount[ block ] + 1 ];
			for ( int i = 1; i < blockStringCount[ block ] + 1; ++i )
				blockOffsets[ block ][ i ] = readInt( inputStream );
			blockData[ block ] = new byte[ blockOffsets[ block ][ blockStringCount[ block ] ] ];
			readFully( inputStream, blockData[ block ], 0, blockData[ block ].length );
		} catch ( Exception e ) {
			new StringBuffer().append( "exception during loading " ).append( e );
		}
		return block;
	}

	/**
	 * Decodes only 1-, 2- and 3-byte sequences. For example, C3 A9 becomes U+00E9. A malformed or
	 * truncated sequence returns an empty string for the whole range.
	 */
	private static String decodeUtf8( final byte[] data, final int offset, final int length ) {
		final char[] chars = new char[ length ];
		int index1 = 0;
		int index2 = offset;
		final int endIndex = offset + length;
		while (index2 < endIndex) {
			if ( ( data[ index2 ] & 0x80 ) == 0 ) {
				chars[ index1++ ] = ( char ) data[ index2++ ];
			} else {
				if ( ( data[ index2 ] & 0xE0 ) == 224 && index2 + 2 < endIndex && ( data[ index2 + 1 ] & 0xC0 ) == 128 && ( data[ index2 + 2 ] & 0xC0 ) == 128 ) {
					chars[ index1++ ] = ( char ) ( ( ( data[ index2++ ] & 0xF ) << 12 ) | ( ( data[ index2++ ] & 0x3F ) << 6 ) | ( data[ index2++ ] & 0x3F ) );
				} else {
					if ( ( data[ index2 ] & 0xC0 ) != 192 || index2 + 1 >= endIndex || ( data[ index2 + 1 ] & 0xC0 ) != 128 )
						return "";
					chars[ index1++ ] = ( char ) ( ( ( data[ index2++ ] & 0x1F ) << 6 ) | ( data[ index2++ ] & 0x3F ) );
				}
			}
		}
		return new String( chars, 0, index1 );
	}

	/**
	 * A string id packs the block above bit 10 and the index below it, so 2051 is block 2, index
	 * 3. Decoded strings are used when present; otherwise the string is decoded from the raw
	 * bytes. A zero length or any exception yields null.
	 */
	private static String getString2( final int stringId ) {
		final int block = stringId >> 10;
		final int index = stringId & 0x3FF;
		if ( blockStrings != null && blockStrings[ block ] != null )
			return blockStrings[ block ][ index ];
		try {
			final int length = blockOffsets[ block ][ index + 1 ] - blockOffsets[ block ][ index ];
			if ( length == 0 )
				return null;
			if ( !charsetName.equals( "UTF-8" ) )
				return new String( blockData[ block ], blockOffsets[ block ][ index ], length, charsetName );

			return decodeUtf8( blockData[ block ], blockOffsets[ block ][ index ], length );
		} catch ( Exception e ) {
			return null;
		}
	}

	private static void loadStringBlock( final int block ) {
		if ( blockStringCount[ block ] == 0 ) {
			return;
		}
		// Every string is decoded before the cache is stored and the raw bytes are dropped.
		// getString2 reads both the offsets and the data, and it would return from the cache once
		// that is set.
		final String[] stringArray = new String[ blockStringCount[ block ] ];
		for ( int i = 0; i < blockStringCount[ block ]; ++i ) {
			stringArray[ i ] = getString2( i + ( block << 10 ) );
		}
		blockStrings[ block ] = stringArray;
		blockOffsets[ block ] = null;
		blockData[ block ] = null;
		System.gc();
	}

	/**
	 * blockIndexMap maps a block to its storage slot, with -1 meaning nothing is loaded. Resetting
	 * the count to 0 makes a later loadStringBlock on that slot return at once.
	 */
	private static void unloadStringBlock( final int block ) {
		if ( blockIndexMap != null ) {
			final int mappedBlock = blockIndexMap[ block ];
			if ( mappedBlock == -1 ) {
				return;
			}
			if ( blockStrings[ mappedBlock ] != null ) {
				for ( int i = 0; i < blockStringCount[ mappedBlock ]; ++i )
					blockStrings[ mappedBlock ][ i ] = null;
				blockStrings[ mappedBlock ] = null;
			}
			blockOffsets[ mappedBlock ] = null;
			blockData[ mappedBlock ] = null;
			blockStringCount[ mappedBlock ] = 0;
			blockIndexMap[ block ] = -1;
		}
	}

	/**
	 * Groups digits in threes with a separator chosen by scriptId. Scripts 2, 4, 6, 10, 11 and 14
	 * group only from 10000 up, so 5000 stays "5000". Unknown ids and values below 1000 give plain
	 * digits.
	 */
	private static String formatNumber( final int value, final int scriptId ) {
		final String space = " ";
		final int scriptIdCopy = scriptId;
		final int valueCopy = value;
		if ( value < 1000 )
			return new StringBuffer().append( "" ).append( valueCopy ).toString();

		String separator = "";
		switch (scriptIdCopy) {
		case 0:
		case 7:
		case 8:
		case 9:
			separator = ",";
			break;

		case 1:
		case 5:
			separator = ".";
			break;

		case 2:
		case 4:
		case 6:
		case 10:
			if ( valueCopy >= 10000 )
				separator = space;
			break;

		case 3:
		case 12:
		case 13:
			separator = space;
			break;

		case 11:
		case 14:
			if ( valueCopy >= 10000 )
				separator = ".";
			break;

		default:
			return new StringBuffer().append( "" ).append( valueCopy ).toString();
		}

		String resultString = "";
		int absValue = ( valueCopy % 1000 < 0 ) ? ( -( valueCopy % 1000 ) ) : ( valueCopy % 1000 );
		int temp = valueCopy / 1000;
		// build the result from the lowest group of three digits upwards
		while (absValue != 0 || temp != 0) {
			if ( absValue < 10 ) {
				resultString = new StringBuffer().append( "00" ).append( ( absValue < 0 ) ? ( -absValue ) : absValue ).append( resultString ).toString();
			} else if ( absValue < 100 ) {
				resultString = new StringBuffer().append( "0" ).append( ( absValue < 0 ) ? ( -absValue ) : absValue ).append( resultString ).toString();
			} else {
				resultString = new StringBuffer().append( ( absValue < 0 ) ? ( -absValue ) : absValue ).append( resultString ).toString();
			}
			absValue = temp % 1000;
			if ( ( temp /= 1000 ) != 0 ) {
				resultString = new StringBuffer().append( separator ).append( resultString ).toString();
				continue;
			}
			if ( absValue != 0 ) {
				resultString = new StringBuffer().append( absValue ).append( separator ).append( resultString ).toString();
				absValue = 0;
			}
		}
		return resultString;
	}

	public static void setFillColor( final int color ) {
		// 256 entries make one 16x16 tile. The buffer is refilled only when the color changes or
		// on first use.
		if ( color != fillColor || fillBuffer == null ) {
			fillColor = color;
			if ( fillBuffer == null )
				fillBuffer = new int[ 256 ];
			for ( int i = 256; i > 0; )
				fillBuffer[ --i ] = color;
		}
	}

	/**
	 * The rectangle is intersected with the current clip, and nothing is drawn when the
	 * intersection is empty. fillBuffer must already hold 256 pixels from setFillColor.
	 */
	public static void fillRectClipped( final Graphics g, final int x, final int y, final int width, final int height ) {
		final int gx = g.getClipX(), gy = g.getClipY(), gWidth = g.getClipWidth(), gHeight = g.getClipHeight();
		final int x2 = ( x > gx ) ? x : gx, y2 = ( y > gy ) ? y : gy;
		final int width2 = ( x + width < gx + gWidth ) ? ( x + width ) : ( gx + gWidth );
		final int width3 = width2 - x2;
		final int height2 = ( y + height < gy + gHeight ) ? ( y + height ) : ( gy + gHeight );
		final int height3 = height2 - y2;
		if ( width3 <= 0 || height3 <= 0 )
			return;
		setClip( g, x2, y2, width3, height3 );
		// An area under 256 pixels fits the buffer with the width as stride. Larger areas are
		// tiled 16x16 from the same 256 entries, and the intersection set as the clip bounds the
		// overhanging tiles.
		if ( width3 * height3 < 256 )
			drawTransformed( g, fillBuffer, 0, width3, x2, y2, width3, height3, true, true, 0 );
		else {
			final int x3 = width3 + x2;
			final int y3 = height3 + y2;
			for ( int m = x2; m < x3; m += 16 ) {
				for ( int n = y2; n < y3; n += 16 ) {
					final int k = n;
					final int j = m;
					final Graphics tempG = g;
					drawTransformed( g, fillBuffer, 0, 16, j, k, 16, 16, true, true, 0 );
				}
			}
		}
		// Puts back the clip read on entry.
		setClip( g, gx, gy, gWidth, gHeight );
	}

	static void drawBorder( final Graphics g, final int x, final int y, final int width, final int height, final int colorARGB ) {
		// The top byte is the opacity, so 0x80FF0000 draws red at opacity 128.
		final int opacity = colorARGB >>> 24;
		final int colorRGB = colorARGB & 0xFFFFFF;
		drawLine( g, x + 1, y, x + width, y, colorRGB, opacity, opacity );
		drawLine( g, x, y, x, y + height, colorRGB, opacity, opacity );
		drawLine( g, x + width, y + height, x + width, y, colorRGB, opacity, opacity );
		drawLine( g, x + width + 1, y + height, x, y + height, colorRGB, opacity, opacity );
	}

	private static final void blendAdditive( final int[] mask, int maskX, int maskY, final int maskStride, final int[] buffer, int bufferX, int bufferY, final int bufferWidth, final int bufferHeight, final int bufferStride ) {
		int bufferIndex = 0;
		for (int y = bufferX; y != bufferWidth; y += bufferY) {
			int index = maskX + maskY;
			for (int x = bufferHeight; x >= 0; --x) {
				final int maskColor = mask[index];
				final int bufferColor = buffer[bufferIndex];
				final int maskRed = maskColor & 0xFF0000;
				final int maskGreen = maskColor & 0xFF00;
				final int maskBlue = maskColor & 0xFF;
				final int bufferRed = bufferColor & 0xFF0000;
				final int bufferGreen = bufferColor & 0xFF00;
				final int bufferBlue = bufferColor & 0xFF;
				int red;
				int green;
				int blue;
				// Channels are added in place and clamped. For example, red 0xC0 plus 0x60
				// saturates at 0xFF. The output is always opaque.
				if ( ( red = maskRed + bufferRed ) > 16711680 ) {
					red = 16711680;
				}
				if ( ( green = maskGreen + bufferGreen ) > 65280 ) {
					green = 65280;
				}
				if ( ( blue = maskBlue + bufferBlue ) > 255 ) {
					blue = 255;
				}
				buffer[ bufferIndex ] = 0xFF000000 | red | green | blue;
				index += bufferStride;
				++bufferIndex;
			}
			maskX += maskStride;
		}
	}

	private static final void blendMultiply( final int[] mask, int maskX, int maskY, final int maskStride, final int[] buffer, int bufferX, int bufferY, final int bufferWidth, final int bufferHeight, final int bufferStride ) {
		int bufferIndex = 0;
		for (int y = bufferX; y != bufferWidth; y += bufferY) {
			int index = maskX + maskY;
			for (int x = bufferHeight; x >= 0; --x) {
				final int maskColor = mask[index];
				final int bufferColor = buffer[bufferIndex];
				final int maskRed = maskColor >> 16 & 0xFF;
				final int maskGreen = maskColor >> 8 & 0xFF;
				final int maskBlue = maskColor & 0xFF;
				final int bufferRed = bufferColor >> 16 & 0xFF;
				final int bufferGreen = bufferColor >> 8 & 0xFF;
				final int bufferBlue = bufferColor & 0xFF;
				int red;
				int green;
				int blue;
				// Each channel becomes b + m*b/64, clamped to 255. For example, m 64 and b 100
				// give 200.
				if ( ( red = ( ( maskRed * bufferRed >> 6 ) + bufferRed ) ) > 255 ) {
					red = 255;
				}
				if ( ( green = ( ( maskGreen * bufferGreen >> 6 ) + bufferGreen ) ) > 255 ) {
					green = 255;
				}
				if ( ( blue = ( ( maskBlue * bufferBlue >> 6 ) + bufferBlue ) ) > 255 ) {
					blue = 255;
				}
				buffer[ bufferIndex ] = 0xFF000000 | ( red << 16 ) | ( green << 8 ) | blue;
				index += bufferStride;
				++bufferIndex;
			}
			maskX += maskStride;
		}
	}

	/**
	 * Copies red into green and blue and keeps alpha: 0x80C01020 becomes 0x80C0C0C0.
	 */
	static final int mapRedChannel( final int rgb ) {
		final int red = ( rgb >> 16 & 0xFF ) & 0xFF;
		return ( rgb & 0xFFFF0000 ) | ( red << 8 ) | red;
	}

	private static final void drawRgb( final Graphics g, final int[] rgb, final int offset, final int width, final int x, final int y, final int height, final int anchor, final boolean flag ) {
		drawTransformed( g, rgb, 0, width, x, y, height, anchor, flag, true, 0 );
	}

	/**
	 * Only the listed ids are reset. The row for the id must already be allocated.
	 */
	private static void setItemDefaults( final int itemId ) {
		switch (itemId) {
		case 0:
			effectParams[ 0 ][ 4 ] = 250;
			break;

		case 1:
			effectParams[ 1 ][ 3 ] = 250;
			break;

		case 7:
			effectParams[ 7 ][ 1 ] = effectParams[ 7 ][ 0 ] = -1;
			effectParams[ 7 ][ 2 ] = 0;
			break;

		case 8:
			effectParams[ 8 ][ 1 ] = 0;
			effectParams[ 8 ][ 2 ] = 40;
			effectParams[ 8 ][ 3 ] = 16777215;
			effectParams[ 8 ][ 4 ] = 0;
			effectParams[ 8 ][ 5 ] = 8;
			effectParams[ 8 ][ 0 ] = -1;
			break;

		case 9:
			effectParams[ 9 ][ 0 ] = 172;
			effectParams[ 9 ][ 1 ] = 104;
			effectParams[ 9 ][ 2 ] = 2;
			effectParams[ 9 ][ 3 ] = 0;
			effectParams[ 9 ][ 4 ] = 0;
			effectParams[ 9 ][ 5 ] = 0;
			effectParams[ 9 ][ 6 ] = 256;
			effectParams[ 9 ][ 7 ] = 512;
			effectParams[ 9 ][ 8 ] = 4;
			effectParams[ 9 ][ 9 ] = 4;
			effectParams[ 9 ][ 10 ] = 16;
			effectParams[ 9 ][ 11 ] = 112;
			effectParams[ 9 ][ 12 ] = 64;
			effectParams[ 9 ][ 13 ] = 72;
			effectParams[ 9 ][ 14 ] = 3;
			break;

		case 10:
			effectParams[ 10 ][ 1 ] = 255;
			effectParams[ 10 ][ 0 ] = -1;
			break;

		case 11:
			effectParams[ 11 ][ 1 ] = 100;
			effectParams[ 11 ][ 0 ] = effectParams[ 11 ][ 2 ] = -1;
			break;
		}
	}

	static final void setDirtyFlag( final int bit, final boolean state ) {
		dirtyFlags |= 0x800;
	}
}

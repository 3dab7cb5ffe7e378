package unnamed;

import java.util.Vector;

import ixteza.AppMidlet;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ListRenderer
{
	/**
	 * Supplies args[0], whose byte length sets the block size, and the reversed flag read by
	 * blockCount.
	 */
	public CipherEngine engine;
	/**
	 * Digest that hashes the encoding parameters in the constructor and is reset at the start of
	 * mask.
	 */
	private Sha1Digest seedDigest;
	/**
	 * Digest fed with the seed and counter for every block in mask; the public constructor passes
	 * the same instance as seedDigest.
	 */
	private Sha1Digest maskDigest;
	/**
	 * Holds the 20-byte digest of the encoding parameters, or of no input when none are given; its
	 * length also sets the overhead that blockCount subtracts.
	 */
	public byte[] paramHash;
	public ListCursor cursor;
	/**
	 * When true, blockCount subtracts the padding overhead of one byte plus two parameter hashes.
	 */
	public boolean
	padded;

    /**
     * Creates one Sha1Digest and hands it to the chain below for both digest roles.
     */
    public ListRenderer(CipherEngine engine)
    {
    	this(engine, new Sha1Digest(), null);
	}

	private ListRenderer(CipherEngine engine,
			Sha1Digest mgf1Digest, byte[] seed)
	{
		// Forwards the same digest object as both seed and mask digest, with no encoding
		// parameters.
		this(engine, mgf1Digest, mgf1Digest, null);
	}

	private ListRenderer(CipherEngine engine,
			           Sha1Digest seedDigest, Sha1Digest maskDigest,
			           byte[] encodingParams)
	{	
		this.engine = engine;
		this.seedDigest = seedDigest;
		this.maskDigest = maskDigest;
		// Sized for one 20-byte digest output, matching the block size that mask assumes.
		paramHash = new byte[20];

		if (encodingParams != null)
		{
			seedDigest.update(encodingParams, 0,
					encodingParams.length);
		}

		// Writes the digest into paramHash immediately, so paramHash is filled before any other
		// method runs.
		seedDigest.digest(paramHash, 0);
	}

	/**
	 * Byte length of args[0], less one when reversed, less 41 more when padded; for a 1024-bit
	 * value that gives 128, then 127 when reversed, and 86 when both flags are set.
	 */
	public final int blockCount()
	{
		int i = (engine.args[0].bitLength()+7)/8;
		
		if (engine.reversed)
		{
			i--;
		}
		
		if (padded)
		{
			return i - 1 - 2 * paramHash.length;
		}
		
		return i;
	}

	/**
	 * Stores value as four bytes, most significant first, into arr[0..3]; arr must hold at least
	 * four bytes.
	 */
	private static void writeBigEndianInt(int value, byte[] arr)
	{

		arr[0] = (byte)(value>>24);
		arr[1] = (byte)(value>>>16);
		arr[2] = (byte)(value>>>8);
		arr[3] = (byte)value;
	}

	/**
	 * Builds length bytes by hashing z[zOff..zOff+zLen) followed by a 4-byte big-endian counter,
	 * and concatenating the 20-byte outputs for counters 0, 1, 2 and so on; only the last block is
	 * cut short.
	 */
	public byte[] mask(byte[] z, int zOff,
			int zLen, int length)
	{
		byte[] mask = new byte[length];
		Sha1Digest digest = maskDigest;
		byte[] hashBuf = new byte[20];
		byte[] c = new byte[4];
		int count = 0;

		// Clears the seed digest first; when both roles share one instance this also drops any
		// partial input before the first block.
		seedDigest.reset();
		
		do
		{
			// The counter is rewritten in place for every block, so the same 4-byte buffer serves
			// all iterations.
			writeBigEndianInt(count, c);
			maskDigest.update(z, zOff, zLen);
			maskDigest.update(c, 0, c.length);
			maskDigest.digest(hashBuf, 0);

			// Block count lands at offset count*20, so the whole blocks fill the array
			// contiguously.
			System.arraycopy(hashBuf, 0, mask, count * hashBuf.length, hashBuf.length);
		}
		while (++count < (length / hashBuf.length));

		// Handles the remainder: for length 50 the loop writes counters 0 and 1 (40 bytes), and
		// counter 2 then supplies only the last 10 bytes.
		if ((count * hashBuf.length) < length)
		{
			writeBigEndianInt(count, c);
			maskDigest.update(z, zOff, zLen);
			maskDigest.update(c, 0, c.length);
			maskDigest.digest(hashBuf, 0);

			System.arraycopy(hashBuf, 0, mask, count * hashBuf.length, mask.length - (count * hashBuf.length));
		}

		return mask;
	}

	/**
	 * Leaves every field at its default; only the static drawing helpers are usable from an
	 * instance made this way.
	 */
	public ListRenderer()
	{
	}
	
	// draws a titled frame with close, L and R buttons, returns the button bounds for hit detection
	public static int[][] drawIconLabelRow(
								CachedImage iconImage,
								Graphics gr,
								int x,
								int y,
								int width,
								int height,
								Font font,
								int margin,
								String label,
								int labelColor,
								int titleBarColor,
								int innerFrameColor,
								int bevelTopColor,
								int bevelBottomColor,
								int focusIndex,
								int buttonTextColor,
								int focusedButtonTextColor,
								int buttonColor,
								int focusedButtonColor,
								boolean showClose,
								int[] focusTargets,
								boolean pressed,
								boolean spareFlag,
								int shadowColor,
								int tick,
								int tickOffset,
								int layoutMode,
								boolean fast,
								String leftLabel,
								String rightLabel)
	{
		// Draws a framed window with title bar, shadow, bevel, inner frame and up to three title
		// buttons, then the title text in the space left over; returns bounds as result[0] close,
		// result[1] L, result[2] R, each left null when that button is not drawn.
		int lineHeight = font.getHeight();
		int[][] result = new int[3][];
		
		// The title bar and title text area are one pixel taller than the margin passed in.
		margin++;
		
		// title bar
		drawGradientBar(gr, x + 1, y + 1, width - 2 - 2, margin, titleBarColor, -1, false, false, false, false, fast);
		
		// drop shadow
		gr.setColor(shadowColor);
		// Two-pixel drop shadow along the bottom and right edges, with one pixel filling the inner
		// corner.
		gr.drawRect(x + 2, y + height - 2, width - 4, 0);
		gr.drawRect(x + width - 2, y + 2, 0, height - 4);
		gr.drawRect(x + 3, y + height - 1, width - 6, 0);
		gr.drawRect(x + width - 1, y + 3, 0, height - 6);
		gr.drawRect(x + width - 4, y + height - 4, 1, 1);
		// The bevel is drawn two pixels smaller so it does not cover the shadow just painted.
		int shadowSize = 2;
		
		// bevel
        drawBevel(
			gr, 
			x,
			y,
	 		width - shadowSize,
	 		height - shadowSize,
			bevelTopColor,
			bevelBottomColor,
			-1);
	
		gr.setColor(innerFrameColor);
		// Inner frame below the title bar; the four single-pixel rectangles after it mark its
		// corners, the lower pair placed one line height above the bottom.
		gr.drawRect(x + 1, y + margin + 1, width - 5, height - margin - 6);
		gr.drawRect(x + 2, y + margin + 2, 1, 1);
		gr.drawRect(x + width - 6, y + margin + 2, 1, 1);
		gr.drawRect(x + 2, y + height - lineHeight - 10, 1, 1);
		gr.drawRect(x + width - 6, y + height - lineHeight - 10, 1, 1);
		
		// draw the close button
		int rWidth = 0;
		// rWidth accumulates the width taken by title buttons and later shrinks the title text
		// area by that amount.
		if (showClose)
		{
			rWidth = lineHeight + 1;
			
			// A focus target of -1 means the close button is focused; 10 and 11 likewise mark L
			// and R below.
			int closeColor = focusTargets[focusIndex] == -1 ? focusedButtonColor : buttonColor;
			int closeTextColor = focusTargets[focusIndex] == -1 ? focusedButtonTextColor : buttonTextColor;
			boolean closePressed = focusTargets[focusIndex] == -1 ? pressed : false;
			
			// Layout mode 0 puts the close button at the right end of the title bar, any other
			// mode at the left.
			int closeX = layoutMode == 0 ? x + width - lineHeight - 2 - 2 : x + 1;
			int closeY = y + 1;
			drawGradientBar(
				gr,
				closeX,
				closeY,
				rWidth,
				rWidth,
				closeColor,
				-1,
				true,
				true,
				closePressed,
				false,
				fast);
			gr.setColor(closeTextColor);
			gr.drawLine(closeX + 3, closeY + 3, closeX + rWidth - 4, closeY + rWidth - 4);
			gr.drawLine(closeX + 3, closeY + rWidth - 4, closeX + rWidth - 4, closeY + 3);
			result[0] = new int[] { closeX, closeY, rWidth, rWidth};
		}
		
		// Mode 0 packs buttons leftwards from the right edge: with x 0, width 100 and line height
		// 12, close sits at 84 (rWidth 13), R at 70 (rWidth 27), L at 56 (rWidth 40), and the
		// title gets 100-5-40 = 55 pixels.
		if (layoutMode == 0)
		{
			if (rightLabel != null)
			{
				result[2] = drawCenteredLabel(
					gr,
					x + width - lineHeight - 3 - 2 - rWidth,
					y + 1,
					lineHeight + 1,
					lineHeight + 1,
					focusTargets[focusIndex] == 11 ? focusedButtonColor : buttonColor,
					focusTargets[focusIndex] == 11 ? focusedButtonTextColor : buttonTextColor,
					focusTargets[focusIndex] == 11 ? pressed : false,
					"R",
					fast);
				
				rWidth += lineHeight + 2;
			}
	
			if (leftLabel != null)
			{
				result[1] = drawCenteredLabel(
					gr,
					x + width - lineHeight - 3 - 2 - rWidth,
					y + 1,
					lineHeight + 1,
					lineHeight + 1,
					focusTargets[focusIndex] == 10 ? focusedButtonColor : buttonColor,
					focusTargets[focusIndex] == 10 ? focusedButtonTextColor : buttonTextColor,
					focusTargets[focusIndex] == 10 ? pressed : false,
					"L",
					fast);
				rWidth += lineHeight + 1;	
			}
		}
		else
		{
			// Mirrored layout packs L then R rightwards after the close button, and the title
			// starts after them.
			if (leftLabel != null)
			{
				result[1] = drawCenteredLabel(
					gr,
					x + rWidth + 2,
					y + 1,
					lineHeight + 1,
					lineHeight + 1,
					focusTargets[focusIndex] == 10 ? focusedButtonColor : buttonColor,
					focusTargets[focusIndex] == 10 ? focusedButtonTextColor : buttonTextColor,
					focusTargets[focusIndex] == 10 ? pressed : false,
					"L",
					fast);
				rWidth += lineHeight + 2;
			}
			
			if (rightLabel != null)
			{
				result[2] = drawCenteredLabel(
					gr,
					x + rWidth + 2,
					y + 1,
					lineHeight + 1,
					lineHeight + 1,
					focusTargets[focusIndex] == 11 ? focusedButtonColor : buttonColor,
					focusTargets[focusIndex] == 11 ? focusedButtonTextColor : buttonTextColor,
					focusTargets[focusIndex] == 11 ? pressed : false,
					"R",
					fast);
				rWidth += lineHeight + 1;
			}
		}

		// Background -1 skips the title fill; the title gets tickOffset as its marquee offset and
		// layoutMode as both alignment and direction.
		drawTextCell(
			iconImage,
			label,
			font,
			lineHeight,
			gr,
			layoutMode == 0 ? x + 1 : x + rWidth + 2,
			y + 1,
			width - 3 - 2 - rWidth,
			margin,
			labelColor,
			-1,
			tick,
			tickOffset,
			layoutMode,
			layoutMode,
			false,
			false,
			false,
			fast);
		// drawTextCell narrows the clip to the title, so the clip is widened back to the whole
		// window for later painting.
		gr.setClip(x, y, width, height);
		
		return result;
	}
	
	/**
	 * Paints a bar whose brightness steps from lighter at one end to darker at the other, or in
	 * fast mode a flat fill with a 20% darker outline; shrinkLeft and shrinkRight shorten the
	 * first and last two lines to round the corners.
	 */
	public static void drawGradientBar(
									Graphics g, 
								 	int xc, 
								 	int yc, 
								 	int width, 
								 	int height,
								 	int color, 
								 	int spread, 
								 	boolean shrinkLeft, 
								 	boolean shrinkRight,
								 	boolean reverse, 
								 	boolean horizontal,
								 	boolean fast)
	{
		// Gradient path; it draws one line per pixel row, so its cost grows with height.
		if (!fast)
		{
			// For a horizontal gradient, x and y and width and height are swapped so the loop
			// below works on columns with the same code.
			if (horizontal)
			{
				int tmp = xc;
				xc = yc;
				yc = tmp;
				tmp = width;
				width = height;
				height = tmp;
			}
			
			// Zero or negative spread falls back to a brightness spread of 50 percent.
			if (spread <= 0)
			{
				spread = 50;
			}
			
			// Brightness is tracked with four fractional bits so the per-row step keeps precision
			// for small spreads.
			int scaledSpread = spread << 4;
			
			// With spread 50 and height 10, the scaled spread is 800 and the step is 80, so the
			// adjustment falls from +25 percent on the first row to -20 percent on the last.
			int step = scaledSpread / height;
			// brightness offset of the current row, fades out towards the end
			int shade = scaledSpread / 2;
			int nextLeft = xc;
			int edgeLeft = xc;
			int nextWidth = width - 1;
			int edgeWidth = width - 1;
			
			// Rounded left end: edge rows start two pixels in and the next rows one pixel in;
			// nextWidth and edgeWidth are widths for drawRect, not right coordinates.
			if (shrinkLeft)
			{
				nextLeft++;
				nextWidth--;
				edgeLeft += 2;
				edgeWidth -= 2;
			}
			
			if (shrinkRight)
			{
				nextWidth--;
				edgeWidth -= 2;
			}
			
			// reverse paints the same sequence from the bottom row upwards, which flips the
			// gradient for a pressed look.
			for (int i = 0; i < height; i++)
			{
				int line = reverse?(yc + height - i - 1):(yc + i);
				g.setColor(adjustBrightness(color, shade >> 4));
				
				if (horizontal)
				{
					// The first and last rows use the late, more indented span, and the second and
					// second-to-last rows the lighter indent.
					if (line == yc || line == yc + height - 1)
					{
						g.drawRect(line, edgeLeft, 0, edgeWidth);
					}
					else if (line == yc + 1 || line == yc + height - 2)
					{
						g.drawRect(line, nextLeft, 0, nextWidth);
					}
					else
					{
						g.drawRect(line, xc, 0, width - 1);
					}
				}
				else
				{
					if (line == yc || line == yc + height - 1)
					{
						g.drawRect(edgeLeft, line, edgeWidth, 0);
					}
					else if (line == yc + 1 || line == yc + height - 2)
					{
						g.drawRect(nextLeft, line, nextWidth, 0);
					}
					else
					{
						g.drawRect(xc, line, width - 1, 0);
					}
				}
				
				// The step can take the adjustment below zero, making the far rows darker than the
				// base color.
				shade -= step;
			}
			return;
		}
		
		// Fast path: interior filled with the base color inside a one-pixel border drawn 20%
		// darker.
		g.setColor(color);
		g.fillRect(xc + 1, yc + 1, width - 2,
					height - 2);
		g.setColor(adjustBrightness(color, -20));
		g.drawRect(xc, yc, width - 1,
					   height - 1);
	}

	/**
	 * Draws one text cell: optional gradient background, optional icon on the leading side, then
	 * the text clipped to the cell, centered when align is negative and it fits, and scrolled as a
	 * looping marquee when it is too wide and tick has passed tickOffset.
	 */
	public static void drawTextCell(CachedImage image, 
									String text, 
									Font font, 
									int lineHeight, 
									Graphics g, 
									int x, 
									int y, 
									int lineWidth, 
									int height, 
									int textColor, 
									int bckColor, 
									int tick, 
									int tickOffset, 
									int align, 
									int layoutMode, 
									boolean shrinkLeft, 
									boolean shrinkRight, 
									boolean reverse, 
									boolean fast)
	{
		// draw the background
		if (bckColor > 0)
		{
			// Runs only for bckColor above zero, so both -1 and 0 paint no background.
			drawGradientBar(
				g, 
				x, 
				y, 
				lineWidth, 
				height, 
				bckColor, 
				-1,
				shrinkLeft,
				shrinkRight,
				reverse,
				false,
				fast);
		}
		
		if (image != null)
		{
			int imageWidth = image.getWidth();
			int imageHeight = image.getHeight();
			// Layout modes -1 and 0 put the icon at the left and start the text after it; other
			// modes put it at the right edge.
			if (layoutMode <= 0 && layoutMode > -2)
			{
				CachedImage.drawFrame(image, true, tick, g, x, y + ((height - imageHeight) >> 1), Graphics.TOP | Graphics.LEFT);
				x += imageWidth;
			}
			else
			{
				// In mirrored modes the text start stays put and only the available width shrinks
				// below.
				CachedImage.drawFrame(image, true, tick, g, x + lineWidth - imageWidth - 1, y + ((height - imageHeight) >> 1), Graphics.TOP | Graphics.LEFT);
			}
			lineWidth -= imageWidth;
		}
		
		// delta for auto scrolling
		int delta = tick - tickOffset;
		
		// set the text color
		g.setColor(textColor);
		// calculate the text baseline
		int textY = y + ((height - lineHeight) >> 1) + 1;
		// One pixel of padding on each side of the text.
		int innerWidth = lineWidth - 2;
		// constrain text to border
		if (layoutMode <= 0 && layoutMode > -2)
		{
			// clipRect intersects with the existing clip, so callers that draw several cells reset
			// the clip between cells.
			g.clipRect(x, textY, innerWidth + 1, height - 1);
		}
		else
		{
			g.clipRect(x + 1, textY, innerWidth + 1, height - 2);
		}
		
		int textWidth = font.stringWidth(text);
		int textX = x + 1;
		// Mirrored modes right-align the text against the cell's right edge.
		if (layoutMode > 0 || layoutMode < -1)
		{
			textX = x + lineWidth - 1 - textWidth;
		}
		
		// Centering only when the text is narrower than the inner width; in mirrored modes the
		// shift is leftwards from the right-aligned start.
		if (align < 0 && textWidth < innerWidth)
		{
			if (layoutMode <= 0 && layoutMode > -2)
			{
				textX += (innerWidth - textWidth) / 2;
			}
			else
			{
				textX -= (innerWidth - textWidth) / 2;
			}
		}
		
		// scroll text that doesn't fit
		if (delta > 0 && textWidth > innerWidth)
		{
			// Marquee period is the text width plus half the cell width: with text 100 wide and
			// inner width 60 the period is 130, so delta 150 shifts the text by 150 mod 130 = 20
			// pixels.
			int period = textWidth + innerWidth / 2;
			int periods = delta / period;
			if (layoutMode <= 0 && layoutMode > -2)
			{
				// The second copy one period behind fills the gap as the first copy scrolls out,
				// making the loop seamless.
				textX -= (delta - (period * periods));
				// draw the second copy
				g.drawString(text, textX + period, textY, Graphics.TOP | Graphics.LEFT);
			}
			else
			{
				textX += (delta - (period * periods));
				// draw the second copy
				g.drawString(text, textX - period, textY, Graphics.TOP | Graphics.LEFT);
			}
		}
		
		// draw the string
		g.drawString(text, textX, textY, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws a framed panel: optional flat fill, background image placed by imageMode, then a
	 * one-pixel bevel with bevelBotCol on the right and bottom, bevelTopCol on the top and left,
	 * and blended corner pixels.
	 */
	public static void drawImageFrame(
								Graphics gr,
								int xc,
								int yc,
								int width,
								int height,
								int bevelBotCol,
								int bevelTopCol,
								boolean fill,
							 	int fillColor,
							 	CachedImage image,
							 	int imageMode,
							 	int tick)
	{
		// draw the background
		if (fill)
		{
			gr.setColor(fillColor);
			gr.fillRect(xc + 1,
						yc + 1,
						width - 2,
						height - 2);		
		}
		
		// The image is drawn before the bevel lines so the frame always sits on top; it also
		// leaves the clip set to the panel.
		drawTiledImage(gr, xc, yc, width, height, image, imageMode, tick);
		// build the right and bottom shadow 
 		gr.setColor(bevelBotCol);
 		// Edge lines stop short of the corners, leaving the outer corner pixels empty for a
 		// rounded look.
 		gr.drawRect(xc + width - 1,
					yc + 1 + 1,
					0,
					height - 2 - 3);
		gr.drawRect(xc + 1 + 1,
					yc + height - 1,
					width - 2 - 3,
					0);
		gr.drawRect(xc + width - 2,
					yc + height - 2,
					0,
					0);
		// draw the top and left edge
		gr.setColor(bevelTopCol);
		gr.drawRect(xc + 1 + 1,
					yc,
					width - 2 - 3,
					0);
		gr.drawRect(xc,
					yc + 1 + 1,
					0,
					height - 2 - 3);
		gr.drawRect(xc + 1,
					yc + 1,
					0,
					0);
		// blend the remaining corners
		gr.setColor(blendColor(bevelBotCol,bevelTopCol));
		// The two corners where light and dark edges meet get the average of both colors.
		gr.drawRect(xc + 1,
					yc + height - 2,
					0,
					0);
		gr.drawRect(xc + width - 2,
					yc + 1,
					0,
					0);	
	}	
	
	/**
	 * Places an image inside a rectangle by mode: 0 nothing, 1 tile everywhere, 2 tile down the
	 * left edge, 3 tile across the top, 5 to 12 anchor to a corner or edge midpoint clockwise from
	 * top left, and any other mode centers it; null or placeholder images draw nothing.
	 */
	public static void drawTiledImage(
								Graphics gr,
								int xc,
								int yc,
								int width,
								int height,
								CachedImage image,
							 	int imageMode,
							 	int tick)
	{
		// draw the repeating or aligned image
		if (image != null && !image.isPlaceholder())
		{
			int imageWidth = image.getWidth();
			int imageHeight = image.getHeight();
			// The clip is set to the rectangle and left that way for the caller, so tiles that
			// overhang the edge are cut off.
			gr.setClip(xc, yc, width, height);
			switch (imageMode)
			{
				// Mode 0 still sets the clip above before returning.
				case 0:
					return;
				case 1: // tile the whole area
				{
					try
					{
						// Rows restart at the left edge after each tile row; any exception while
						// drawing ends tiling quietly.
						int x = xc;
						int y = yc;
						int bottom = height + yc;
						int right = width + xc;
						
						while (y < bottom)
						{
							for (; x < right; x+=imageWidth)
							{
								CachedImage.drawFrame(image, true, tick, gr, x, y, Graphics.TOP | Graphics.LEFT);
							}
							y += imageHeight;
							x = xc;
						}
						return;
					}
					catch (Exception e)
					{
						return;
					}
				}
				// Modes 2 and 3 fall out through break to the end of the method, unlike the
				// anchored modes that return at once.
				case 2: // tile vertically on the left side
				{
					int bottom = height + yc;
					for (int y = yc; y < bottom; y+=imageHeight)
					{
						CachedImage.drawFrame(image, true, tick, gr, xc, y, Graphics.TOP | Graphics.LEFT);
					}
					break;
				}
				case 3: // tile horizontally on the top side
				{
					int right = width + xc;
					for (int x = xc; x < right; x+=imageWidth)
					{
						CachedImage.drawFrame(image, true, tick, gr, x, yc, Graphics.TOP | Graphics.LEFT);
					}
					break;
				}
				case 5: // top left
					CachedImage.drawFrame(image, true, tick, gr, xc, yc, Graphics.TOP | Graphics.LEFT);
					return;
				case 6: // top center
					CachedImage.drawFrame(image, true, tick, gr, xc + ((width - imageWidth) >> 1), yc, Graphics.TOP | Graphics.LEFT);
					return;
				case 7: // top right
					CachedImage.drawFrame(image, true, tick, gr, xc + width - imageWidth, yc, Graphics.TOP | Graphics.LEFT);
					return;
				case 8: // middle right
					CachedImage.drawFrame(image, true, tick, gr, xc + width - imageWidth, yc + ((height - imageHeight) >> 1), Graphics.TOP | Graphics.LEFT);
					return;
				case 9: // bottom right
					CachedImage.drawFrame(image, true, tick, gr, xc + width - imageWidth, yc + height - imageHeight, Graphics.TOP | Graphics.LEFT);
					return;
				case 10: // bottom center
					CachedImage.drawFrame(image, true, tick, gr, xc + ((width - imageWidth) >> 1), yc + height - imageHeight, Graphics.TOP | Graphics.LEFT);
					return;
				case 11: // bottom left
					CachedImage.drawFrame(image, true, tick, gr, xc, yc + height - imageHeight, Graphics.TOP | Graphics.LEFT);
					return;
				case 12: // middle left
					CachedImage.drawFrame(image, true, tick, gr, xc, yc + ((height - imageHeight) >> 1), Graphics.TOP | Graphics.LEFT);
					return;
				// Covers mode 4 and every unlisted value, centering the image on both axes.
				default: // center
					CachedImage.drawFrame(image,
						true,
						tick,
						gr,
						xc + ((width - imageWidth) >> 1),
						yc + ((height - imageHeight) >> 1),
						Graphics.TOP | Graphics.LEFT);
					break;
			}
		}
	}	

	/**
	 * Draws a one-pixel bevel with rounded corners; a fillColor value of zero or more is used as an
	 * interior fill color, and a negative value leaves the interior alone.
	 */
	public static void drawBevel(
								 Graphics g, 
								 int xc, 
								 int yc, 
								 int width, 
								 int height,
								 int bevelTopCol, 
								 int bevelBotCol, 
								 int fillColor)
	{
		// Any non-negative value, including 0 for black, triggers the fill.
		if (fillColor >= 0)
		{
			g.setColor(fillColor);
			g.fillRect(xc + 1, yc + 1, width - 2,
						height - 2);
		}
		// draw the bevel
		g.setColor(bevelBotCol);
		g.drawRect(xc + 2, yc + height - 1, width - 5, 0);
		g.drawRect(xc + width - 1, yc + 2, 0, height - 5);
		g.drawRect(xc + width - 1 - 1, yc + height - 1 - 1, 0, 0);
		
		// draw an edge
		g.setColor(bevelTopCol);
		g.drawRect(xc + 2, yc, width - 5, 0);
		g.drawRect(xc, yc + 2, 0, height - 5);
		g.drawRect(xc + 1, yc + 1, 0, 0);
		
		// draw a shadow
		g.setColor(blendColor(bevelTopCol, bevelBotCol));
		g.drawRect(xc + 1, yc + height - 1 - 1, 0, 0);
		g.drawRect(xc + width - 1 - 1, yc + 1, 0, 0);				
	}

	/**
	 * Draws a one-pixel-wide marker of fontHeight pixels whose position is proportional to
	 * currentMarker out of maxMarkers; for height 100, fontHeight 10, ten markers and marker 9 it
	 * sits at y + 90.
	 */
	public static void drawSliderMarker(Graphics gr, 
									int x, 
									int y, 
									int width, 
									int height, 
									int fontHeight, 
									int maxMarkers, 
									int currentMarker, 
									int shadowColor)
	{
		// At most one marker there is nothing to scroll, and this also keeps the divisor
		// maxMarkers - 1 above zero.
		if (maxMarkers > 1)
		{
			// The clip is narrowed to the marker column and left so for the caller.
			gr.setClip(x, y, 1, height);
			gr.setColor(shadowColor);
			gr.fillRect(x, y + ((height - fontHeight) * currentMarker) / (maxMarkers - 1), 1, fontHeight);
		}
	}	

	/**
	 * Draws a centered, rounded-ends button label through drawTextCell and returns its bounds as
	 * {x, y, width, height} for hit testing.
	 */
	public static int[] drawTextButton(
								 Graphics g,
								 int x,
								 int y,
								 int width,
								 int height,
								 int bckCol,
								 int textCol,
								 String label,
								 Font font,
								 int tick,
								 int reserved,
								 int layoutMode,
								 boolean reverse,
								 boolean fast)
	{

		// tickOffset 20 means a tick of 0 never scrolls the label, so callers pass 0 for unfocused
		// buttons; reverse flips the gradient to show the button pressed.
		drawTextCell(null, label, font, font.getHeight(), g, x, y, width, height, textCol, bckCol, tick, 20, -1, layoutMode, true, true, reverse, fast);

		return new int[] {x, y, width, height};
	}

	/**
	 * Draws a small rounded gradient button with one centered string and returns its bounds;
	 * pressed flips the gradient to show it pressed.
	 */
	public static int[] drawCenteredLabel(Graphics gr,
								int x,
								int y,
								int width,
								int height,
								int bckColor,
								int textColor,
								boolean pressed,
								String name,
								boolean fast)
	{
		drawGradientBar(gr, x, y, width, height, bckColor, -1, true, true, pressed, false, fast);

		gr.setColor(textColor);
		// Anchored at top center, so the text is centered on the button's horizontal midpoint.
		gr.drawString(name, x + width / 2, y, Graphics.TOP|Graphics.HCENTER);
		return new int[] { x, y, width, height };
	}	
	
	/**
	 * Paints a vertical list whose lines are Object arrays of String and CachedImage chunks,
	 * moving scrollPos[0] one step towards the top of the selected line per call; returns true
	 * while scrolling continues.
	 */
	public static boolean drawScrollableList(Vector lines, int[] lineWidths, int[] lineHeights, Font font, int charHeight, Graphics gr, int xc, int yc, int cw, int ch, int textColor, int sliderColor, int frameBase, int selectedIndex, int itemCount, int totalHeight, int[] scrollPos, int speed, int align)
	{
		boolean ret = false;
	    
	    // The clip stays set to the list area for all drawing below.
	    gr.setClip(xc, yc, cw, ch);

		// the offset of the selected line
	    int selectedTop = 0;
		for (int i = 0; i < selectedIndex; i++)
		{
			selectedTop += lineHeights[i];
		}

		// move the scroll position towards the selected line
		int delta = scrollPos[0] - selectedTop;
		// Near the target the step is speed*3; farther than one character height away it becomes
		// charHeight*speed, so long jumps finish in fewer frames.
		int step = speed * 3;
		if (delta > charHeight || delta < -charHeight)
		{
			step = charHeight * speed;
		}
		
		if (delta != 0)
		{
			// Snaps when the remaining distance is smaller than one step: with speed 2 and
			// charHeight 10, a distance of 25 moves 20, and the remaining 5 is under the step of
			// 6, so the next call snaps and returns false.
			if (delta <= step - 1 && delta >= -step + 1)
			{
				scrollPos[0] = selectedTop;
				ret = false;
			}
			else
			{
				if (delta > 0)
				{
					scrollPos[0] -= step;
				}
				else
				{
					scrollPos[0] += step;
				}
				// we scrolled
				ret = true;
			}
		}

		// which line should be painted from
		int firstLine = 0;
		// paint until this line
		int endLine = 0;
		int lineBottom = 0;
		int startDelta = 0;
		// Finds the range to paint: firstLine ends as the last line whose bottom is above the
		// scroll point, so one extra line above may be painted and clipped, and endLine runs one
		// past the last line reaching into view.
		for (int i = 0; i < lineHeights.length; i++)
		{
			// add the line to the offset
			lineBottom += lineHeights[i];
			// if the scrolling point is below this line
			if (scrollPos[0] > lineBottom)
			{
				firstLine = i;
				startDelta = lineBottom - lineHeights[i];
			}
			// if the scrolling point + height is inside this line
			if (ch + scrollPos[0] <= lineBottom)
			{
				break;
			}
			// store the last line + 1
			endLine = i + 2;
		}

		// don't paint outside of the list bounds
		if (endLine > lines.size())
		{
			// lineHeights may be longer than lines, so the range is capped at the number of
			// lines actually present.
			endLine = lines.size();
		}
		
		gr.setColor(textColor);
		// start at startDelta and add the height of each line
		int lineTop = startDelta + yc;
		for (int i = firstLine; i < endLine; i++)
		{
			// calculate the offset
			int lineY = lineTop - scrollPos[0];
			// the height of this line
			int height = lineHeights[i];
			// add height to offset
			lineTop += height;
			// the line object with all the line parts
			Object[] line = (Object[])lines.elementAt(i);
			// start drawing at the left side
			int chunkX = xc + 1;
			// align center
			if (align < 0)
			{
				// Negative align centers each line within the width cw, and positive align
				// right-aligns it, using the precomputed lineWidths.
				chunkX += (cw - lineWidths[i]) / 2;
			}
			// align right
			else if (align > 0)
			{
				chunkX += cw - lineWidths[i];
			}
			
			// for each of the line's chunks
			for (int j = 0; j < line.length; j++)
			{
				Object chunk;
				if ((chunk = line[j]) instanceof String)
				{
					// draw the string
					String text = ((String)chunk);
					gr.drawString(text, chunkX, lineY + (height - charHeight >> 1), Graphics.TOP | Graphics.LEFT);
					// increase the next draw position
					chunkX += font.stringWidth(text);
				}
				else if (chunk instanceof CachedImage)
				{
					// Each image gets its own tick value from the line and chunk index, so
					// neighbouring images do not share one tick value.
					int iconTick = frameBase + i + j;
					// draw the image
					CachedImage icon = ((CachedImage)chunk);
					chunkX++;
					CachedImage.drawFrame(icon, true, iconTick, gr, chunkX, lineY + ((height - icon.getHeight()) >> 1), Graphics.TOP | Graphics.LEFT);
					// increase the next draw position
					chunkX += icon.getWidth() + 1;
				}
			}	
		}
		// draw the scrolling bar
		if (totalHeight > ch)
		{
			// The marker is drawn just right of the list only when the content is taller than the
			// viewport, positioned by selected index rather than pixel offset.
			drawSliderMarker(gr, xc + cw, yc, 1, ch, charHeight, itemCount, selectedIndex, sliderColor);
		}
		return ret;
	}
	
	/**
	 * Paints a table of up to three columns from cells[row][1..3], scrolling scrollPos[0] so
	 * the cursor row stays in view; the cursor row is drawn with backgrounds and marquee text
	 * through drawTextCell, other rows with plain clipped strings, and the return value is true
	 * while scrolling continues.
	 */
	public static boolean paintRows(String[][] cells, CachedImage[] imageLabels, boolean[] separators, int rowCount, int cursorPos, int[] rowHeights, Font font, int charHeight, Graphics gr, int xc, int yc, int width, int height, int col1Width, int col2Width, int col3Width, int col1TextColor, int bgCol, int selCol1TextColor, int selCol1BgColor, int col2TextColor, int col2BgColor, int selCol2TextColor, int selCol2BgColor, int col3TextColor, int col3BgColor, int selCol3TextColor, int selCol3BgColor, int separatorColor, int tick, int reservedColor, int[] scrollPos, int speed, int layoutMode, CachedImage background, int backgroundMode, boolean fast)
	{
		boolean ret = false;
		// An empty table draws nothing and leaves the scroll position untouched.
		if (rowCount <= 0)
		{
			return false;
		}
		
		int target = scrollPos[0];
		int minTarget = 0;
	    
	    // the offset of the row under the cursor
	    int cursorTop = 0;
	    int i;
		// After this loop cursorTop is the top of the cursor row and i equals cursorPos, so the
		// next loop continues from there to add up the whole list height.
		for (i = 0; i < cursorPos; i++)
		{
			cursorTop += rowHeights[i];
		}
		
		// the height of the complete list
		int listHeight = cursorTop;
		for (; i < rowHeights.length; i++)
		{
			listHeight += rowHeights[i];
		}

		if (target > 0 && listHeight < height + target - 2)
		{
			target = -height - target + 2 + listHeight;
		}
		
		// cursorBottom is the bottom edge of the cursor row.
		int cursorBottom = cursorTop + rowHeights[cursorPos];
		
		if (cursorTop < target)
		{
			target = cursorTop;
		}
		
		// The 2 accounts for the one-pixel inset at top and bottom; minTarget is the smallest
		// scroll that shows the cursor row's bottom edge.
		if (cursorBottom > height + target - 2)
		{
			minTarget = cursorBottom - height + 2;
		}
	
		// Scrolling down is only forced when the current position, not the adjusted target, leaves
		// the cursor row cut off.
		if (scrollPos[0] < minTarget)
		{
			target = minTarget;
		}

		int delta = scrollPos[0] - target;
		// Fixed step of speed*5 per frame; with speed 2 a distance of 25 moves by 10 and returns
		// true, and a distance of 9 snaps and returns false.
		int step = speed * 5;
		
		if (delta != 0)
		{
			if (delta <= step - 1 && delta >= -step + 1)
			{			
				scrollPos[0] = target;
				ret = false;
			}
			else
			{
				if (delta > 0)
				{
					scrollPos[0] -= step;
				}
				else
				{
					scrollPos[0] += step;
				}
				// we scrolled
				ret = true;
			}
		}
		
		// Column x positions for the left-to-right layout; inner widths leave one pixel of padding
		// each side.
		int col3X = xc + col1Width + col2Width;
		int innerX = xc + 1;
		int innerWidth = width - 1;
		int col1Inner = col1Width - 2;
		int col2Inner = col2Width - 2;
		int col2X = innerX + col1Width;
		int col3Inner = col3Width - 2;
		
		// which row should be painted from
		int firstRow = 0;
		int endRow = 0;
		int rowBottom = 0;
		int startDelta = 0;
		// Same visible-range search as in drawScrollableList, but against height - 1 and bounded
		// by rowCount.
		for (int row = 0; row < rowCount; row++)
		{
			rowBottom += rowHeights[row];
			if (scrollPos[0] > rowBottom)
			{
				firstRow = row;
				startDelta = rowBottom - rowHeights[row];
			}
			if (height - 1 + scrollPos[0] <= rowBottom)
			{
				break;
			}
			endRow = row + 2;
		}
		if (endRow > rowCount)
		{
			endRow = rowCount;
		}
		
		// draw the background
		gr.setColor(bgCol);
		gr.fillRect(xc, yc, width, height);
		// is there a second column background
		if (col2BgColor > 0)
		{
			// Column backgrounds are only painted when the color is above zero, and the third
			// column only when the second column has one.
			gr.setClip(xc, yc, width, height);
			gr.setColor(col2BgColor);
			if (layoutMode <= 0 && layoutMode > -2)
			{
				gr.fillRect(xc + col1Width, yc, col2Width, height);
			}
			else
			{
				gr.fillRect(xc + width + 1 - col1Width - col2Width, yc, col2Width, height);
			}
			
			// background of the third column
			if (col3BgColor > 0)
			{
				gr.setColor(col3BgColor);
				if (layoutMode <= 0 && layoutMode > -2)
				{
					gr.fillRect(col3X, yc - scrollPos[0], col3Width, height);
				}
				else
				{
					gr.fillRect(xc, yc - scrollPos[0], col3Width, height);
				}
			}
		}
		
		// The background image goes over the flat column fills, and the tick doubles as its frame
		// value.
		drawTiledImage(gr, xc, yc, width, height, background, backgroundMode, tick);
		// Rows start one pixel below the top edge, matching the 2-pixel allowance used in the
		// scroll target.
		yc++;
		
		int offsetY = startDelta + yc;
		for (int row = firstRow; row < endRow; row++)
		{
			// clipY is the row's top on screen after subtracting the scroll position.
			int clipY = offsetY - scrollPos[0];
			int rowHeight = rowHeights[row];
			offsetY += rowHeight;
			int textY = clipY + (rowHeight - charHeight >> 1) + 1;
			
			// Every row starts from a clip spanning the list interior, since the cell drawing
			// below narrows it.
			gr.setClip(innerX, yc, innerWidth, height - 2);
			if (layoutMode <= 0 && layoutMode > -2)
			{
				// The cursor row's text cells get tickOffset 10, so long text starts scrolling ten
				// ticks after the row is painted with that tick.
				if (cursorPos == row)
				{
					// the row under the cursor
					drawTextCell(imageLabels[row], cells[row][1], font, charHeight, gr, innerX, clipY, col1Width - 1, rowHeight, selCol1TextColor, selCol1BgColor, tick, 10, layoutMode, layoutMode, true, col2Width <= 0, false, fast);
					if (col2Width > 0)
					{
						gr.setClip(innerX, yc, innerWidth, height - 2);
						drawTextCell(null, cells[row][2], font, charHeight, gr, xc + col1Width, clipY, col2Width, rowHeight, selCol2TextColor, selCol2BgColor, tick, 10, -1, layoutMode, false, col3Width <= 0, false, fast);
						if (col3Width > 0)
						{
							gr.setClip(innerX, yc, innerWidth, height - 2);
							drawTextCell(null, cells[row][3], font, charHeight, gr, col3X, clipY, col3Width, rowHeight, selCol3TextColor, selCol3BgColor, tick, 10, -1, layoutMode, false, true, false, fast);
						}
					}
				}
				else
				{
					// Non-cursor rows: the icon's width pushes the first column text right, and
					// the icon frame value is offset by row so neighbouring icons animate out of
					// step.
					int iconOff;
					if (imageLabels[row] != null)
					{
						CachedImage.drawFrame(imageLabels[row], false, tick + row, gr, innerX, clipY + (rowHeight - imageLabels[row].getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
						iconOff = imageLabels[row].getWidth();
					}
					else
					{
						iconOff = 0;
					}
					int textWidth;
					// Only layout mode -1 centers column 1 text, and only when it fits beside the
					// icon.
					if (layoutMode < 0 && (textWidth = font.stringWidth(cells[row][1])) < col1Inner - iconOff)
					{
						iconOff += (col1Inner - 1 - textWidth - iconOff) / 2;
					}
					gr.setColor(col1TextColor);
					// clipRect intersects with the row clip, so column 1 text cannot spill into
					// column 2.
					gr.clipRect(innerX, textY, col1Inner, rowHeight);
					gr.drawString(cells[row][1], innerX + iconOff + 1, textY, Graphics.TOP | Graphics.LEFT);
					if (col2Width > 0)
					{
						int textWidth2;
						int pad2;
						// Columns 2 and 3 center their text when it fits, otherwise start at the
						// left edge and get clipped.
						if ((textWidth2 = font.stringWidth(cells[row][2])) < col2Inner)
						{
							pad2 = (col2Inner - textWidth2) / 2;
						}
						else
						{
							pad2 = 0;
						}
						gr.setColor(col2TextColor);
						// The clip for column 2 stops before column 3 so long text does not run
						// under it.
						gr.setClip(innerX, yc, innerWidth - col3Width - 1, height);
						gr.drawString(cells[row][2], col2X + pad2, textY, Graphics.TOP | Graphics.LEFT);
						if (col3Width > 0)
						{
							int textWidth3;
							int pad3;
							if ((textWidth3 = font.stringWidth(cells[row][3])) < col3Inner)
							{
								pad3 = (col3Inner - textWidth3) / 2;
							}
							else
							{
								pad3 = 0;
							}
							gr.setColor(col3TextColor);
							gr.setClip(innerX, yc, innerWidth - 1, height);
							gr.drawString(cells[row][3], col2X + col2Width + pad3, textY, Graphics.TOP | Graphics.LEFT);
						}
					}
				}
			}
			else if (cursorPos == row)
			{
				// the row under the cursor, right to left
				int col1X = xc + width + 1 - col1Width;
				// Mirrored cursor row: column 1 sits at the right edge, column 2 to its left,
				// column 3 at the far left.
				drawTextCell(imageLabels[row], cells[row][1], font, charHeight, gr, col1X, clipY, col1Width - 1, rowHeight, selCol1TextColor, selCol1BgColor, tick, 10, layoutMode, layoutMode, col2Width <= 0, true, false, fast);
				if (col2Width > 0)
				{
					int col2Left = col1X - col2Width;
					gr.setClip(innerX, yc, innerWidth, height);
					drawTextCell(null, cells[row][2], font, charHeight, gr, col2Left, clipY, col2Width, rowHeight, selCol2TextColor, selCol2BgColor, tick, 10, -1, layoutMode, col3Width <= 0, false, false, fast);
					if (col3Width > 0)
					{
						gr.setClip(innerX, yc, innerWidth, height);
						drawTextCell(null, cells[row][3], font, charHeight, gr, innerX, clipY, col3Width, rowHeight, selCol3TextColor, selCol3BgColor, tick, 10, -1, layoutMode, true, false, false, fast);
					}
				}
			}
			else
			{
				// Mirrored non-cursor rows draw each column's text right-aligned against its right
				// edge.
				int iconOff;
				if (imageLabels[row] != null)
				{
					iconOff = imageLabels[row].getWidth();
					CachedImage.drawFrame(imageLabels[row], false, tick + row, gr, xc + width - iconOff - 1, clipY + (rowHeight - imageLabels[row].getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
				}
				else
				{
					iconOff = 0;
				}
				int textWidth = font.stringWidth(cells[row][1]);
				if (layoutMode < 0 && textWidth < col1Inner - iconOff)
				{
					// Adding half the spare space to the measured width moves the text left so it
					// ends up centered: with inner width 50 and text 30, the width becomes 40 and
					// the text is drawn 40 pixels left of the column edge.
					textWidth += (col1Inner - iconOff - 1 - textWidth) / 2;
				}
				int col1Left = xc + width - col1Width;
				gr.setColor(col1TextColor);
				gr.clipRect(col1Left + 2 - iconOff, textY, col1Width, rowHeight);
				gr.drawString(cells[row][1], xc + width - iconOff - textWidth - 1, textY, Graphics.TOP | Graphics.LEFT);
				if (col2Width > 0)
				{
					int textWidth2;
					if ((textWidth2 = font.stringWidth(cells[row][2])) < col2Inner)
					{
						textWidth2 += (col2Inner - textWidth2) / 2;
					}
					int col2Right = col1Left;
					int col2Left = col1Left - col2Width;
					gr.setColor(col2TextColor);
					gr.setClip(col2Left + 2, yc, col2Width, height);
					gr.drawString(cells[row][2], col2Right - textWidth2, textY, Graphics.TOP | Graphics.LEFT);
					if (col3Width > 0)
					{
						int textWidth3;
						if ((textWidth3 = font.stringWidth(cells[row][3])) < col3Inner)
						{
							textWidth3 += (col3Inner - textWidth3) / 2;
						}
						int col3Right = col2Left;
						int col3Left = xc + 2;
						gr.setColor(col3TextColor);
						gr.setClip(col3Left, yc, col3Width, height);
						gr.drawString(cells[row][3], col3Right - textWidth3, textY, Graphics.TOP | Graphics.LEFT);
					}
				}
			}
			// separator line above the row
			if (separators[row])
			{
				// The separator is drawn one pixel above the row's top, so it divides this row
				// from the one before.
				gr.setColor(separatorColor);
				gr.setClip(innerX, yc, innerWidth, height);
				gr.drawRect(innerX, clipY - 1, innerWidth, 0);
			}
		}
		return ret;
	}	
	
	/**
	 * Draws one or two equally sized soft buttons in a bar above bottomY and returns their bounds
	 * as {first, second}; second is null for a single visible button, and both are zero-sized at
	 * startX, bottomY when hidden.
	 */
	public static int[][] layoutLabelPair(int visible,
							  int twoButtons,
							  int focusIndex,
							  int[] labelStatus,
							  String label1,
							  String label2,
							  Font font,
							  Graphics gr,
							  int startX,
							  int bottomY,
							  int width,
							  int buttonColor,
							  int focusedButtonColor,
							  int textColor,
							  int focusedTextColor,
							  int reserved1,
							  int reserved2,
							  int barColor,
							  int reserved3,
							  int tick,
							  int layoutMode,
							  boolean pressed,
							  boolean fast)
	{
		int[] secondBounds = null;
		int fontHeight = font.getHeight();
		boolean secondPressed = false;
		// Both buttons share one width: the wider label plus 4 pixels.
		int buttonWidth = font.stringWidth(label1) + 4;	    
		int secondWidth;
		
		if ((secondWidth = font.stringWidth(label2) + 4) > buttonWidth)
		{
			buttonWidth = secondWidth;
		}
		
		// Button height is the font height plus 3, placed 2 pixels above bottomY.
		int buttonHeight = fontHeight + 3;
		int buttonY = bottomY - buttonHeight - 2;
		int[] firstBounds;

		// The bar background is painted only for a non-negative bar color.
		if (visible != 0)
		{
			// background of the button bar
			if (barColor >= 0)
			{
				gr.setColor(barColor);
				gr.fillRect(startX, buttonY - 1, width, buttonHeight + 2);
			}
			int firstX;
			// A single button is centered in the full width, capped at that width.
			if (twoButtons == 0)
			{
				if (buttonWidth > width)
				{
					buttonWidth = width;
				}
				firstX = startX + (width - buttonWidth) / 2;
			}
			else 
			{
				// Two buttons each get half the width less one pixel: with width 100, availW is
				// 49, the first starts at startX and the second at startX + 51, both centered
				// within their half.
				int availW = (width - 2) / 2;
				if (buttonWidth > availW)
				{
					buttonWidth = availW;
				}
				firstX = startX + (availW - buttonWidth) / 2;
				int secondX = startX + (availW - buttonWidth) / 2 + 2 + availW;
				int secondColor = buttonColor;
				int secondTextColor = textColor;
				// labelStatus[focusIndex] of 2 focuses the second button and 1 the first; pressed then
				// draws the focused one pressed.
				if (labelStatus[focusIndex] == 2)
				{
					secondColor = focusedButtonColor;
					secondTextColor = focusedTextColor;
					if (pressed)
					{
						secondPressed = true;
					}
				}
				// Only the focused button gets the real tick, so only its label can scroll; an
				// unfocused tick of 0 stays under the offset of 20.
				secondBounds = drawTextButton(gr, secondX, buttonY, buttonWidth, buttonHeight, secondColor, secondTextColor, label2, font, labelStatus[focusIndex] == 2 ? tick : 0, 20, layoutMode, secondPressed, fast);
			}
			
			// The second button is drawn before this clip is set, and the first button is confined
			// to the bar.
			gr.setClip(startX, buttonY, width, buttonHeight);
			// unpressed
			int firstColor = buttonColor;
			int firstTextColor = textColor;
			boolean firstPressed = false;
			if (labelStatus[focusIndex] == 1)
			{
				firstColor = focusedButtonColor;
				firstTextColor = focusedTextColor;
				if (pressed)
				{
					firstPressed = true;
				}
			}
			firstBounds = drawTextButton(gr, firstX, buttonY, buttonWidth, buttonHeight, firstColor, firstTextColor, label1, font, labelStatus[focusIndex] == 1 ? tick : 0, 20, layoutMode, firstPressed, fast);
		}
		else
		{
			// Hidden buttons still return zero-sized bounds so hit tests against them never match.
			firstBounds = new int[] { startX, bottomY, 0, 0 };
			secondBounds = new int[] { startX, bottomY, 0, 0 };
		}
		
		return new int[][] { firstBounds, secondBounds };
	}

	/**
	 * Averages each of the red, green and blue channels separately; masking after each shift stops
	 * a carry from crossing into the next channel, so 0xFF0000 and 0x0000FF give 0x7F007F, and any
	 * alpha bits are dropped.
	 */
	public static int blendColor(int color1, int color2)
	{
		return  ((((color1&0xff0000)+ (color2&0xff0000))>>1)&0xff0000) | ((((color1&0xff00)+ (color2&0xff00))>>1)&0xff00) | 
							((((color1&0xff)+ (color2&0xff))>>1));
	}

	/**
	 * Scales each channel by (100 + adjust) percent and clamps it to 0..255; 0x808080 with -20
	 * gives 0x666666, and +100 doubles each channel, clamping 128 to 255; the result has no alpha
	 * bits.
	 */
	public static int adjustBrightness(int color, int adjust) {
        int red = (color >> 16) & 0xFF;
        int green = (color >> 8) & 0xFF;
        int blue = color & 0xFF;

        red = Math.min(255, red * (100 + adjust) / 100);
        red = Math.max(0, red);		
		
        green = Math.min(255, green * (100 + adjust) / 100);
        green = Math.max(0, green);

        blue = Math.min(255, blue * (100 + adjust) / 100);
        blue = Math.max(0, blue);		
		
		return (red << 16) | (green << 8) | (blue);
    }
	
	/**
	 * With twoButtons 0 the width is label1 plus 10; otherwise it is twice the wider label plus 16,
	 * so widths 30 and 40 give 96.
	 */
	public static int measureLabelWidth(Font font, int twoButtons, String label1, String label2)
	{
		int labelWidth = font.stringWidth(label1);
		if (twoButtons != 0)
		{
			int label2Width = font.stringWidth(label2);
			if (label2Width > labelWidth)
			{
				labelWidth = label2Width;
			}
			labelWidth += labelWidth + 16;
		}
		else
		{
			labelWidth += 10;
		}
		return labelWidth;    
	}
	
	/**
	 * Parses a hex RGB string and returns four shades: index 3 is the base and each lower index is
	 * 12% darker than the one above, so a channel of 100 becomes 88, 77 and 67.
	 */
	public static int[] parseHexColors(String hex) {
			int[] shades = new int[4];
			
			// A malformed string throws NumberFormatException to the caller; buildRowsAndSelect
			// catches it and skips the record.
			shades[3] = Integer.parseInt(hex, 16);
			
			// generate three darker shades of the base color
			shades[2] = adjustBrightness(shades[3], -12);
			shades[1] = adjustBrightness(shades[2], -12);
			shades[0] = adjustBrightness(shades[1], -12);
			
			return shades; 
    }
	
	/**
	 * Splits a label into String words and separators, CachedImage icons written as a $name$ tag,
	 * and an Integer token for each carriage return; for "Hi, you$abc$" the result is "Hi,", an
	 * empty string, " ", "you" and the image loaded for "$abc$".
	 */
	public static Object[] tokenize(String label)
	{
		Vector tokens = new Vector(8, 15);
		int len = label.length();
		int state = 0;
		int start = 0;

		// tokenize into words, newlines, separators that are
		// word-splitting points for wordwrapping, and icon tags
		for (int i = 0; i < len; i++)
		{
			char ch = label.charAt(i);

			// State 1 means inside a tag; name characters are checked first, so '/', '\\' and '.'
			// act as name characters there and as separators outside.
			if (state == 1)
			{
				// inside an icon tag: keep collecting the name characters
				if (ch >= '0' && ch <= '9' ||
						ch >= 'a' && ch <= 'z' ||
						ch >= 'A' && ch <= 'Z' ||
						ch == '.' ||
						ch == '/' ||
						ch == '\\' ||
						ch == '_')
				{
					continue;
				}
				// icon tag of more than three characters, closed by a dollar sign
				if (ch == '$' && i - start > 3)
				{
					// The substring passed to CachedImage.load includes both dollar signs; a tag
					// needs at least three name characters.
					tokens.addElement(CachedImage.load(
						label.substring(start, i + 1)));
					start = i + 1;
					state = 0;
					continue;
				}
				// Any other character ends the tag attempt and falls through to the switch, so the
				// partial tag stays as part of the pending word.
				state = 0;
			}

			switch (ch)
			{
				case '\r':
					// The text before the newline is emitted even when empty, followed by the
					// Integer marker that wrapRows treats as a forced line break.
					tokens.addElement(label.substring(start, i));
					start = i + 1;
					// keep the newline as a token
					tokens.addElement(new Integer(1));
					state = 0;
					break;
				case ' ':
				case '\"':
				case '\'':
				case '(':
				case ')':
				case '+':
				case '-':
				case '/':
				case ':':
				case '=':
				case '[':
				case '\\':
				case ']':
				case '\u2000':
				case '\u2001':
				case '\u2002':
				case '\u2003':
				case '\u2004':
				case '\u2005':
				case '\u2006':
				case '\u2008':
				case '\u2009':
				case '\u200a':
				case '\u200b':
				case '\u202d':
				case '\u3000':
					// separator characters become tokens of their own
					tokens.addElement(label.substring(start, i));
					// Emits the text before the separator, which may be empty, then the separator
					// alone so wrapping can break on either side.
					tokens.addElement(label.substring(i, i + 1));
					start = i + 1;
					state = 0;
					break;
				case '$':
					// start of an icon tag
					if (start < i)
						tokens.addElement(label.substring(start, i));
					// The word before the tag is emitted only if non-empty, and start keeps the
					// '$' so the tag text can be re-emitted as a plain word if it never closes.
					start = i;
					state = 1;
					break;
				case ',':
				case '.':
				case ';':
					// punctuation stays with the preceding word
					tokens.addElement(label.substring(start, i + 1));
					// ',', '.' and ';' close the current word and stay attached to it, so wrapping
					// never starts a line with them.
					start = i + 1;
					state = 0;
					break;
				default:
					break;
			}
		}
		// The trailing word, or an unclosed tag, is kept as plain text.
		if (start < len)
			tokens.addElement(label.substring(start));

		// convert list to array
		Object[] result = new Object[tokens.size()];
		tokens.copyInto(result);
		return result;
	}	
	
	/**
	 * Paints the records built by buildRowsAndSelect, highlighting visibleRows rows starting at
	 * selectedIndex and easing scrollValues[0] towards a target that keeps them in view; each row
	 * is an Object array with colors at 1, segments at 2, {width, height} at 3 and, on the first
	 * row of a record, name, icon and name colors at 4 to 6.
	 */
	public static boolean paintCellRows(Graphics gr,
										int xc,
										int yc,
										int width, 
										int height, 
										CachedImage background,
										int backgroundMode,
										int visibleRows,
										int[] scrollValues, 
										int smoothing,
										int[] targetScroll, 
										Font font, 
										int lineHeight, 
										int colorIndex, 
										int rowLimit, 
										int selectedIndex,
										int totalHeight,
										Vector rows,
										int sliderColor, 
										int highlightColor,
										int frameBase, 
										int layoutMode)
	{		
		boolean ret;
		gr.setClip(xc, yc, width, height);
		// The background image is drawn first, with frameBase as its frame value, so rows and
		// highlight paint over it.
		drawTiledImage(gr, xc, yc, width, height, background, backgroundMode, frameBase);
		
		// offset of the selected rows
		int groupTop = 0;
		for (int i = 0; i < selectedIndex; i++)
		{
			// Sums the heights stored at element 3 index 1 of every row before the selection to
			// find its top.
			groupTop += ((int[])((Object[])rows.elementAt(i))[3])[1];
		}
		// height of the selected rows
		int groupHeight = 0;
		// Indexes past the end of the list are skipped, so a group reaching past the last row
		// counts only the rows present.
		for (int i = selectedIndex; i < selectedIndex + visibleRows; i++)
		{
			if (i < rows.size())
			{
				groupHeight += ((int[])((Object[])rows.elementAt(i))[3])[1];
			}
		}

		// Scrolls up to the group's top when it is above the view, or down just enough to show its
		// bottom when it is below.
		if (groupTop < scrollValues[0])
		{
			targetScroll[0] = groupTop;
		}
		else if (groupTop + groupHeight > scrollValues[0] + height)
		{
			targetScroll[0] = groupTop + groupHeight - height;
		}
		
		// A group at least as tall as the view is always aligned to its top.
		if (height <= groupHeight)
		{
			targetScroll[0] = groupTop;
		}	

		if (targetScroll[0] < 0)
		{
			targetScroll[0] = 0;
		}
		
		// Stops short of scrolling past the end: with total height 300 and view 100 the target is
		// capped at 200, and lists that fit the view are left at their clamped value.
		if (totalHeight - targetScroll[0] < height && totalHeight > height)
		{
			targetScroll[0] = totalHeight - height;
		}
		
		int step = scrollValues[0] - targetScroll[0];
		// Smoothing 1 moves half the remaining distance per frame, so a distance of 60 moves 30;
		// any other value jumps straight to the target.
		if (smoothing == 1)
		{
			step /= 2;
		}
		
		scrollValues[0] -= step;

		// Returns true while the position still differs from the target, telling the caller to
		// repaint.
		if (scrollValues[0] == targetScroll[0])
		{
			ret = false;
		}
		else	
		{
			ret = true;
		}
		
		// which line should be painted from 
		int firstVisibleLine = 0;
		int lastVisibleLine = 0;
		int rowBottom = 0;
		int startDelta = 0;
		// Same visible-range search as the other list painters, capped below at rowLimit instead
		// of the vector size.
		for (int i = 0; i < rows.size(); i++)
		{
			// add the line to the offset
			int rowHeight = ((int[])((Object[])rows.elementAt(i))[3])[1];
			rowBottom += rowHeight;
			// if the scrolling point is below this line
			if (scrollValues[0] > rowBottom)
			{
				firstVisibleLine = i;
				startDelta = rowBottom - rowHeight;
			}
			// if the scrolling point + height is inside this line
			if (height + scrollValues[0] <= rowBottom)
			{
				break;
			}
			// store the last line + 1
			lastVisibleLine = i + 2;
		}
		
		// don't paint outside of the list bounds
		if (lastVisibleLine > rowLimit)
		{
			lastVisibleLine = rowLimit;
		}
		
		// highlight the selected rows
		gr.setColor(highlightColor);
		// The highlight spans the full width behind the group's rows, offset by the current
		// scroll.
		gr.fillRect(xc, yc + groupTop - scrollValues[0], width, groupHeight);
		
		int currentLinePos = startDelta + yc;
		for (int i = firstVisibleLine; i < lastVisibleLine; i++)
		{ 
			int yPos = currentLinePos - scrollValues[0];
			try
			{
				Object[] row = (Object[])rows.elementAt(i);
				int clipHeight = ((int[])row[3])[1];
				currentLinePos += clipHeight;
				// Left-to-right modes draw icon, name and segments rightwards from the left edge;
				// mode -1 first centers the row using its stored width plus the name and icon
				// widths.
				if (layoutMode <= 0 && layoutMode > -2)
				{
					int startLeft = xc + 1;
					if (layoutMode < 0)
					{
						// center the row
						int rowWidth = ((int[])row[3])[0];
						// Name and icon widths count only on a record's first row, where element 4
						// holds the name.
						if (row[4] != null)
						{
							rowWidth += font.stringWidth((String)row[4]) + 1;
							CachedImage icon;
							if ((icon = (CachedImage)row[5]) != null)
							{
								rowWidth += icon.getWidth() + 1;
							}
						}
						startLeft += (width - rowWidth) / 2;
					}
					if (row[4] != null)
					{
						CachedImage icon;
						if ((icon = (CachedImage)row[5]) != null)
						{
							CachedImage.drawFrame(icon, true, frameBase + i, gr, startLeft, yPos + (clipHeight - icon.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
							startLeft += icon.getWidth() + 1;
						}
						String name = (String)row[4];
						// The name color comes from the record's name shades: index 0 when
						// colorIndex is 0, else index 1.
						gr.setColor(((int[])row[6])[colorIndex == 0 ? 0 : 1]);
						gr.drawString(name, startLeft, yPos + (clipHeight - lineHeight >> 1), Graphics.TOP | Graphics.LEFT);
						startLeft += font.stringWidth(name) + 1;
					}
					// Segments always start right after the name, so continuation rows begin at
					// the left edge.
					drawRowCells(null, (Object[])row[2], (int[])row[1], null, colorIndex, false, font, lineHeight, gr, startLeft, yPos, clipHeight, i, frameBase, layoutMode);
				}
				else
				{
					// Mirrored modes walk leftwards from the right edge, subtracting each part's
					// width before drawing it.
					int startRight = xc + width - 1;
					if (layoutMode < 0)
					{
						// center the row
						int rowWidth = ((int[])row[3])[0];
						if (row[4] != null)
						{
							rowWidth += font.stringWidth((String)row[4]) + 1;
							CachedImage icon;
							if ((icon = (CachedImage)row[5]) != null)
							{
								rowWidth += icon.getWidth() + 1;
							}
						}
						startRight -= (width - rowWidth) / 2;
					}
					if (row[4] != null)
					{
						CachedImage icon;
						if ((icon = (CachedImage)row[5]) != null)
						{
							startRight -= icon.getWidth();
							CachedImage.drawFrame(icon, true, frameBase + i, gr, startRight, yPos + (clipHeight - icon.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
							startRight--;
						}
						String name = (String)row[4];
						startRight -= font.stringWidth(name);
						gr.setColor(((int[])row[6])[colorIndex == 0 ? 0 : 1]);
						gr.drawString(name, startRight, yPos + (clipHeight - lineHeight >> 1), Graphics.TOP | Graphics.LEFT);
						startRight--;
					}
					// Segments are still drawn left to right, so their start is the remaining
					// right edge minus the row's stored width.
					int startLeft = startRight - ((int[])row[3])[0];
					drawRowCells(null, (Object[])row[2], (int[])row[1], null, colorIndex, false, font, lineHeight, gr, startLeft, yPos, clipHeight, i, frameBase, layoutMode);
				}
			}
			catch(Exception e)
			{
				// skip malformed rows
			}
		}
		
		// draw the scroll bar
		if (totalHeight > height)
		{
			drawSliderMarker(gr, xc + width, yc, 1, height, lineHeight, rowLimit, selectedIndex, sliderColor);
		}
		return ret;
	}
	
	/**
	 * Draws one row's segments left to right from pixelX in fColors[colorIndex], with an optional
	 * icon before them in layout mode 0 or below or after them in higher modes; clear fills each
	 * part's background with bColors[colorIndex] first, so bColors must be non-null when clear is
	 * true.
	 */
	public static void drawRowCells(CachedImage icon, Object[] rowSegments, int[] fColors, int[] bColors, int colorIndex, boolean clear, Font font, int lineHeight, Graphics gr, int pixelX, int pixelY, int pixelHeight, int row, int frameBase, int layoutMode)
	{
		// draw the icon and the text segments of a row
		if (rowSegments != null)
		{
			// Nothing is drawn, not even the icon, when rowSegments is null.
			if (icon != null && layoutMode <= 0)
			{
				int segmentWidth = icon.getWidth() + 1;
				if (clear)
				{
					// clear the background of the icon
					gr.setColor(bColors[colorIndex]);
					gr.fillRect(pixelX, pixelY, segmentWidth, pixelHeight);
				}
				CachedImage.drawFrame(icon,
					true,
					frameBase + row,
					gr,
					pixelX,
					pixelY + ((pixelHeight - icon.getHeight()) >> 1),
					Graphics.TOP | Graphics.LEFT);						
				// next segment
				pixelX += segmentWidth;
			}
			
			// for each segment
			gr.setColor(fColors[colorIndex]);
			// The foreground color is set once; the clear branch restores it after each background
			// fill.
			for (int c = 0; c < rowSegments.length; c++)
			{
				Object segment;
				if ((segment = rowSegments[c]) instanceof String)
				{
					String text = (String)segment;
					// get the width
					int segmentWidth2 = font.stringWidth(text);
					if (clear)
					{
						gr.setColor(bColors[colorIndex]);
						gr.fillRect(pixelX, pixelY, segmentWidth2, pixelHeight);
						gr.setColor(fColors[colorIndex]);
					}
					gr.drawString(text,
									pixelX,
									pixelY + ((pixelHeight - lineHeight) >> 1),
									Graphics.TOP | Graphics.LEFT);
					pixelX += segmentWidth2;
				}
				else if (segment instanceof CachedImage) 
				{ 
					int tick = frameBase + row + c;
					CachedImage image;
					// first, get the width of the segment
					int segmentWidth2 = (image = (CachedImage)segment).getWidth() + 2;
					if (clear)
					{
						// clear the background of the icon
						gr.setColor(bColors[colorIndex]);
						gr.fillRect(pixelX, pixelY, segmentWidth2, pixelHeight);
					}
					CachedImage.drawFrame(
						image,
						true,
						tick,
						gr,
						pixelX + 1,
						pixelY + ((pixelHeight - image.getHeight()) >> 1),
						Graphics.TOP | Graphics.LEFT);
					pixelX += segmentWidth2;
				}
			}
			
			// In mirrored modes the icon goes after the last segment at the final pixelX.
			if (icon != null && layoutMode > 0)
			{
				int segmentWidth = icon.getWidth() + 1;
				if (clear)
				{
					// clear the background of the icon
					gr.setColor(bColors[colorIndex]);
					gr.fillRect(pixelX, pixelY, segmentWidth, pixelHeight);
				}
				CachedImage.drawFrame(icon,
					true,
					frameBase + row,
					gr,
					pixelX,
					pixelY + ((pixelHeight - icon.getHeight()) >> 1),
					Graphics.TOP | Graphics.LEFT);
			}
		}
	}
	
	// counts the row at c and the continuation rows following it
	public static int countRowsInGroup(Vector rows, int c)
	{
		// Counts at least one row even when c starts at the end of the vector; rows whose element
		// 4 is null count as continuations, so names at rows 0 and 3 give 3 for c = 0.
		int groupCount = 0;
		int vectorCount = rows.size();
		do
		{
			groupCount++;
		}
		while (++c < vectorCount && ((Object[])rows.elementAt(c))[4] == null);
		return groupCount;
	}
	
	/**
	 * Parses delimited records from elements[1..] into wrapped rows appended to rows (cleared
	 * first when refresh is set), trims the vector to its newest 50 rows and returns a selection
	 * moved onto the first row of its record.
	 */
	public static int buildRowsAndSelect(String[] elements, Vector rows, int currentSelection, int width, char fieldDelimiter, char textDelimiter, Font font, int lineHeight, boolean refresh)
	{
		int valueCount = elements.length;
		
		if (refresh)
		{
			rows.removeAllElements();
		}
		
		String lastName = "";
		String lastText = "";
		// all entries except the first one
		for (int c = 1; c < valueCount; c++)
		{
			// Any exception while parsing a record skips only that record.
			try
			{
				String[] value;
				// Fields are 0 row id, 1 hex color, 2 image name, 3 name, 4 text, 5 name color and
				// 6 a direction flag; records with fewer than five fields are ignored.
				if ((value = StringUtil.split(elements[c], fieldDelimiter)).length >= 5)
				{
					// value 1 color definitions
					int[] colors = parseHexColors(value[1]);
					// Name and text are normalized with textDelimiter before comparison, so the
					// duplicate check sees the cleaned values.
					value[3] = StringUtil.normalize(value[3], textDelimiter);
					value[4] = StringUtil.normalize(value[4], textDelimiter);
					// don't process duplicate values
					if (value[3].compareTo(lastName) != 0 || value[4].compareTo(lastText) != 0)
					{
						// Only a record identical in both name and text to the previous accepted
						// one is skipped; repeats that are not adjacent are kept.
						lastName = value[3]; 
						lastText = value[4];
					
						// value 2 image file name, value 5 name color definitions, value 6 text direction flag
						CachedImage image = CachedImage.load(value[2]);
						boolean reversed = false;
						int[] nameColors;
						// Records that have field 5 also read field 6 if present; flag 1 reverses token
						// order on each wrapped line, but only when AppMidlet.fullVersion is set.
						if (value.length >= 6)
						{
							nameColors = parseHexColors(value[5]);
							if (value.length > 6 && Integer.parseInt(value[6]) == 1 && AppMidlet.fullVersion)
							{
								reversed = true;
							}
						}
						else
						{
							nameColors = parseHexColors("0");
						}

						// The text is tokenized, and its first line starts after the icon and name
						// width so it fits beside them.
						Object[] tokens = tokenize(value[4]);
						int textX = 0;
						// push the text behind the icon
						if (image != null)
						{
							textX = image.getWidth();
						}
						// Lines wrap at width - 4, leaving two pixels of margin on each side.
						Object[][] lines = wrapRows(tokens, textX + font.stringWidth(value[3]), width - 4, font, reversed);
						for (int d = 0; d < lines.length; d++)
						{
							// Each wrapped line becomes its own row; all rows of a record share
							// the id and color shades.
							Object[] row = new Object[7];
							// the row identifier
							row[0] = value[0];
							// the color definition
							row[1] = colors;
							// the wrapped line
							row[2] = lines[d];
							// the measured width and height of the line
							row[3] = measureRow(row[2], font, lineHeight);
							// only the first line of an entry carries the name, icon and name colors
							if (d == 0)
							{
								// The first row is at least as tall as the icon so the icon is not
								// clipped.
								if (image != null && image.getHeight() > ((int[]) row[3])[1])
								{
									((int[]) row[3])[1] = image.getHeight();
								}
								row[4] = value[3];
								row[5] = image;
								row[6] = nameColors;
							}
							rows.addElement(row);
						} 
					}
				}
			}
			catch (Exception e)
			{
				// skip malformed entries
			}	
		}
		// keep at most 50 rows, dropping the oldest ones
		int vectorSize;
		// Drops the oldest rows beyond 50 and shifts the selection down by the same count so it
		// keeps pointing at the same row.
		if ((vectorSize = rows.size()) > 50)
		{
			int newSize = vectorSize - 50;
			for (int i = 0; i < newSize; i++)
			{
				rows.removeElementAt(0);
			}
			currentSelection -= newSize;
		}
		if (currentSelection < 0)
		{
			currentSelection = 0;
		}
		// A refresh or an out-of-range selection jumps to the last row.
		if (currentSelection >= rows.size() || refresh)
		{
			currentSelection = rows.size() - 1;
		}
		if (rows != null && rows.size() > 0)
		{
			// move back to the first line of the entry
			currentSelection++;
			// Walks back to the nearest row with a name: with names at rows 0 and 2, selection 3
			// moves to 2, and reaching index 0 returns 0 immediately.
			do
			{
				if (--currentSelection <= 0)
				{
					currentSelection = 0;
					return currentSelection;
				}
			}
			while (((Object[])rows.elementAt(currentSelection))[4] == null);
		}
		return currentSelection;
	}
	
	/**
	 * Returns {width, height} for a line: string widths plus each image's width plus 2, and the
	 * tallest of the given line height and the images' heights.
	 */
	public static int[] measureRow(Object line, Font font, int lineHeight)
	{
		// Height starts at the line height, so the check inside the string branch never changes
		// it.
		int[] size = new int[]{0, lineHeight};
		if (line != null)
		{
			Object[] parts = (Object[])line;
			// for all parts
			for (int i = 0; i < parts.length; i++)
			{
				Object element;
				
				if ((element = parts[i]) instanceof String)
				{
					size[0] += font.stringWidth((String)element);
					if (size[1] < lineHeight)
					{
						size[1] = lineHeight;
					}
				}
				else
				{
					CachedImage image;
					// add the margin between images
					if (element instanceof CachedImage && (image = (CachedImage)element) != null)
					{
						size[0] += image.getWidth() + 2;
						if (size[1] < image.getHeight())
						{
							size[1] = image.getHeight();
						}
					}
				}
				
			}
		}
		return size;
	}

	/**
	 * Packs tokens greedily into lines no wider than the given limit, starting the first line at
	 * the given x offset and later lines at 0; returns one Object array per line, each reversed
	 * when the flag is set.
	 */
	public static Object[][] wrapRows(Object[] tokens, int startX, int maxWidth, Font font, boolean reversed)
	{
		// the finished lines
		Vector lines = new Vector(8, 4);
		// the x coord in the current line
		int x = startX;
		// the line to work with
		Vector line = null;
		// newLine requests that the current line be stored and a new one started before the next
		// token is handled.
		boolean newLine = true;
		int c = 0;
	
		while (c < tokens.length)
		{
			// next line
			if (newLine)
			{
				// store the finished line
				if (line != null)
				{
					// The finished line is copied out, in reverse order when the flag is set, so
					// mirrored text reads from the right.
					int size;
					Object[] out = new Object[size = line.size()];
					if (reversed)
					{
						for (int a = 1; a <= size; a++)
						{
							out[size - a] = line.elementAt(a - 1);
						}
					}
					else
					{
						line.copyInto(out);
					}
					
					lines.addElement(out);
					// Only the first line carries the starting offset; every later line begins at
					// x 0.
					x = 0;
				}
				// start a new line
				line = new Vector(6, 7);
				newLine = false;
				continue;
			}
			
			Object token;
			if ((token = tokens[c]) instanceof String)
			{
				int tokenWidth = font.stringWidth((String)token);
				// check if this string exceeds the right side
				if (x + tokenWidth > maxWidth)
				{
					// split words longer than 2/3 of the line, wrap the others
					if (tokenWidth > (maxWidth << 1) / 3)
					{
						int spaceLeft = maxWidth - x;
						String word = (String)token;
						String prefix = "";
						// Grows a prefix one character at a time until it exceeds the space; the
						// part before that character stays on this line.
						for (int z = 0; z < word.length(); z++)
						{
							prefix = new StringBuffer().append(prefix).append(word.charAt(z)).toString();
							if (font.stringWidth(prefix) > spaceLeft)
							{
								// add the part that fits, keep the rest for the next line
								line.addElement(prefix.substring(0, prefix.length() - 1));
								// The remainder replaces the token in the caller's array, and c is
								// not advanced, so it is wrapped again on the next line.
								tokens[c] = word.substring(prefix.length() - 1);
								break;
							} 
						}
						newLine = true;
						continue;
					}
					// c is not advanced, so the same word is retried on the fresh line.
					newLine = true;
					continue;
				}
				// add the string token
				line.addElement(token);
				x += tokenWidth;
			}
			else if (token instanceof CachedImage)
			{
				int imgWidth = ((CachedImage)token).getWidth();
				// wrap if it doesn't fit into the current line
				if (x + imgWidth + 1 > maxWidth)
				{
					newLine = true;
					continue;
				}
				line.addElement(token);
				x += imgWidth + 2;
			}
			// a newline token
			else if (token instanceof Integer)
			{
				// A newline token always ends the line, even an empty one, and is consumed.
				newLine = true;
				c++;
				continue;
			}
			c++;
		}
		// store the last line
		if (line != null)
		{
			// The last line is stored even when empty, so the result always has at least one line.
			int size;
			Object[] out = new Object[size = line.size()];
			if (reversed)
			{
				for (int a = 1; a <= size; a++)
				{
					out[size - a] = line.elementAt(a - 1);
				}
			}
			else
			{
				line.copyInto(out);
			}
			lines.addElement(out);
		}
		// The collected lines become an array of Object arrays, one per line.
		Object[][] result = new Object[lines.size()][];
		lines.copyInto(result);
		return result;
	}
	
}

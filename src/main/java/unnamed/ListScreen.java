/*
 * Drives one component whose behaviour is chosen by screenType: a ticker sliding queued text
 * across a line (23), a progress bar filling over a duration (24), a scrollable list of rows
 * grouped under selectable heads (30), two right-aligned labels (32), and icon menus across the
 * top (31), down the left (34) or down the right (35). layout parses dataText into per-mode state,
 * paint draws it and asks navigator for another frame while something moves, and resize rebuilds
 * that state for a new screen size. handleKey and pointerPressed map input to base-class keys or
 * navigator messages. The ticker queue and list rows sit in static Vectors shared by every
 * instance.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import ixteza.AppMidlet;

public final class ListScreen extends BaseScreen
{
	private static final int CURSOR_INSET = 2;

	private static final int MODE_TICKER = 23;
	private static final int MODE_PROGRESS = 24;
	private static final int MODE_CYCLER = 30;
	private static final int MODE_READER = 32;

	private static final int BORDER = 1;
	private static final int INSET_SHALLOW = 2;

	private static final int FADE_DARK = 3;
	private static final int FADE_MID = 4;
	private static final int FADE_LIGHT = 5;

	private static final int SOFTKEY_L = 1;
	private static final int SOFTKEY_R = 2;

	/**
	 * Message codes passed to navigator.showMessage: DIR_RELOAD after an icon-menu selection
	 * changes, DIR_FLASH when the list receives KEY_BACK.
	 */
	private static final int DIR_RELOAD = -200;
	private static final int DIR_FLASH = -210;

	/**
	 * Progress duration in milliseconds, parsed from dataText in layout.
	 */
	private int duration = 0;
	/**
	 * Rows of the list mode, shared by all instances. Each row is an Object[]: element 0 is the
	 * name returned by getSelectedName, element 2 the content given to measureRow, element 3 an
	 * int[] whose index 1 is the row height, and element 4 is non-null only on the first row of a
	 * selectable group.
	 */
	private static Vector entries = new Vector(60, 10);
	/**
	 * Sum of all row heights in list mode; compared with height to decide whether the scrollbar
	 * strip accepts taps.
	 */
	private int totalHeight;
	/**
	 * Number of rows in the selected group, recomputed by countRowsInGroup whenever selectedIndex
	 * moves.
	 */
	private int selectedRows;
	private int listHeight;
	/**
	 * One-element array so paintCellRows can write a scroll position back; zeroed together with
	 * scrollLimit when layout runs with resetScroll.
	 */
	private int[] scrollHolder = new int[1];
	private int topY;
	private int leftX;
	/**
	 * Progress advance per frame in thousandths of a pixel; paint divides animPhase * stepWidth by
	 * 1000.
	 */
	private int stepWidth;
	/**
	 * Frames per second assumed by the progress math: 1000 / frameRate gives the milliseconds per
	 * frame.
	 */
	private int frameRate = 8;
	/**
	 * Last progress frame; once animPhase passes it, paint wraps it to zero.
	 */
	private int frameLimit = 0;
	/**
	 * Reader mode's two strings and their pixel widths; index 0 is drawn left of index 1.
	 */
	private String[] labels;
	private int[] labelWidths;
	private CachedImage[] icons;
	/**
	 * Icon menu entries: [i][0] is the name returned by getSelectedName, [i][1] the normalized
	 * label shown beside the selected icon.
	 */
	private String[][] options;
	/**
	 * Icon edge and spacing in pixels; paint raises itemSize to the first icon's height when that
	 * exceeds 16.
	 */
	private int itemSize = 16;
	private int itemGap = 4;
	/**
	 * Five parallel ticker queues holding one element per queued entry at the same index. layout
	 * appends to all five and advanceQueue removes the head from all five together, so they must
	 * stay the same length.
	 */
	private static Vector texts = new Vector(7, 2);
	private static Vector colorSets = new Vector(7, 2);
	private static Vector slotTypes = new Vector(7, 2);
	private static Vector payloads = new Vector(7, 2);
	private static Vector images = new Vector(7, 2);
	/**
	 * The entry sliding now and the one following it in the same direction, with their images and
	 * colours. The follower is only peeked, not dequeued, so it becomes current on the next
	 * advanceQueue.
	 */
	private Object[] currentPayload;
	private Object[] nextPayload;
	private CachedImage currentImage;
	private CachedImage nextImage;
	private int currentWidth = 0;
	private int nextWidth = 0;
	private int[] currentTextColors = {0, 0};
	private int[] nextTextColors = {0, 0};
	private int[] currentBackColors = {0, 0};
	private int[] nextBackColors = {0, 0};
	/**
	 * Horizontal offsets of the two ticker entries, added to posX when drawn.
	 */
	private int currentX;
	private int nextX;
	/**
	 * Direction of the ticker run: 0 slides entries leftward, any other value slides them
	 * rightward.
	 */
	private int currentSlot = 0;

	/**
	 * Parses dataText for the current mode. Ticker lines are appended to the queue rather than
	 * replacing it; the icon menus, reader and list rebuild their state; the progress bar derives
	 * its frame count and per-frame width. Other modes are ignored.
	 */
	public final void layout()
	{
		switch (screenType)
		{
			case MODE_TICKER:
			{
				dataLoaded = true;
				// Each line needs text, text colours and back colours; shorter lines are dropped.
				// An optional fourth field gives the slot type and a fifth the icon path.
				String[] lines = StringUtil.split(dataText, separator);
				int slot;
				// Space padding keeps neighbouring entries apart, wider on scaled screens.
				String padding = scale > 1 ? "    " : " ";
				for (slot = 0; slot < lines.length; ++slot)
				{
					String[] fields;
					if ((fields = StringUtil.split(lines[slot], fieldSeparator)).length >= 3)
					{
						String text = StringUtil.normalize(fields[0], textKey);
						String padded = padding + text + padding;
						// A line whose padded text equals the last queued entry is skipped, so
						// consecutive duplicates are queued once.
						if (texts.size() == 0 || !((String) texts.lastElement()).equals(padded))
						{
							int slotType = 0;
							if (fields.length >= 4)
							{
								// A non-numeric fourth field makes parseInt throw
								// NumberFormatException.
								slotType = Integer.parseInt(fields[3]);
							}
							slotTypes.addElement(new Integer(slotType));
							texts.addElement(padded);
							Object[] payload = ListRenderer.tokenize(padded);
							// Type 1 entries are stored with their parts in reverse order
							if (slotType == 1 && AppMidlet.fullVersion)
							{
								Object[] reversed = new Object[payload.length];
								int count = reversed.length;
								// Copies from the end: with three parts, payload[0] lands in
								// reversed[2], payload[1] stays at 1 and payload[2] moves to 0.
								int pos = 1;
								while (pos <= count)
								{
									reversed[count - pos] = payload[pos - 1];
									++pos;
								}
								payload = reversed;
							}
							payloads.addElement(payload);
							int[][] colors;
							(colors = new int[2][2])[0] = ListRenderer.parseHexColors(fields[1]);
							colors[1] = ListRenderer.parseHexColors(fields[2]);
							// Row 0 holds the text colours and row 1 the back colours that
							// advanceQueue reads.
							colorSets.addElement(colors);
							CachedImage icon = null;
							// A null icon is still queued when no non-empty fifth field is given,
							// so images stays aligned with the other queues.
							if (fields.length >= 4 && fields.length >= 5 && fields[4].length() > 0)
							{
								icon = CachedImage.load(fields[4]);
							}
							images.addElement(icon);
						}
					}
				}
				break;
			}
			case 31:
			case 34:
			case 35:
			{
				listStyle = 4;
				// Every line must have id, label and icon path fields; fewer throw
				// ArrayIndexOutOfBoundsException.
				String[] lines = StringUtil.split(dataText, separator);
				itemCount = lines.length;
				options = new String[itemCount][2];
				icons = new CachedImage[itemCount];
				int i = 0;
				while (i < itemCount)
				{
					String[] fields = StringUtil.split(lines[i], fieldSeparator);
					options[i][0] = fields[0];
					options[i][1] = StringUtil.normalize(fields[1], textKey);
					icons[i] = CachedImage.load(fields[2]);
					++i;
				}
				// Starts the slide-in offset off screen; paint adds 2 per frame up to 5, so -20
				// settles after 13 frames (..., 2, 4, then 6 capped to 5).
				animPhase = -20;
				return;
			}
			case MODE_READER:
			{
				dataLoaded = true;
				labelWidths = new int[2];
				labels = StringUtil.split(dataText, separator);
				labelWidths[0] = font.stringWidth(labels[0]);
				labelWidths[1] = font.stringWidth(labels[1]);
				// Right-aligns both labels with a 2 pixel margin: width 176 and label widths 40
				// and 30 give posX 104. dataText with fewer than two parts throws.
				posX = width - labelWidths[0] - labelWidths[1] - 2;
				return;
			}
			case MODE_CYCLER:
			{
				dataLoaded = true;
				String[] lines = StringUtil.split(dataText, separator);
				// Cleared after splitting, so later layout calls, such as the one from resize, do
				// not hand these lines to buildRowsAndSelect again.
				dataText = "";
				// resize turns resetScroll off before calling layout, so only a fresh load returns
				// the list to the top.
				if (resetScroll)
				{
					scrollHolder[0] = 0;
					scrollLimit[0] = 0;
				}
				// Rebuilds entries from the lines, wrapping content to the width less 10 pixels,
				// and returns the index to select.
				selectedIndex = ListRenderer.buildRowsAndSelect(lines, entries, selectedIndex, width - 10, fieldSeparator, textKey, font, fontHeight, resetScroll);
				itemCount = entries.size();
				totalHeight = 0;
				int i = 0;
				while (i < itemCount)
				{
					totalHeight += ((int[]) ((Object[]) entries.elementAt(i))[3])[1];
					++i;
				}
				// The list area sits inside a one pixel border.
				topY = posY + 1;
				leftX = posX + 1;
				listHeight = height - topY - 1;
				selectedRows = ListRenderer.countRowsInGroup(entries, selectedIndex);
				return;
			}
			case MODE_PROGRESS:
			{
				duration = Integer.parseInt(dataText);
				// With frameRate 8 each frame is 125 ms: a 2000 ms duration gives frameLimit 16,
				// and at width 176 stepWidth is 176,000,000 / 16,000 = 11,000, so 11 pixels per
				// frame and frame 16 fills the width. A zero duration makes this division throw
				// ArithmeticException.
				frameLimit = duration / (1000 / frameRate);
				stepWidth = width * 1000 * 1000 / (duration * frameRate);
				return;
			}
		}
	}

	/**
	 * Draws the current mode. Moving modes call navigator.refresh for another frame: the ticker
	 * whenever something is on screen, the progress bar every frame, the list only while
	 * paintCellRows reports scrolling, and the icon menus only until the slide-in ends.
	 */
	public final void paint(Graphics graphics)
	{
		switch (screenType)
		{
			case MODE_TICKER:
			{
				// Nothing on screen: try to take an entry and place it just off the edge it enters
				// from, leaving a half-width gap before any peeked follower. This frame draws
				// nothing and requests no refresh.
				if (currentWidth <= 0 && nextWidth <= 0)
				{
					if (advanceQueue())
					{
						// Slot 0 enters from the right edge; other slots enter from the left with
						// their right edge at posX.
						if (currentSlot == 0)
						{
							currentX = width;
							nextX = currentX + currentWidth + width / 2;
						}
						else
						{
							currentX = posX - currentWidth;
							nextX = currentX - width / 2 - nextWidth;
						}
					}
					return;
				}
				else if (currentSlot == 0)
				{
					ListRenderer.drawRowCells(currentImage, currentPayload, currentTextColors, currentBackColors, themeIndex, true,
							font, fontHeight, graphics, posX + currentX, posY, fontHeight, 0, scrollTick, currentSlot);
					ListRenderer.drawRowCells(nextImage, nextPayload, nextTextColors, nextBackColors, themeIndex, true,
							font, fontHeight, graphics, posX + nextX, posY, fontHeight, 0, scrollTick, currentSlot);
					if (animating)
					{
						// Leftward speed is 5 pixels at scale 1, otherwise 4 pixels per unit of
						// scale.
						if (scale == 1)
						{
							currentX -= 5;
							nextX -= 5;
						}
						else
						{
							currentX -= 4 * scale;
							nextX -= 4 * scale;
						}
						// The current entry has fully left on the left side. advanceQueue dequeues
						// the peeked follower as the new current, which keeps its position, and
						// peeks the next one to trail half a width behind; with no follower the
						// new entry starts again at the right edge.
						if (currentX + currentWidth < posX)
						{
							if (nextWidth > 0)
							{
								advanceQueue();
								currentX = nextX;
								nextX = currentX + currentWidth + width / 2;
							}
							else
							{
								advanceQueue();
								currentX = width;
								nextX = currentX + currentWidth + width / 2;
							}
						}
					}
				}
				else
				{
					ListRenderer.drawRowCells(currentImage, currentPayload, currentTextColors, currentBackColors, themeIndex, true,
							font, fontHeight, graphics, posX + currentX, posY, fontHeight, 0, scrollTick, currentSlot);
					ListRenderer.drawRowCells(nextImage, nextPayload, nextTextColors, nextBackColors, themeIndex, true,
							font, fontHeight, graphics, posX + nextX, posY, fontHeight, 0, scrollTick, currentSlot);
					if (animating)
					{
						currentX += 4 * scale;
						nextX += 4 * scale;
						// Mirror of the leftward case: once the entry passes the right edge the
						// follower takes over and the new follower is placed half a width to its
						// left.
						if (currentX > posX + width)
						{
							if (nextWidth > 0)
							{
								advanceQueue();
								currentX = nextX;
								nextX = currentX - nextWidth - width / 2;
							}
							else
							{
								advanceQueue();
								currentX = posX - currentWidth;
								nextX = currentX - nextWidth - width / 2;
							}
						}
					}
				}
				navigator.refresh(this, 0, false);
				return;
			}
			case MODE_PROGRESS:
			{
				// Wraps to an empty bar once animPhase passes frameLimit.
				if (animPhase > frameLimit)
				{
					animPhase = 0;
				}
				// The caption is drawn twice under two clips, in colour 11 over the filled part
				// and colour 8 over the unfilled part, so its colour changes where the fill edge
				// crosses it.
				graphics.setClip(posX, posY, animPhase * stepWidth / 1000, fontHeight);
				graphics.setColor(palette[10][themeIndex]);
				graphics.fillRect(posX, posY, animPhase * stepWidth / 1000, fontHeight);
				graphics.setColor(palette[11][themeIndex]);
				graphics.drawString(caption, posX + BORDER, posY, Graphics.TOP | Graphics.LEFT);
				graphics.setClip(posX + animPhase * stepWidth / 1000, posY, width - animPhase * stepWidth / 1000, fontHeight);
				graphics.setColor(palette[9][themeIndex]);
				graphics.fillRect(posX + animPhase * stepWidth / 1000, posY, width - animPhase * stepWidth / 1000, fontHeight);
				graphics.setColor(palette[8][themeIndex]);
				graphics.drawString(caption, posX + BORDER, posY, Graphics.TOP | Graphics.LEFT);
				navigator.refresh(this, 0, true);
				return;
			}
			case MODE_CYCLER:
			{
				// Clears the whole screen, not only the component, before painting the rows.
				graphics.setColor(palette[32][themeIndex]);
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				boolean scrolling = ListRenderer.paintCellRows(graphics, leftX, topY, width - BORDER - BORDER, listHeight,
						background, backgroundMode, selectedRows, scrollHolder, scale, scrollLimit, font, fontHeight, themeIndex,
						itemCount, selectedIndex, totalHeight, entries, palette[30][themeIndex], palette[31][themeIndex], animPhase, align);
				graphics.setClip(posX, posY, width, height);
				// Rebuilt on every paint with three slots; index 0 stays null while SOFTKEY_L and
				// SOFTKEY_R hold the areas returned for the L and R buttons.
				hitAreas = new int[3][];
				int softOffset = BORDER;
				if (leftLabel != null)
				{
					hitAreas[SOFTKEY_L] = ListRenderer.drawCenteredLabel(graphics, posX + BORDER + softOffset,
							posY + fontHeight + BORDER, fontHeight + BORDER, fontHeight + BORDER,
							palette[16][themeIndex], palette[4][themeIndex], false, "L", fastMode);
					// The R button sits after L when both are present, otherwise at L's position.
					softOffset += fontHeight + INSET_SHALLOW;
				}
				if (rightLabel != null)
				{
					hitAreas[SOFTKEY_R] = ListRenderer.drawCenteredLabel(graphics, posX + BORDER + softOffset,
							posY + fontHeight + BORDER, fontHeight + BORDER, fontHeight + BORDER,
							palette[16][themeIndex], palette[4][themeIndex], false, "R", fastMode);
				}
				if (scrolling)
				{
					navigator.refresh(this, scale, true);
				}
				return;
			}
			case 31:
			case 34:
			case 35:
			{
				// Slide-in: animPhase grows by 2 up to 5, and animTick is held at 0 while still
				// sliding, which delays the label drawn below.
				animPhase += 2;
				if (animPhase > 5)
				{
					animPhase = 5;
				}
				else
				{
					animTick = 0;
				}
				itemSize = 16;
				if (icons[0] != null && icons[0].getHeight() > itemSize)
				{
					itemSize = icons[0].getHeight();
				}
				int startX = 0;
				int startY = 0;
				// Length of the icon run along its axis without a trailing gap: five 16 pixel
				// icons with gap 4 give 5 * 20 - 4 = 96.
				int listSize = itemCount * (itemSize + itemGap) - itemGap;
				switch (screenType)
				{
					// The top menu is centred horizontally and slides down; the left menu slides
					// right from posX; the right menu slides left from the right edge. Side menus
					// are centred vertically.
					case 31:
						startX = (width - listSize) / 2;
						startY = posY + animPhase;
						break;
					case 34:
						startX = posX + animPhase - 1;
						startY = (height - listSize) / 2;
						break;
					case 35:
						startX = posX + width - animPhase - itemGap - itemSize + 3;
						startY = (height - listSize) / 2;
						break;
				}
				// The backing bar spans the full width for the top menu, or wraps the icon column
				// in a strip 10 pixels wider than an icon for the side menus.
				if (screenType == 31)
				{
					ListRenderer.drawGradientBar(graphics, posX, startY - 4, width, itemSize + 10,
							palette[0][themeIndex], -1, false, false, true, false, fastMode);
				}
				else
				{
					ListRenderer.drawGradientBar(graphics, startX - 4, posY + (height - listSize) / 2 - 3,
							itemSize + 10, listSize + 6, palette[0][themeIndex], -1, true, true, screenType == 34, true, fastMode);
				}
				// The selected label appears once animTick passes 2, or at once in fastMode.
				if (animating && (animTick > 2 || fastMode))
				{
					int textWidth = font.stringWidth(options[selectedIndex][1]);
					int labelX = 0;
					int labelY = 0;
					switch (screenType)
					{
						case 31:
							// For the top menu the label is centred under the selected icon: with
							// selection 0, itemSize 16, gap 4 and a 30 pixel label, labelX =
							// startX + 20 - 23 - 2 - 4 = startX - 9.
							labelX = startX + (selectedIndex + 1) * (itemSize + itemGap) - (itemSize + textWidth) / 2 - CURSOR_INSET - itemGap;
							labelY = startY + itemSize + 5;
							break;
						case 34:
							labelX = startX + itemSize + 4;
							labelY = startY + selectedIndex * (itemSize + itemGap) + (itemSize - fontHeight) / 2;
							break;
						case 35:
							labelX = startX - 7 - textWidth;
							labelY = startY + selectedIndex * (itemSize + itemGap) + (itemSize - fontHeight) / 2;
							break;
					}
					// Keeps the label on screen: not left of 0, and its box, 4 pixels wider than
					// the text, not past posX + width.
					if (labelX < 0)
					{
						labelX = 0;
					}
					if (labelX + textWidth + 4 > posX + width)
					{
						labelX = posX + width - textWidth - 4;
					}
					// Dimmed menus show a fixed grey box; otherwise ticks 3, 4 and 5 fade the box
					// from dark to light grey, and later ticks or fastMode use white.
					if (dimmed)
					{
						graphics.setColor(0xB2B2B2);
					}
					else if (animTick <= 5 && !fastMode)
					{
						if (animTick == FADE_DARK)
						{
							graphics.setColor(0x8C8C8C);
						}
						else if (animTick == FADE_MID)
						{
							graphics.setColor(0xB2B2B2);
						}
						else if (animTick == FADE_LIGHT)
						{
							graphics.setColor(0xD8D8D8);
						}
					}
					else
					{
						graphics.setColor(0xFFFFFF);
					}
					graphics.fillRect(labelX + 1, labelY, textWidth + 2, fontHeight);
					graphics.setColor(0);
					graphics.drawString(options[selectedIndex][1], labelX + 2, labelY, Graphics.TOP | Graphics.LEFT);
					graphics.drawRect(labelX, labelY - BORDER, textWidth + CURSOR_INSET + 1, fontHeight + BORDER);
				}
				// Icons are drawn one pixel in from the computed start.
				++startY;
				++startX;
				int i = 0;
				while (i < itemCount)
				{
					// The selected icon gets the highlighted frame, shifted one pixel up and left
					// with a bevel when active, or a plain frame inside a drawn box when dimmed.
					if (i == selectedIndex)
					{
						if (!dimmed)
						{
							CachedImage.drawFrame(icons[i], true, animTick,
									graphics, startX - BORDER, startY - BORDER, Graphics.TOP | Graphics.LEFT);
							ListRenderer.drawBevel(graphics, startX - CURSOR_INSET - 1, startY - CURSOR_INSET - 1,
									itemSize + CURSOR_INSET * 2, itemSize + CURSOR_INSET * 2,
									palette[2][themeIndex], palette[3][themeIndex], -1);
						}
						else
						{
							CachedImage.drawFrame(icons[i], false, animTick,
									graphics, startX, startY, Graphics.TOP | Graphics.LEFT);
							ListRenderer.drawImageFrame(graphics, startX - CURSOR_INSET, startY - CURSOR_INSET,
									itemSize + CURSOR_INSET * 2, itemSize + CURSOR_INSET * 2,
									palette[2][themeIndex], palette[3][themeIndex], false,
									palette[0][themeIndex], background, backgroundMode, animPhase);
						}
					}
					else
					{
						CachedImage.drawFrame(icons[i], false, animTick,
								graphics, startX, startY, Graphics.TOP | Graphics.LEFT);
					}
					switch (screenType)
					{
						case 31:
							startX += itemSize + itemGap;
							break;
						case 34:
						case 35:
							startY += itemSize + itemGap;
							break;
					}
					++i;
				}
				// Repaint only until the slide-in reaches its resting offset of 5.
				if (animPhase < 5)
				{
					navigator.refresh(this, scale, true);
				}
				return;
			}
			case MODE_READER:
			{
				graphics.setColor(palette[33][themeIndex]);
				graphics.fillRect(posX, posY, labelWidths[0], fontHeight);
				graphics.setColor(palette[34][themeIndex]);
				graphics.fillRect(posX + labelWidths[0], posY, labelWidths[1], fontHeight);
				graphics.setColor(palette[35][themeIndex]);
				graphics.drawString(labels[0], posX, posY, Graphics.TOP | Graphics.LEFT);
				graphics.setColor(palette[36][themeIndex]);
				graphics.drawString(labels[1], posX + labelWidths[0], posY, Graphics.TOP | Graphics.LEFT);
				return;
			}
		}
	}

	/**
	 * Adapts to a new screen size. The list and icon menus take the whole screen; the list keeps
	 * its scroll position, re-measures every row with the current font and reruns layout. The
	 * reader reruns layout to right-align again, the ticker only updates its width, and other
	 * modes are left as they are.
	 */
	protected final void resize(boolean full)
	{
		switch (screenType)
		{
			case MODE_CYCLER:
			{
				height = screenHeight;
				this.width = screenWidth;
				resetScroll = false;
				totalHeight = 0;
				int i = 0;
				while (i < entries.size())
				{
					Object[] row;
					(row = (Object[]) entries.elementAt(i))[3] = ListRenderer.measureRow(row[2], font, fontHeight);
					totalHeight += ((int[]) row[3])[1];
					++i;
				}
				layout();
				return;
			}
			case 31:
			case 34:
			case 35:
			{
				height = screenHeight;
				this.width = screenWidth;
				break;
			}
			case MODE_READER:
			{
				this.width = screenWidth;
				layout();
				return;
			}
			case MODE_TICKER:
			{
				this.width = screenWidth;
				return;
			}
		}
	}

	/**
	 * Ignores every key unless animating. In list mode LEFT fires with menuSource 1, RIGHT asks
	 * navigator to show the selected entry (320 for names starting with '-', -20 otherwise), UP
	 * and DOWN move between group heads, and BACK sends DIR_FLASH. Icon menus turn movement along
	 * their axis into base-class UP or DOWN followed by DIR_RELOAD, and movement across it into
	 * KEY_BACK.
	 */
	public final void handleKey(int key)
	{
		if (animating)
		{
			switch (screenType)
			{
				case MODE_CYCLER:
				{
					switch (key)
					{
						case KEY_LEFT:
						{
							menuSource = 1;
							super.handleKey(KEY_FIRE);
							break;
						}
						case KEY_RIGHT:
						{
							lastInput = System.currentTimeMillis();
							String name = getSelectedName();
							navigator.showMessage(target,
									name.startsWith("-") ? 320 : -20, name, null, this);
							break;
						}
						case KEY_UP:
						{
							lastInput = System.currentTimeMillis();
							// Steps up past rows whose element 4 is null until it reaches a group
							// head; reaching index 0 stops there without checking that row.
							do
							{
								if (--selectedIndex > 0)
								{
									continue;
								}
								selectedIndex = 0;
								break;
							}
							while (((Object[]) entries.elementAt(selectedIndex))[4] == null);
							selectedRows = ListRenderer.countRowsInGroup(entries, selectedIndex);
							break;
						}
						case KEY_DOWN:
						{
							lastInput = System.currentTimeMillis();
							int previous = selectedIndex;
							// Steps down to the next group head; if none remains before itemCount,
							// the selection returns to where it started.
							do
							{
								if (++selectedIndex < itemCount)
								{
									continue;
								}
								selectedIndex = previous;
								break;
							}
							while (((Object[]) entries.elementAt(selectedIndex))[4] == null);
							selectedRows = ListRenderer.countRowsInGroup(entries, selectedIndex);
							break;
						}
						case KEY_FIRE:
						case KEY_SOFT_RIGHT:
						{
							menuSource = 0;
							super.handleKey(KEY_FIRE);
							break;
						}
						case KEY_SOFT_LEFT:
						{
							super.handleKey(KEY_MENU);
							break;
						}
						case KEY_BACK:
						{
							navigator.showMessage(target, DIR_FLASH, null, null, this);
							break;
						}
						default:
						{
							menuSource = 0;
							super.handleKey(key);
						}
					}
					break;
				}
				// Every branch returns, so this case never falls into the side-menu case below.
				case 31:
				{
					switch (key)
					{
						case KEY_LEFT:
						{
							super.handleKey(KEY_UP);
							navigator.showMessage(target, DIR_RELOAD, null, null, this);
							return;
						}
						case KEY_RIGHT:
						{
							super.handleKey(KEY_DOWN);
							navigator.showMessage(target, DIR_RELOAD, null, null, this);
							return;
						}
						case KEY_UP:
						case KEY_DOWN:
						{
							super.handleKey(KEY_BACK);
							return;
						}
						default:
						{
							super.handleKey(key);
							return;
						}
					}
				}
				case 34:
				case 35:
				{
					switch (key)
					{
						case KEY_LEFT:
						case KEY_RIGHT:
						{
							super.handleKey(KEY_BACK);
							return;
						}
						case KEY_UP:
						case KEY_DOWN:
						{
							super.handleKey(key);
							navigator.showMessage(target, DIR_RELOAD, null, null, this);
							return;
						}
						default:
						{
							super.handleKey(key);
							break;
						}
					}
					break;
				}
			}
		}
	}

	/**
	 * Returns the id of the selected entry, or an empty string in other modes or for an empty
	 * list. In list mode an index past the end of entries is clamped to the last row and stored
	 * back.
	 */
	public final String getSelectedName()
	{
		String name = "";
		switch (screenType)
		{
			case MODE_CYCLER:
				if (itemCount > 0)
				{
					if (selectedIndex >= entries.size())
					{
						selectedIndex = entries.size() - 1;
					}
					name = (String) ((Object[]) entries.elementAt(selectedIndex))[0];
				}
				break;
			case 31:
			case 34:
			case 35:
			{
				name = options[selectedIndex][0];
			}
		}
		return name;
	}

	/**
	 * Handles a tap at px, py and reports it as consumed in every mode. List taps go to the base
	 * class first, then to the scrollbar strip, the top bar, the bottom bar and the rows. In icon
	 * menus a tap inside the icon band selects through selectAtOffset, and any other tap sends
	 * KEY_BACK.
	 */
	public final boolean pointerPressed(int px, int py)
	{
		switch (screenType)
		{
			case MODE_CYCLER:
			{
				lastInput = System.currentTimeMillis();
				if (super.pointerPressed(px, py))
				{
					return true;
				}
				// The right-hand strip acts as a scrollbar only when the rows are taller than the
				// screen. py maps proportionally to a row, so height 200, 40 rows and py 100 give
				// row 20, and the selection then walks back to its group head.
				if (px > width - fontHeight - 10 && totalHeight > height)
				{
					selectedIndex = py * itemCount / height;
					while (selectedIndex > 0)
					{
						if (((Object[]) entries.elementAt(selectedIndex))[4] != null)
						{
							break;
						}
						--selectedIndex;
					}
					if (selectedIndex < 0)
					{
						selectedIndex = 0;
					}
					selectedRows = ListRenderer.countRowsInGroup(entries, selectedIndex);
					return true;
				}
				// Top bar: the right half sends KEY_MENU and the left half KEY_LEFT, which fires
				// with menuSource 1. The bottom bar, between 44 pixels in from each side, sends
				// KEY_SOFT_RIGHT to fire.
				if (py < fontHeight + BORDER)
				{
					if (px > width / 2)
					{
						handleKey(KEY_MENU);
					}
					else
					{
						handleKey(KEY_LEFT);
					}
				}
				else if (py > height - fontHeight - 5 && px > 44 && px < width - 44)
				{
					handleKey(KEY_SOFT_RIGHT);
				}
				else
				{
					// Hit-tests rows by accumulating heights minus the scroll offset; the strict
					// comparisons mean a tap exactly on a row boundary hits nothing. A hit selects
					// its group head, and a second tap on the already selected head acts as
					// KEY_RIGHT.
					int total = 0;
					int row = 0;
					while (row < itemCount)
					{
						int rowTop = total - scrollLimit[0];
						int rowHeight = ((int[]) ((Object[]) entries.elementAt(row))[3])[1];
						total += rowHeight;
						if (py > rowTop && py < rowTop + rowHeight)
						{
							int hit = row;
							while (hit > 0)
							{
								if (((Object[]) entries.elementAt(hit))[4] != null)
								{
									break;
								}
								--hit;
							}
							selectedRows = ListRenderer.countRowsInGroup(entries, hit);
							pointerX = px;
							pointerY = py;
							dragging = true;
							if (selectedIndex == hit)
							{
								handleKey(KEY_RIGHT);
							}
							else
							{
								selectedIndex = hit;
							}
						}
						++row;
					}
				}
				return true;
			}
			case 31:
			{
				// A tap within the icon band plus one label height picks an icon by its offset
				// from the centred list start; anything below leaves the menu.
				if (py < itemSize + itemGap + fontHeight)
				{
					selectAtOffset(px - (width - (itemCount * (itemSize + itemGap) - itemGap)) / 2);
				}
				else
				{
					super.handleKey(KEY_BACK);
				}
				return true;
			}
			case 34:
			{
				if (px < itemSize + itemGap + fontHeight)
				{
					selectAtOffset(py - (height - (itemCount * (itemSize + itemGap) - itemGap)) / 2);
				}
				else
				{
					super.handleKey(KEY_BACK);
				}
				return true;
			}
			case 35:
			{
				if (px > width - itemSize - itemGap - fontHeight)
				{
					selectAtOffset(py - (height - (itemCount * (itemSize + itemGap) - itemGap)) / 2);
				}
				else
				{
					super.handleKey(KEY_BACK);
				}
				return true;
			}
			default:
			{
				return true;
			}
		}
	}

	/**
	 * Turns an offset along the icon axis into a slot: with itemSize 16 and gap 4, offset 45 gives
	 * slot 2. Offsets past the last slot send KEY_BACK. Division truncates toward zero, so offsets
	 * -1 to -19 count as slot 0, while -20 and below send KEY_BACK and are then still handled as
	 * slot 0. A new slot is selected and sends DIR_RELOAD; the current slot fires.
	 */
	private void selectAtOffset(int offset)
	{
		if (offset < itemCount * (itemSize + itemGap))
		{
			int slot;
			if ((slot = offset / (itemSize + itemGap)) < 0)
			{
				super.handleKey(KEY_BACK);
				slot = 0;
			}
			if (selectedIndex != slot)
			{
				selectedIndex = slot;
				animTick = 0;
				navigator.showMessage(target, DIR_RELOAD, null, null, this);
			}
			else
			{
				super.handleKey(KEY_FIRE);
			}
		}
		else
		{
			super.handleKey(KEY_BACK);
		}
	}

	// Takes the next queued entry and, if it shares the slot, peeks at the one after it
	private boolean advanceQueue()
	{
		// Dequeues the head entry as current. When nothing is showing, the head is taken whatever
		// its slot and sets the direction; otherwise it is taken only if it shares currentSlot, so
		// entries for the other direction wait until the current run empties. The new head is then
		// peeked as next when it shares the slot. Returns whether an entry was taken.
		boolean changed = false;
		int forceLoad = 0;
		if (currentPayload == null || currentWidth == 0)
		{
			forceLoad = 1;
		}
		// Both payloads are cleared first, so an empty queue or a head in another slot leaves
		// nothing current or next; the colour arrays keep their old values.
		currentPayload = null;
		nextPayload = null;
		// Any exception while dequeuing is swallowed, keeping whatever was taken so far.
		try
		{
			if (texts.size() > 0)
			{
				int flag = peekFlag();
				if (forceLoad != 0 || currentSlot == flag)
				{
					currentSlot = flag;
					currentPayload = (Object[]) payloads.firstElement();
					currentTextColors = ((int[][]) colorSets.firstElement())[0];
					currentBackColors = ((int[][]) colorSets.firstElement())[1];
					currentImage = (CachedImage) images.firstElement();
					texts.removeElementAt(0);
					colorSets.removeElementAt(0);
					slotTypes.removeElementAt(0);
					payloads.removeElementAt(0);
					images.removeElementAt(0);
					changed = true;
					if (texts.size() > 0)
					{
						int nextFlag = peekFlag();
						if (currentSlot == nextFlag)
						{
							nextPayload = (Object[]) payloads.firstElement();
							nextTextColors = ((int[][]) colorSets.firstElement())[0];
							nextBackColors = ((int[][]) colorSets.firstElement())[1];
							nextImage = (CachedImage) images.firstElement();
						}
					}
				}
			}
		}
		catch (Exception ignored)
		{
		}
		// measureRow is passed null when no entry was taken; paint treats widths of zero or less
		// as an empty ticker.
		currentWidth = ListRenderer.measureRow(currentPayload, font, fontHeight)[0];
		nextWidth = ListRenderer.measureRow(nextPayload, font, fontHeight)[0];
		return changed;
	}

	/**
	 * Slot type of the queue head. Vector.firstElement throws NoSuchElementException on an empty
	 * queue, so callers check texts.size() first.
	 */
	private static int peekFlag()
	{
		return (Integer) slotTypes.firstElement();
	}
}

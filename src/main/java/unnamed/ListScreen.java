package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import ixteza.AppMidlet;

public final class ListScreen extends BaseScreen
{
	private static final int CURSOR_INSET = 2;

	private static final int MODE_DIALOG = 23;
	private static final int MODE_PROGRESS = 24;
	private static final int MODE_CYCLER = 30;
	private static final int MODE_READER = 32;

	private static final int BORDER = 1;
	private static final int INSET_SHALLOW = 2;

	private static final int FOCUS_SLIDING = 3;
	private static final int FOCUS_FIXED = 4;
	private static final int FOCUS_SNAP = 5;

	private static final int SOFTKEY_L = 1;
	private static final int SOFTKEY_R = 2;

	private static final int DIR_RELOAD = -200;
	private static final int DIR_FLASH = -210;

	private int ticks = 0;
	private static Vector entries = new Vector(60, 10);
	private int totalHeight;
	private int scrollPos;
	private int bottomGap;
	private int[] scrollHolder = new int[1];
	private int topY;
	private int leftX;
	private int stepWidth;
	private int frameRate = 8;
	private int frameLimit = 0;
	private String[] labels;
	private int[] labelWidths;
	private CachedImage[] icons;
	private String[][] options;
	private int itemSize = 16;
	private int itemGap = 4;
	private static Vector textKeys = new Vector(7, 2);
	private static Vector pointSets = new Vector(7, 2);
	private static Vector markers = new Vector(7, 2);
	private static Vector payloads = new Vector(7, 2);
	private static Vector images = new Vector(7, 2);
	private Object[] currentPayload;
	private Object[] nextPayload;
	private CachedImage currentImage;
	private CachedImage nextImage;
	private int currentWidth = 0;
	private int nextWidth = 0;
	private int[] currentPos = {0, 0};
	private int[] nextPos = {0, 0};
	private int[] currentSize = {0, 0};
	private int[] nextSize = {0, 0};
	private int currentX;
	private int nextX;
	private int currentSlot = 0;

	public final void loadData()
	{
		switch (mode)
		{
			case MODE_DIALOG:
			{
				dataLoaded = true;
				String[] lines = StringUtil.split(rawData, separator);
				int slot;
				String padding = scale > 1 ? "    " : " ";
				for (slot = 0; slot < lines.length; ++slot)
				{
					String[] fields;
					if ((fields = StringUtil.split(lines[slot], fieldSeparator)).length >= 3)
					{
						String text = StringUtil.normalize(fields[0], charset);
						String key = padding + text + padding;
						if (textKeys.size() == 0 || !((String) textKeys.lastElement()).equals(key))
						{
							int slotType = 0;
							if (fields.length >= 4)
							{
								slotType = Integer.parseInt(fields[3]);
							}
							markers.addElement(new Integer(slotType));
							textKeys.addElement(key);
							Object[] payload = ListRenderer.parseEntry(key);
							// Type 1 entries are stored with their parts in reverse order
							if (slotType == 1 && AppMidlet.fullVersion)
							{
								Object[] reversed = new Object[payload.length];
								int count = reversed.length;
								int pos = 1;
								while (pos <= count)
								{
									reversed[count - pos] = payload[pos - 1];
									++pos;
								}
								payload = reversed;
							}
							payloads.addElement(payload);
							int[][] points;
							(points = new int[2][2])[0] = ListRenderer.parseBounds(fields[1]);
							points[1] = ListRenderer.parseBounds(fields[2]);
							pointSets.addElement(points);
							CachedImage icon = null;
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
				String[] lines = StringUtil.split(rawData, separator);
				itemCount = lines.length;
				options = new String[itemCount][2];
				icons = new CachedImage[itemCount];
				int i = 0;
				while (i < itemCount)
				{
					String[] fields = StringUtil.split(lines[i], fieldSeparator);
					options[i][0] = fields[0];
					options[i][1] = StringUtil.normalize(fields[1], charset);
					icons[i] = CachedImage.load(fields[2]);
					++i;
				}
				animPhase = -20;
				return;
			}
			case MODE_READER:
			{
				dataLoaded = true;
				labelWidths = new int[2];
				labels = StringUtil.split(rawData, separator);
				labelWidths[0] = font.stringWidth(labels[0]);
				labelWidths[1] = font.stringWidth(labels[1]);
				originX = width - labelWidths[0] - labelWidths[1] - 2;
				return;
			}
			case MODE_CYCLER:
			{
				dataLoaded = true;
				String[] lines = StringUtil.split(rawData, separator);
				rawData = "";
				if (resetScroll)
				{
					scrollHolder[0] = 0;
					offsets[0] = 0;
				}
				selectedIndex = ListRenderer.loadEntries(lines, entries, selectedIndex, width - 10, fieldSeparator, charset, font, fontHeight, resetScroll);
				itemCount = entries.size();
				totalHeight = 0;
				int i = 0;
				while (i < itemCount)
				{
					totalHeight += ((int[]) ((Object[]) entries.elementAt(i))[3])[1];
					++i;
				}
				topY = originY + 1;
				leftX = originX + 1;
				bottomGap = height - topY - 1;
				scrollPos = ListRenderer.scrollFor(entries, selectedIndex);
				return;
			}
			case MODE_PROGRESS:
			{
				ticks = Integer.parseInt(rawData);
				frameLimit = ticks / (1000 / frameRate);
				stepWidth = width * 1000 * 1000 / (ticks * frameRate);
				return;
			}
		}
	}

	public final void paint(Graphics graphics)
	{
		switch (mode)
		{
			case MODE_DIALOG:
			{
				if (currentWidth <= 0 && nextWidth <= 0)
				{
					if (advanceQueue())
					{
						if (currentSlot == 0)
						{
							currentX = width;
							nextX = currentX + currentWidth + width / 2;
						}
						else
						{
							currentX = originX - currentWidth;
							nextX = currentX - width / 2 - nextWidth;
						}
					}
					return;
				}
				else if (currentSlot == 0)
				{
					ListRenderer.drawSlot(currentImage, currentPayload, currentPos, currentSize, theme, true,
							font, fontHeight, graphics, originX + currentX, originY, fontHeight, 0, phase, currentSlot);
					ListRenderer.drawSlot(nextImage, nextPayload, nextPos, nextSize, theme, true,
							font, fontHeight, graphics, originX + nextX, originY, fontHeight, 0, phase, currentSlot);
					if (animating)
					{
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
						if (currentX + currentWidth < originX)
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
					ListRenderer.drawSlot(currentImage, currentPayload, currentPos, currentSize, theme, true,
							font, fontHeight, graphics, originX + currentX, originY, fontHeight, 0, phase, currentSlot);
					ListRenderer.drawSlot(nextImage, nextPayload, nextPos, nextSize, theme, true,
							font, fontHeight, graphics, originX + nextX, originY, fontHeight, 0, phase, currentSlot);
					if (animating)
					{
						currentX += 4 * scale;
						nextX += 4 * scale;
						if (currentX > originX + width)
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
								currentX = originX - currentWidth;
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
				if (animPhase > frameLimit)
				{
					animPhase = 0;
				}
				graphics.setClip(originX, originY, animPhase * stepWidth / 1000, fontHeight);
				graphics.setColor(palette[10][theme]);
				graphics.fillRect(originX, originY, animPhase * stepWidth / 1000, fontHeight);
				graphics.setColor(palette[11][theme]);
				graphics.drawString(caption, originX + BORDER, originY, 20);
				graphics.setClip(originX + animPhase * stepWidth / 1000, originY, width - animPhase * stepWidth / 1000, fontHeight);
				graphics.setColor(palette[9][theme]);
				graphics.fillRect(originX + animPhase * stepWidth / 1000, originY, width - animPhase * stepWidth / 1000, fontHeight);
				graphics.setColor(palette[8][theme]);
				graphics.drawString(caption, originX + BORDER, originY, 20);
				navigator.refresh(this, 0, true);
				return;
			}
			case MODE_CYCLER:
			{
				graphics.setColor(palette[32][theme]);
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				boolean scrolling = ListRenderer.drawList(graphics, leftX, topY, width - BORDER - BORDER, bottomGap,
						cursorStyle, cursorSize, scrollPos, scrollHolder, scale, offsets, font, fontHeight, theme,
						itemCount, selectedIndex, totalHeight, entries, palette[30][theme], palette[31][theme], animPhase, wrapAround);
				graphics.setClip(originX, originY, width, height);
				regions = new int[3][];
				int softOffset = BORDER;
				if (leftLabel != null)
				{
					regions[SOFTKEY_L] = ListRenderer.drawSoftKey(graphics, originX + BORDER + softOffset,
							originY + fontHeight + BORDER, fontHeight + BORDER, fontHeight + BORDER,
							palette[16][theme], palette[4][theme], false, "L", pressed);
					softOffset += fontHeight + INSET_SHALLOW;
				}
				if (rightLabel != null)
				{
					regions[SOFTKEY_R] = ListRenderer.drawSoftKey(graphics, originX + BORDER + softOffset,
							originY + fontHeight + BORDER, fontHeight + BORDER, fontHeight + BORDER,
							palette[16][theme], palette[4][theme], false, "R", pressed);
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
				animPhase += 2;
				if (animPhase > 5)
				{
					animPhase = 5;
				}
				else
				{
					focusState = 0;
				}
				itemSize = 16;
				if (icons[0] != null && icons[0].getHeight() > itemSize)
				{
					itemSize = icons[0].getHeight();
				}
				int startX = 0;
				int startY = 0;
				int listSize = itemCount * (itemSize + itemGap) - itemGap;
				switch (mode)
				{
					case 31:
						startX = (width - listSize) / 2;
						startY = originY + animPhase;
						break;
					case 34:
						startX = originX + animPhase - 1;
						startY = (height - listSize) / 2;
						break;
					case 35:
						startX = originX + width - animPhase - itemGap - itemSize + 3;
						startY = (height - listSize) / 2;
						break;
				}
				if (mode == 31)
				{
					ListRenderer.drawBackdrop(graphics, originX, startY - 4, width, itemSize + 10,
							palette[0][theme], -1, false, false, true, false, pressed);
				}
				else
				{
					ListRenderer.drawBackdrop(graphics, startX - 4, originY + (height - listSize) / 2 - 3,
							itemSize + 10, listSize + 6, palette[0][theme], -1, true, true, mode == 34, true, pressed);
				}
				if (animating && (focusState > 2 || pressed))
				{
					int textWidth = font.stringWidth(options[selectedIndex][1]);
					int labelX = 0;
					int labelY = 0;
					switch (mode)
					{
						case 31:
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
					if (labelX < 0)
					{
						labelX = 0;
					}
					if (labelX + textWidth + 4 > originX + width)
					{
						labelX = originX + width - textWidth - 4;
					}
					if (dimmed)
					{
						graphics.setColor(0xB2B2B2);
					}
					else if (focusState <= 5 && !pressed)
					{
						if (focusState == FOCUS_SLIDING)
						{
							graphics.setColor(0x8C8C8C);
						}
						else if (focusState == FOCUS_FIXED)
						{
							graphics.setColor(0xB2B2B2);
						}
						else if (focusState == FOCUS_SNAP)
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
					graphics.drawString(options[selectedIndex][1], labelX + 2, labelY, 20);
					graphics.drawRect(labelX, labelY - BORDER, textWidth + CURSOR_INSET + 1, fontHeight + BORDER);
				}
				++startY;
				++startX;
				int i = 0;
				while (i < itemCount)
				{
					if (i == selectedIndex)
					{
						if (!dimmed)
						{
							CachedImage.drawFrame(icons[i], true, focusState,
									graphics, startX - BORDER, startY - BORDER, 20);
							ListRenderer.drawMarker(graphics, startX - CURSOR_INSET - 1, startY - CURSOR_INSET - 1,
									itemSize + CURSOR_INSET * 2, itemSize + CURSOR_INSET * 2,
									palette[2][theme], palette[3][theme], -1);
						}
						else
						{
							CachedImage.drawFrame(icons[i], false, focusState,
									graphics, startX, startY, 20);
							ListRenderer.drawFocusRing(graphics, startX - CURSOR_INSET, startY - CURSOR_INSET,
									itemSize + CURSOR_INSET * 2, itemSize + CURSOR_INSET * 2,
									palette[2][theme], palette[3][theme], false,
									palette[0][theme], cursorStyle, cursorSize, animPhase);
						}
					}
					else
					{
						CachedImage.drawFrame(icons[i], false, focusState,
								graphics, startX, startY, 20);
					}
					switch (mode)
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
				if (animPhase < 5)
				{
					navigator.refresh(this, scale, true);
				}
				return;
			}
			case MODE_READER:
			{
				graphics.setColor(palette[33][theme]);
				graphics.fillRect(originX, originY, labelWidths[0], fontHeight);
				graphics.setColor(palette[34][theme]);
				graphics.fillRect(originX + labelWidths[0], originY, labelWidths[1], fontHeight);
				graphics.setColor(palette[35][theme]);
				graphics.drawString(labels[0], originX, originY, 20);
				graphics.setColor(palette[36][theme]);
				graphics.drawString(labels[1], originX + labelWidths[0], originY, 20);
				return;
			}
		}
	}

	protected final void resizeLayout(boolean b)
	{
		switch (mode)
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
					(row = (Object[]) entries.elementAt(i))[3] = ListRenderer.measureEntry(row[2], font, fontHeight);
					totalHeight += ((int[]) row[3])[1];
					++i;
				}
				loadData();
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
				loadData();
				return;
			}
			case MODE_DIALOG:
			{
				this.width = screenWidth;
				return;
			}
		}
	}

	public final void handleKey(int key)
	{
		if (animating)
		{
			switch (mode)
			{
				case 30:
				{
					switch (key)
					{
						case 101:
						{
							menuSource = 1;
							super.handleKey(105);
							break;
						}
						case 102:
						{
							lastInput = System.currentTimeMillis();
							String name = getSelectedName();
							navigator.go(target,
									name.charAt(0) == '-' ? 320 : -20, name, null, this);
							break;
						}
						case 103:
						{
							lastInput = System.currentTimeMillis();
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
							scrollPos = ListRenderer.scrollFor(entries, selectedIndex);
							break;
						}
						case 104:
						{
							lastInput = System.currentTimeMillis();
							int previous = selectedIndex;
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
							scrollPos = ListRenderer.scrollFor(entries, selectedIndex);
							break;
						}
						case 105:
						case 111:
						{
							menuSource = 0;
							super.handleKey(105);
							break;
						}
						case 110:
						{
							super.handleKey(115);
							break;
						}
						case 114:
						{
							navigator.go(target, DIR_FLASH, null, null, this);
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
				case 31:
				{
					switch (key)
					{
						case 101:
						{
							super.handleKey(103);
							navigator.go(target, DIR_RELOAD, null, null, this);
							return;
						}
						case 102:
						{
							super.handleKey(104);
							navigator.go(target, DIR_RELOAD, null, null, this);
							return;
						}
						case 103:
						case 104:
						{
							super.handleKey(114);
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
						case 101:
						case 102:
						{
							super.handleKey(114);
							return;
						}
						case 103:
						case 104:
						{
							super.handleKey(key);
							navigator.go(target, DIR_RELOAD, null, null, this);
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

	public final String getSelectedName()
	{
		String name = "";
		switch (mode)
		{
			case 30:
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

	public final boolean handlePointer(int px, int py)
	{
		switch (mode)
		{
			case 30:
			{
				lastInput = System.currentTimeMillis();
				if (super.handlePointer(px, py))
				{
					return true;
				}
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
					scrollPos = ListRenderer.scrollFor(entries, selectedIndex);
					return true;
				}
				if (py < fontHeight + BORDER)
				{
					if (px > width / 2)
					{
						handleKey(115);
					}
					else
					{
						handleKey(101);
					}
				}
				else if (py > height - fontHeight - 5 && px > 44 && px < width - 44)
				{
					handleKey(111);
				}
				else
				{
					int total = 0;
					int row = 0;
					while (row < itemCount)
					{
						int rowTop = total - offsets[0];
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
							scrollPos = ListRenderer.scrollFor(entries, hit);
							pointerX = px;
							pointerY = py;
							pointerHeld = true;
							if (selectedIndex == hit)
							{
								handleKey(102);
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
				if (py < itemSize + itemGap + fontHeight)
				{
					selectAtOffset(px - (width - (itemCount * (itemSize + itemGap) - itemGap)) / 2);
				}
				else
				{
					super.handleKey(114);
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
					super.handleKey(114);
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
					super.handleKey(114);
				}
				return true;
			}
			default:
			{
				return true;
			}
		}
	}

	private void selectAtOffset(int offset)
	{
		if (offset < itemCount * (itemSize + itemGap))
		{
			int slot;
			if ((slot = offset / (itemSize + itemGap)) < 0)
			{
				super.handleKey(114);
				slot = 0;
			}
			if (selectedIndex != slot)
			{
				selectedIndex = slot;
				focusState = 0;
				navigator.go(target, DIR_RELOAD, null, null, this);
			}
			else
			{
				super.handleKey(105);
			}
		}
		else
		{
			super.handleKey(114);
		}
	}

	// Takes the next queued entry and, if it shares the slot, peeks at the one after it
	private boolean advanceQueue()
	{
		boolean changed = false;
		int forceLoad = 0;
		if (currentPayload == null || currentWidth == 0)
		{
			forceLoad = 1;
		}
		currentPayload = null;
		nextPayload = null;
		try
		{
			if (textKeys.size() > 0)
			{
				markers.firstElement();
				int flag = peekFlag();
				if (forceLoad != 0 || currentSlot == flag)
				{
					currentSlot = flag;
					currentPayload = (Object[]) payloads.firstElement();
					currentPos = ((int[][]) pointSets.firstElement())[0];
					currentSize = ((int[][]) pointSets.firstElement())[1];
					currentImage = (CachedImage) images.firstElement();
					textKeys.removeElementAt(0);
					pointSets.removeElementAt(0);
					markers.removeElementAt(0);
					payloads.removeElementAt(0);
					images.removeElementAt(0);
					changed = true;
					if (textKeys.size() > 0)
					{
						markers.firstElement();
						int nextFlag = peekFlag();
						if (currentSlot == nextFlag)
						{
							nextPayload = (Object[]) payloads.firstElement();
							nextPos = ((int[][]) pointSets.firstElement())[0];
							nextSize = ((int[][]) pointSets.firstElement())[1];
							nextImage = (CachedImage) images.firstElement();
						}
					}
				}
			}
		}
		catch (Exception ignored)
		{
		}
		currentWidth = ListRenderer.measureEntry(currentPayload, font, fontHeight)[0];
		nextWidth = ListRenderer.measureEntry(nextPayload, font, fontHeight)[0];
		return changed;
	}

	private static int peekFlag()
	{
		return (Integer) markers.firstElement();
	}
}

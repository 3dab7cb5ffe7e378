/*
 * Turns dataText into a scrollable list of rows and draws and drives it. layout() splits the text
 * into items and fields, strips the marker character, decodes the texts, loads icons, sums row
 * heights and sets column widths; with shrinkToContent it also shrinks and re-centres the panel
 * and fits the columns to their widest cells. resize() grows the header to its image and then
 * calls layout(), so the row arrays exist before paint() or pointerPressed() read them. paint()
 * draws the header, rows, bottom bar, frame and scrollbar, and pointerPressed() maps taps to
 * scroll jumps, selection or fire.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * List of text items
 * <PRE> 
 * dataText= list of items separated by separator,
 *   the fields of each item separated by fieldSeparator:
 *   <itemname>|<itemtext>|<itemicon>
 *   <itemname>|<itemtext>|<column2>|<itemicon>
 *   <itemname>|<itemtext>|<column2>|<column3>|<itemicon>
 *   The number of fields sets the number of columns.
 *  
 * An item text starting with the marker character ('_') marks the item.
 * </PRE>
 */
public class ItemListPanel extends BaseScreen {
	private int columnCount=1;          // fields per item
	private int col1Width=0, col2Width=0, col3Width=0;  
	private String rows[][];            // name, text and optional column texts per item
	private CachedImage icons[];        // optional image
	private int rowHeights[];           // row height, at least the icon's height
	private boolean highlighted[];      // marked item
	private char markerChar='_';
	private int contentHeight;          // height of content

	public ItemListPanel() {
	}

// Parses the items and computes row heights and column widths    
	public void layout() {
		String items[];
		if (dataText!=null  && dataText.length()>0)
			items= StringUtil.split(dataText, separator);
		else items= new String[0];
		itemCount=items.length;
		// An index past the new item count resets the selection and the scroll offset; an empty
		// list also lands here, since 0>=0.
		if (selectedIndex>=itemCount) {
			selectedIndex=0;
			scrollLimit[0]=0;
		}
		// Four slots per row hold name, text and up to two extra columns; slots a row doesn't use
		// stay null.
		rows= new String[itemCount][4];
		icons= new CachedImage[itemCount];
		rowHeights= new int[itemCount];
		highlighted= new boolean[itemCount];
		contentHeight=0;
		for (int i=0; i<itemCount; i++) {
			String tokens[]= StringUtil.split(items[i], fieldSeparator);
			// This is overwritten for each item, so after the loop the last item's field count
			// decides the column widths.
			columnCount= tokens.length;
			rows[i][0]= tokens[0];
			rows[i][1]= tokens[1];			
			// The length check keeps empty texts from failing; "_Apple" becomes a marked row
			// showing "Apple".
			if (rows[i][1].length()>0 && rows[i][1].charAt(0)==markerChar) {
				highlighted[i]= true;
				rows[i][1]= rows[i][1].substring(1);
			}
			else highlighted[i]= false;
			rows[i][1]= StringUtil.decodeText(rows[i][1], textKey);
			// Three fields mean name, text and icon; four add a second column; five add a third.
			// Any other count takes its icon from tokens[2].
			if (columnCount==4) {
				rows[i][2]= StringUtil.decodeText(tokens[2], textKey);
				icons[i]= CachedImage.load(tokens[3]);
			}
			else if (columnCount==5) {
				rows[i][2]= StringUtil.decodeText(tokens[2], textKey);	
				rows[i][3]= StringUtil.decodeText(tokens[3], textKey);	
				icons[i]= CachedImage.load(tokens[4]);
			}
			else icons[i]= CachedImage.load(tokens[2]);
			// The row is one pixel taller than the font or the icon, whichever is taller: font 12
			// and icon 16 give 17.
			rowHeights[i]= fontHeight +1;
			if (icons[i]!=null && icons[i].getHeight()>rowHeights[i])
				rowHeights[i]= icons[i].getHeight()+1;
			contentHeight+= rowHeights[i];
		}
		// 8 pixels are kept for margins. At width 200 the list is 192, split 128/64 for four
		// fields or 96/48/48 for five.
		int listWidth=(width - 8);
		col1Width= listWidth;
		col2Width= col3Width= 0;
		if (columnCount==4) {
			col1Width= listWidth*2/3;
			col2Width= listWidth/3;
		} 
		if (columnCount==5) {
			col1Width= listWidth/2;
			col2Width= listWidth/4;
			col3Width= listWidth/4;
		} 
		// Without shrinkToContent the proportional widths above are final.
		if (!shrinkToContent) return;
		// The height needed is content plus header plus 11 pixels, plus one more text line and 4
		// pixels when a bottom bar is shown.
		int minHeight= contentHeight+headerHeight+1+10;
		if (bottomMode!=0) minHeight+= (fontHeight+ 4);
		// Content that doesn't fit grows the panel to maxHeight, moving it up by half the growth
		// so it stays centred.
		if (minHeight>height) {
			posY-= ((maxHeight-height)/2);
			height= maxHeight;
		}
		// Spare height is cut, moving the panel down by half the cut: height 200 and need 150 give
		// posY+25 and height 150.
		if (height>minHeight) {
			posY+= ((height-minHeight)/2);
			height= minHeight;
		}
		// These collect the widest cell per column; column one includes the icon and 3 pixels of
		// padding, the others 2.
		int minWidth1=0, minWidth2=0, minWidth3=0;
		for (int i=0; i<itemCount; i++) {
			int cellWidth= font.stringWidth(rows[i][1])+3;
			if (icons[i]!=null) cellWidth+= icons[i].getWidth();
			if (cellWidth>minWidth1) minWidth1= cellWidth;
			if (col2Width>0) {
				cellWidth= font.stringWidth(rows[i][2])+2;
				if (cellWidth>minWidth2) minWidth2= cellWidth;
			}
			if (col3Width>0) {
				cellWidth= font.stringWidth(rows[i][3])+2;
				if (cellWidth>minWidth3) minWidth3= cellWidth;
			}
		}
		int minWidth=minWidth1+minWidth2+minWidth3+10;		
		int labelWidth= ListRenderer.measureLabelWidth(font, twoButtons, 
				okLabel, cancelLabel);
		// The panel is never narrower than the button labels.
		if (labelWidth>minWidth) minWidth= labelWidth;
		// Width only ever shrinks here, re-centred the same way as the height.
		if (width>minWidth) {
			posX+= (width-minWidth)/2;
			width= minWidth;
		}
		listWidth=(width - 8);
		col1Width= listWidth;
		if (columnCount==4) {
			// When the widths don't fit, column one keeps its width if within two thirds, else
			// column two keeps its own, else the two split evenly. With list 120, widths 70 and
			// 60: 130>120 and 70<=80, so 70 and 50.
			if ((minWidth1+minWidth2)>listWidth) {
				if (minWidth1<= listWidth*2/3) {
					col1Width= minWidth1;
					col2Width= listWidth-minWidth1;
				} else {
					if (minWidth2<= listWidth*2/3) {
						col1Width= listWidth-minWidth2;
						col2Width= minWidth2;
					}
					else {
						col1Width= listWidth/2;
						col2Width= listWidth/2;
					}
				}
			}
			else {
				col1Width= minWidth1;
				col2Width= minWidth2;
			}
			// Any leftover width goes to column one.
			if (col2Width+col1Width<listWidth) col1Width= listWidth-col2Width;
		} 
		if (columnCount==5) {
			// Column one is capped at half the list; the rest is shared between columns two and
			// three by the same two-thirds rule.
			if ((minWidth1+minWidth2+minWidth3)>listWidth) {
				if (minWidth1<=listWidth/2) col1Width= minWidth1;
				else col1Width= listWidth/2;
				if ((minWidth2+minWidth3)<=listWidth-col1Width) {
					col2Width= minWidth2;
					col3Width= minWidth3;
				} else {
					int rest= listWidth-col1Width;
					if (minWidth2<=rest*2/3) {
						col2Width= minWidth2;
						col3Width= rest-minWidth2;
					}
					else if (minWidth3<=rest*2/3) {
						col2Width= rest-minWidth3;
						col3Width= minWidth3;	
					}
					else {
						col2Width= rest/2;
						col3Width= rest/2;					
					}
				}
			}
			else {
				col1Width= minWidth1;
				col2Width= minWidth2;
				col3Width= minWidth3;
			}
			if (col3Width+col2Width+col1Width<listWidth) 
				col1Width= listWidth-col2Width-col3Width;
		} 
	}
	
	protected void resize(boolean full) {  
		// When checkResize returns true the current height is kept as maxHeight, the height
		// layout() may later grow to.
		if (checkResize(full)) maxHeight= height;
		int oldTitleHeight= headerHeight;
		// A header image taller than the header enlarges the header and panel by the difference,
		// moving the panel up by half of it.
		if (headerImage!=null && headerHeight<=headerImage.getHeight()) {
			headerHeight= headerImage.getHeight();
			height+= headerHeight-oldTitleHeight;
			posY-= (headerHeight-oldTitleHeight)/2;
		}
		layout();
	}	

// Item-list background
	public void paint (Graphics g) {	
		hitAreas= ListRenderer.drawIconLabelRow(headerImage, g, 
				posX, posY, width, height, font, headerHeight, caption, 
				palette[7][themeIndex],palette[6][themeIndex],
				palette[0][themeIndex],
				palette[2][themeIndex], palette[3][themeIndex], navIndex,
				palette[4][themeIndex], palette[5][themeIndex],
				palette[16][themeIndex], palette[15][themeIndex],
				showClose, navTargets, pressed, true, 
				palette[1][themeIndex],
				animPhase, 15, layoutMode, fastMode, leftLabel, rightLabel);
// Item-list contents				
		boolean scrolling= ListRenderer.paintRows(
				rows, icons, highlighted, itemCount, selectedIndex, 
				rowHeights, font, fontHeight, 
				g, posX+3, posY+headerHeight +4, width -8, 
				(bottomMode==0)? (height- headerHeight -9):
					(height- fontHeight - headerHeight -1-4-8),
				col1Width, col2Width, col3Width,
				palette[17][themeIndex],
				palette[18][themeIndex],
				palette[19][themeIndex],palette[20][themeIndex],
				palette[21][themeIndex],palette[22][themeIndex],
				palette[23][themeIndex],palette[24][themeIndex],
				palette[25][themeIndex],palette[26][themeIndex],
				palette[27][themeIndex],palette[28][themeIndex],
				palette[29][themeIndex],
				animTick, 10, scrollLimit,
				scale, align, background, backgroundMode, fastMode);
// Bottom bar
		g.setClip (posX, posY, width, height);
		// footerRects[0][1] gives the bottom bar's top edge, which sets the height of the frame
		// drawn next.
		footerRects=ListRenderer.layoutLabelPair(bottomMode, twoButtons, 
				navIndex, navTargets, okLabel, cancelLabel, font, g, 
				posX+2, posY+height-2, width-6, 
				palette[14][themeIndex],palette[15][themeIndex],
				palette[12][themeIndex], palette[13][themeIndex],
				palette[2][themeIndex], palette[3][themeIndex],
				palette[0][themeIndex], 0, scrollTick, layoutMode, 
				pressed, fastMode);
		// The panel clip is set again before the frame is drawn.
		g.setClip (posX, posY, width, height);
// Panel between title and bottom bar
		ListRenderer.drawImageFrame(g, posX+2, posY+headerHeight +3, width-6, 
				footerRects[0][1]-posY-headerHeight -4,	
				palette[2][themeIndex], palette[3][themeIndex], 
				false, palette[9][themeIndex], null, 0, animPhase);
// Scrollbar
		if (contentHeight>((bottomMode==0)? 
				height -fontHeight-10:height -fontHeight-fontHeight-14))
			ListRenderer.drawSliderMarker(g, posX+width-5, posY+headerHeight +5, 1, 
					(bottomMode==0)? (height- headerHeight -11):
					(height- fontHeight - headerHeight -1-4-10), 
					fontHeight +1, itemCount, selectedIndex, 
					palette[30][themeIndex]);
		// While paintRows reports scrolling, the navigator is asked to refresh so the next frame
		// keeps moving.
		if (scrolling) navigator.refresh(this, scale, true);
	}
		
// Triggers events
	public final boolean pointerPressed(int px, int py) {
		int listRight= posX+width+3;
		if (px>posX+4 && px<listRight && py>posY+headerHeight +5 && 
				py<posY+height-headerHeight -9+(bottomMode==0?fontHeight : 0)) {
			// Scroll bar dragging
			if (px>listRight-fontHeight -10 && contentHeight>(bottomMode==0? 
					height -headerHeight -11:height-headerHeight-fontHeight-15)) {
				// A tap in the scrollbar strip jumps by proportion: 20 items, 50 pixels down a
				// 100-pixel track, gives item 10.
				selectedIndex= itemCount*(py-(posY+headerHeight +5))/
					(height-headerHeight-headerHeight-14+(bottomMode==0?fontHeight : 0));
				return true;
			}
// Update selected item on mouse click 
			else {
				// The tap point and drag flag are kept for a later drag.
				pointerX= px; 
				pointerY= py;
				dragging= true;
				// Item click
				for (int i=0, rowTop=0; i<itemCount; rowTop+= (rowHeights[i]), i++) 
					if (py>posY+headerHeight +5-scrollLimit[0]+rowTop
							&& py<posY+headerHeight +5-scrollLimit[0]+rowTop
								+rowHeights[i]) {
						// Row bounds are shifted by scrollLimit[0]. Tapping the selected row fires
						// it; tapping another row only selects it and restarts its animation.
						if (selectedIndex==i) handleKey(KEY_FIRE);
						else {
							selectedIndex= i;
							animTick= 0;
						}
						return true;
					}
			}
		}
		// Taps outside the list area go to the base class.
		return super.pointerPressed(px, py);
	}

// Returns selected item name
	public String getSelectedName() {
		// An empty list has no rows, so "" is returned instead.
		if (itemCount>0) return rows[selectedIndex][0];
		else return "";
	}
}

package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * List of text items
 * <PRE> 
 * params.dataText= list of items separated by params.separator,
 *   the fields of each item separated by params.fieldSeparator:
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
		if (selectedIndex>=itemCount) {
			selectedIndex=0;
			scrollOffset[0]=0;
		}
		rows= new String[itemCount][4];
		icons= new CachedImage[itemCount];
		rowHeights= new int[itemCount];
		highlighted= new boolean[itemCount];
		contentHeight=0;
		for (int i=0; i<itemCount; i++) {
			String tokens[]= StringUtil.split(items[i], fieldSeparator);
			columnCount= tokens.length;
			rows[i][0]= tokens[0];
			rows[i][1]= tokens[1];			
			if (rows[i][1].length()>0 && rows[i][1].charAt(0)==markerChar) {
				highlighted[i]= true;
				rows[i][1]= rows[i][1].substring(1);
			}
			else highlighted[i]= false;
			rows[i][1]= StringUtil.decodeText(rows[i][1], textKey);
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
			rowHeights[i]= lineHeight +1;
			if (icons[i]!=null && icons[i].getHeight()>rowHeights[i])
				rowHeights[i]= icons[i].getHeight()+1;
			contentHeight+= rowHeights[i];
		}
		int w=(width - 8);
		col1Width= w;
		if (columnCount==4) {
			col1Width= w*2/3;
			col2Width= w/3;
		} 
		if (columnCount==5) {
			col1Width= w/2;
			col2Width= w/4;
			col3Width= w/4;
		} 
		if (!layoutPending) return;
		int minHeight= contentHeight+titleHeight+1+10;
		if (bottomMode!=0) minHeight+= (lineHeight+ 4);
		if (minHeight>viewHeight) {
			y-= ((targetHeight-viewHeight)/2);
			viewHeight= targetHeight;
		}
		if (viewHeight>minHeight) {
			y+= ((viewHeight-minHeight)/2);
			viewHeight= minHeight;
		}
		int minWidth1=0, minWidth2=0, minWidth3=0;
		for (int i=0; i<itemCount; i++) {
			int iw= font.stringWidth(rows[i][1])+3;
			if (icons[i]!=null) iw+= icons[i].getWidth();
			if (iw>minWidth1) minWidth1= iw;
			if (col2Width>0) {
				iw= font.stringWidth(rows[i][2])+2;
				if (iw>minWidth2) minWidth2= iw;
			}
			if (col3Width>0) {
				iw= font.stringWidth(rows[i][3])+2;
				if (iw>minWidth3) minWidth3= iw;
			}
		}
		int minWidth=minWidth1+minWidth2+minWidth3+10;		
		int iconWidth= ListRenderer.bottomBarWidth(font, iconStyle, 
				paddingStyle, paddingColor);
		if (iconWidth>minWidth) minWidth= iconWidth;
		if (width>minWidth) {
			x+= (width-minWidth)/2;
			width= minWidth;
		}
		w=(width - 8);
		col1Width= w;
		if (columnCount==4) {
			if ((minWidth1+minWidth2)>w) {
				if (minWidth1<= w*2/3) {
					col1Width= minWidth1;
					col2Width= w-minWidth1;
				} else {
					if (minWidth2<= w*2/3) {
						col1Width= w-minWidth2;
						col2Width= minWidth2;
					}
					else {
						col1Width= w/2;
						col2Width= w/2;
					}
				}
			}
			else {
				col1Width= minWidth1;
				col2Width= minWidth2;
			}
			if (col2Width+col1Width<w) col1Width= w-col2Width;
		} 
		if (columnCount==5) {
			if ((minWidth1+minWidth2+minWidth3)>w) {
				if (minWidth1<=w/2) col1Width= minWidth1;
				else col1Width= w/2;
				if ((minWidth2+minWidth3)<=w-col1Width) {
					col2Width= minWidth2;
					col3Width= minWidth3;
				} else {
					int rest= w-col1Width;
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
			if (col3Width+col2Width+col1Width<w) 
				col1Width= w-col2Width-col3Width;
		} 
	}
	
	protected void resize(boolean rotate) {  
		if (checkResize(rotate)) targetHeight= viewHeight;
		int oldTitleHeight= titleHeight;
		if (headerImage!=null && titleHeight<=headerImage.getHeight()) {
			titleHeight= headerImage.getHeight();
			viewHeight+= titleHeight-oldTitleHeight;
			y-= (titleHeight-oldTitleHeight)/2;
		}
		layout();
	}	

// Item-list background
	public void paintContent (Graphics g) {	
		renderResult= ListRenderer.drawFrame(headerImage, g, 
				x, y, width, viewHeight, font, titleHeight, scrollRate, 
				palette[7][themeIndex],palette[6][themeIndex],
				palette[0][themeIndex],
				palette[2][themeIndex], palette[3][themeIndex], borderStyle,
				palette[4][themeIndex], palette[5][themeIndex],
				palette[16][themeIndex], palette[15][themeIndex],
				backColor, scrollBar, scrollBarSpacing, true, 
				palette[1][themeIndex],
				scrollHint, 15, labelStyle, drawFlags, iconSet, iconSetAlt);
// Item-list contents				
		boolean updateContent= ListRenderer.drawList(
				rows, icons, highlighted, itemCount, selectedIndex, 
				rowHeights, font, lineHeight, 
				g, x+3, y+titleHeight +4, width -8, 
				(bottomMode==0)? (viewHeight- titleHeight -9):
					(viewHeight- lineHeight - titleHeight -1-4-8),
				col1Width, col2Width, col3Width,
				palette[17][themeIndex],
				palette[18][themeIndex],
				palette[19][themeIndex],palette[20][themeIndex],
				palette[21][themeIndex],palette[22][themeIndex],
				palette[23][themeIndex],palette[24][themeIndex],
				palette[25][themeIndex],palette[26][themeIndex],
				palette[27][themeIndex],palette[28][themeIndex],
				palette[29][themeIndex],
				rowScroll, 10, scrollOffset,
				trailingIcon, entryIndex, bottomStyle, loadingState, drawFlags);
// Bottom bar
		g.setClip (x, y, width, viewHeight);
		bottomLayout=ListRenderer.drawBottomBar(bottomMode, iconStyle, 
				borderStyle, scrollBar, paddingStyle, paddingColor, font, g, 
				x+2, y+viewHeight-2, width-6, 
				palette[14][themeIndex],palette[15][themeIndex],
				palette[12][themeIndex], palette[13][themeIndex],
				palette[2][themeIndex], palette[3][themeIndex],
				palette[0][themeIndex], 0, scrollStep, labelStyle, 
				scrollBarSpacing, drawFlags);
		g.setClip (x, y, width, viewHeight);
// Panel between title and bottom bar
		ListRenderer.drawPanel(g, x+2, y+titleHeight +3, width-6, 
				bottomLayout[0][1]-y-titleHeight -4,	
				palette[2][themeIndex], palette[3][themeIndex], 
				false, palette[9][themeIndex], null, 0, scrollHint);
// Scrollbar
		if (contentHeight>((bottomMode==0)? 
				viewHeight -lineHeight-10:viewHeight -lineHeight-lineHeight-14))
			ListRenderer.drawScrollBar(g, x+width-5, y+titleHeight +5, 1, 
					(bottomMode==0)? (viewHeight- titleHeight -11):
					(viewHeight- lineHeight - titleHeight -1-4-10), 
					lineHeight +1, itemCount, selectedIndex, 
					palette[30][themeIndex]);
		if (updateContent) navigator.refresh(this, selectionListener, true);
	}
		
// Triggers events
	public final boolean pointerPressed(int px, int py) {
		int x1= x+width+3;
		if (px>x+4 && px<x1 && py>y+titleHeight +5 && 
				py<y+viewHeight-titleHeight -9+(bottomMode==0?lineHeight : 0)) {
			// Scroll bar dragging
			if (px>x1-lineHeight -10 && contentHeight>(bottomMode==0? 
					viewHeight -titleHeight -11:viewHeight-titleHeight-lineHeight-15)) {
				selectedIndex= itemCount*(py-(y+titleHeight +5))/
					(viewHeight-titleHeight-titleHeight-14+(bottomMode==0?lineHeight : 0));
				return true;
			}
// Update selected item on mouse click 
			else {
				pointerX= px; 
				pointerY= py;
				dragging= true;
				// Item click
				for (int i=0, y2=0; i<itemCount; y2+= (rowHeights[i]), i++) 
					if (py>y+titleHeight +5-scrollOffset[0]+y2
							&& py<y+titleHeight +5-scrollOffset[0]+y2
								+rowHeights[i]) {
						if (selectedIndex==i) handleKey(105);
						else {
							selectedIndex= i;
							rowScroll= 0;
						}
						return true;
					}
			}
		}
		return super.pointerPressed(px, py);
	}

// Returns selected item name
	public String getSelectedName() {
		if (itemCount>0) return rows[selectedIndex][0];
		else return "";
	}
}

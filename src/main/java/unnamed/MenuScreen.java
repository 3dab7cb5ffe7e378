/*
 * Drives one dialog-style screen whose content and behaviour depend on screenType: a wrapped text
 * list (2), grouped selectable rows (5), a three-slider colour picker (6), a title/subtitle radio
 * list (11), a picture (15) and a timed splash with a logo reveal (25). layout() parses dataText
 * into per-type state and shrinks or grows the frame (posX, posY, width, height) around the
 * content; resize() recentres it and reruns layout for some types. paint() draws the frame and
 * bottom bar first, which sets footerRects, and then the content; pointerPressed() and
 * radioScroll() read footerRects[0][1], so they rely on a prior paint. handleKey() and
 * pointerPressed() change the selection or colour, and getSelectedName() turns the final state
 * into the result string.
 */
package unnamed;

import java.util.Vector;

import ixteza.AppMidlet;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen
  extends BaseScreen {

  /**
   * Decoded picture for type 15; layout loads it only while it is null, so a relayout reuses it.
   */
  private CachedImage icon = null;
  /**
   * Used two ways: in type 5 it carries the selected index across layouts into buildRowsAndSelect;
   * in type 11 it is the pixel pitch of one radio row.
   */
  private int firstItem = 0;

  /**
   * Rows for types 2 and 5. A type 5 row is an Object array: [2] is measured by measureRow, [3] is
   * an int[] whose [1] is the row height, and a non-null [4] marks a row the selection may stop
   * on.
   */
  private Vector items = new Vector(30, 10);
  /**
   * How much the splash logo reveal grows per animation tick, width and height divided by
   * frameCount.
   */
  private int stepWidth, stepHeight;
  private int titleColor = 0;
  private int footerColor = 0;
  private String title, footer;
  /**
   * Length of the logo reveal in ticks; with 12 it grows over ticks 0 to 12, stays full to 16,
   * shrinks from 17 to 29 and ends after 29.
   */
  private int frameCount = 12;
  private long startTime;
  private Image splashImage = null, logoImage = null;
  /**
   * Set to -115 when loading the picture throws an Exception and to -116 for an Error; any nonzero
   * value makes paint show a message instead of the picture.
   */
  private int errorCode = 0;
  private String errorText = "";
  /**
   * Set when the picture plus its frame cannot fit; paint then draws it centred on a black screen
   * with small L/R boxes instead of the frame.
   */
  private boolean tooLarge = false;
  /**
   * Type 11 records: [0] is the value returned by getSelectedName, [1] the unmasked title and [2]
   * the unmasked subtitle.
   */
  private String[][] rows;
  /**
   * Per radio row; [1] of -1 means the subtitle is text, otherwise the colours parsed from the
   * subtitle are painted as a swatch, [0] for theme 0 and [1] for other themes.
   */
  private int[][] subtitleColors;
  /**
   * A title starting with this character marks its subtitle as a colour; the character is removed
   * from the shown title.
   */
  private char marker = '*';

  /**
   * For type 6, rgb[3] is the chosen colour as 0xRRGGBB and rgb[2], rgb[1], rgb[0] are
   * successively darker shades; shifts holds the bit offsets of the red, green and blue bytes.
   */
  private int[] rgb, shifts = { 16, 8, 0 };
  /**
   * channels[i][3] is the 0 to 255 value of slider i (channel order follows shifts); gradient[j]
   * holds two intensities for slider line j, [1] falling from 255 and [0] two thirds of it.
   */
  private int[][] channels, gradient;
  /**
   * barCount is half of sliderHeight because each slider line is drawn two pixels apart.
   */
  private int sliderHeight, barWidth, barSpacing, barCount;
  private String[] parts;
  private int[] itemWidths, itemHeights;
  private String text = "";
  /**
   * A one-element array so the offset can be passed to ListRenderer.paintCellRows by reference.
   */
  private int[] scrollOffset = new int[1];
  private int totalHeight, selectedRows, visibleHeight;
  /**
   * Field 0 of the type 5 data; getSelectedName returns it.
   */
  private String content;

  /**
   * Parses dataText for the current screenType and fits the frame to the content. When content
   * needs more room than height, height jumps to maxHeight and posY moves up by half the growth;
   * when it needs less, height shrinks and posY moves down by half, so the centre stays put, e.g.
   * height 100 and need 80 give posY += 10 and height 80.
   */
  public final void layout() {

    int maxWidth = 0;

    switch (screenType) {
      case 2: {
        // Part 0 is the masked text, part 1 an optional extra string kept in text.
        parts = StringUtil.split(dataText, fieldSeparator);

        if (parts.length > 1) {
          text = parts[1];
        }

        Object[] row = new Object[0];
        if (parts.length > 0) {
          parts[0] = StringUtil.unmask(parts[0], textKey);
          row = ListRenderer.tokenize(parts[0]);
        }
        // Text is wrapped to the frame width minus 10; the last flag is only true in the full
        // version with align -2 or 1. This local rows hides the field of the same name.
        Object[][] rows = ListRenderer.wrapRows(row, 0, width - 10, font, AppMidlet.fullVersion && (align == -2 || align == 1));
        for (int idx = 0; idx < rows.length; idx++) {
          items.addElement(rows[idx]);
        }
        
        // Both arrays are sized to the wrapped rows but are filled only in the shrinkToContent
        // branch below.
        itemWidths = new int[rows.length];
        itemHeights = new int[rows.length];

        itemCount = items.size();
        if (shrinkToContent) {

          for (int i = 0; i < items.size(); i++) {
            final int[] size = ListRenderer.measureRow(items.elementAt(i), font, fontHeight);

            itemWidths[i] = size[0];
            itemHeights[i] = size[1];
            totalHeight += size[1];
            if (size[0] > maxWidth) {
              maxWidth = size[0];
            }
          }
          // Adds back the 10 pixels subtracted for wrapping.
          maxWidth += 10;

          // Content height plus header plus 13 pixels of padding, plus one more line and 4 pixels
          // when a bottom bar is shown.
          int need = totalHeight + headerHeight + 13;
          if (bottomMode != 0) {
            need += fontHeight + 4;
          }
          if (need > height) {
            posY -= (maxHeight - height) / 2;
            height = maxHeight;
          }
          if (height > need) {
            posY += (height - need) / 2;
            height = need;
          }

          int hint;
          // The buttons may be wider than the text, so the frame is never narrowed below them.
          if ((hint = ListRenderer.measureLabelWidth(font, twoButtons, okLabel, cancelLabel)) > maxWidth) {
            maxWidth = hint;
          }
          if (width > maxWidth) {
            posX += (width - maxWidth) / 2;
            width = maxWidth;
          }
        }

        int rowsHeight = 0;
        final int total = itemCount;
        itemCount = 0;
        // Find where the rows, summed from the end, overflow the visible area
        for (int i = total; i > 0; i--) {
          // Sums row heights from the last row upward; the first index whose running sum passes
          // the free height sets itemCount to i + 1, and if all rows fit it stays 0. E.g. five
          // rows of 10 with 25 free: sums 10, 20, 30 at i = 3, so itemCount = 4.
          if ((rowsHeight += itemHeights[i - 1]) > (bottomMode == 0 ? (height - fontHeight - 13) : (height - fontHeight - fontHeight - 17))) {
            itemCount = i + 1;
            break;
          }
        }
        break;
      }

      case 5:
        // Field 0 is kept in content; all fields, the items vector and the previous selection go
        // to buildRowsAndSelect, whose result becomes the selection.
        final String[] fields = StringUtil.split(dataText, separator);
        content = fields[0];
        selectedIndex = ListRenderer.buildRowsAndSelect(fields, items, firstItem, width - 10, fieldSeparator, textKey, font, fontHeight, resetScroll);
        firstItem = selectedIndex;

        itemCount = items.size();
        totalHeight = 0;

        for (int i = 0; i < itemCount; i++) {
          // Index 3 of each row is its measured size, [1] being its height.
          totalHeight += ((int[]) ((Object[]) items.elementAt(i))[3])[1];
        }

        visibleHeight = height - posY - headerHeight - 8;
        // When rows overflow, the current offset and scrollLimit[0] are both set to the overflow,
        // e.g. 300 total and 200 visible give 100; otherwise both are left as they were.
        if (totalHeight > visibleHeight) {
          scrollOffset[0] = scrollLimit[0] = totalHeight - visibleHeight;
        }
        selectedRows = ListRenderer.countRowsInGroup(items, selectedIndex);
        break;

      case 6: {
        parts = StringUtil.split(dataText, fieldSeparator);

        if (parts.length > 1) {
          text = parts[1];
        }
        // Part 0 is parsed into the colour and its darker shades; part 1, if present, is echoed
        // back by getSelectedName.
        rgb = ListRenderer.parseHexColors(parts[0]);

        // Three sliders; the nav targets -2, -3 and -4 appended below stand for sliders 0, 1 and
        // 2, decoded later as -target - 2.
        itemCount = 3;

        // Init navigation keys
        navTargets[navCount] = -2;
        navCount++;
        navTargets[navCount] = -3;
        navCount++;
        navTargets[navCount] = -4;
        navCount++;

        channels = new int[itemCount][4];

        // Splits rgb[3] into bytes with shifts 16, 8 and 0, e.g. 0x336699 gives 51, 102 and 153;
        // this assumes a non-negative 24-bit value.
        channels[0][3] = rgb[3] >> shifts[0];
        channels[1][3] = (rgb[3] - (channels[0][3] << shifts[0])) >> shifts[1];
        channels[2][3] = rgb[3] - (channels[0][3] << shifts[0]) - (channels[1][3] << shifts[1]);
        // Each channel's [2], [1] and [0] are its value darkened once, twice and three times by
        // adjustBrightness.
        channels[0][2] = ListRenderer.adjustBrightness(channels[0][3], -12);
        channels[0][1] = ListRenderer.adjustBrightness(channels[0][2], -12);
        channels[0][0] = ListRenderer.adjustBrightness(channels[0][1], -12);
        channels[1][2] = ListRenderer.adjustBrightness(channels[1][3], -12);
        channels[1][1] = ListRenderer.adjustBrightness(channels[1][2], -12);
        channels[1][0] = ListRenderer.adjustBrightness(channels[1][1], -12);
        channels[2][2] = ListRenderer.adjustBrightness(channels[2][3], -12);
        channels[2][1] = ListRenderer.adjustBrightness(channels[2][2], -12);
        channels[2][0] = ListRenderer.adjustBrightness(channels[2][1], -12);

        // Room for 60-pixel sliders, the header, one line of buttons and 17 pixels of padding.
        final int need = 60 + headerHeight + fontHeight + (4 * 4) + 1;
        if (height > need) {
          posY += (height - need) / 2;
          height = need;
        }

        // The frame is at least 60 pixels wide, or the button width if that is larger.
        int needWidth = 60;
        int hint;
        if ((hint = ListRenderer.measureLabelWidth(font, twoButtons, okLabel, cancelLabel)) > 60) {
          needWidth = hint;
        }
        if (need > height) {
          posY -= (maxHeight - height) / 2;
          height = maxHeight;
        }
        if (width > needWidth) {
          posX += (width - needWidth) / 2;
          width = needWidth;
        }

        // Derived from the final height, so a frame shrunk to need gives exactly 60 and barCount
        // 30.
        sliderHeight = height - headerHeight - fontHeight - (4 * 4) - 1;
        barWidth = 4;
        barSpacing = 10;
        barCount = sliderHeight / 2;

        gradient = new int[barCount][2];

        for (int i = 0; i < barCount; i++) {
          gradient[i][1] = (barCount - i) * 255 / barCount;
          gradient[i][0] = (gradient[i][1] << 1) / 3;
        }
        break;
      }

      case 11: {
        // Each record must hold value, title and subtitle separated by fieldSeparator, and a
        // non-empty title, since charAt(0) is read.
        final String[] records = StringUtil.split(dataText, separator);

        itemCount = records.length;
        rows = new String[itemCount][3];
        subtitleColors = new int[itemCount][2];

        for (int i = 0; i < itemCount; i++) {
          final String[] record = StringUtil.split(records[i], fieldSeparator);

          rows[i][0] = record[0];
          rows[i][1] = StringUtil.unmask(record[1], textKey);
          rows[i][2] = StringUtil.unmask(record[2], textKey);
          if (rows[i][1].charAt(0) == marker) {
            subtitleColors[i] = ListRenderer.parseHexColors(rows[i][2]);
            rows[i][1] = rows[i][1].substring(1);
          } else {
            subtitleColors[i][1] = -1;
          }
        }

        // Row pitch is two text lines plus 7 pixels.
        firstItem = fontHeight + fontHeight + 7;
        if (shrinkToContent) {
          // Header, all rows, one button line and 8 pixels of padding.
          final int need = headerHeight + firstItem * itemCount + fontHeight + (4 * 2);
          if (height > need) {
            posY += (height - need) / 2;
            height = need;
          }

          for (int i = 0; i < itemCount; i++) {
            int stringWidth;
            if ((stringWidth = font.stringWidth(rows[i][1])) > maxWidth) {
              maxWidth = stringWidth;
            }
            if ((stringWidth = font.stringWidth(rows[i][2])) > maxWidth) {
              maxWidth = stringWidth;
            }
          }

          maxWidth += 10;
          int hint;
          if ((hint = ListRenderer.measureLabelWidth(font, twoButtons, okLabel, cancelLabel)) > maxWidth) {
            maxWidth = hint;
          }
          if (need > height) {
            posY -= (maxHeight - height) / 2;
            height = maxHeight;
          }
          if (width > maxWidth) {
            posX += (width - maxWidth) / 2;
            width = maxWidth;
          }
        }
        break;
      }

      case 15:
        if (icon == null) {
          try {
            // rawData is a byte array; locate gives the offset [0] and length [1] of the payload
            // inside it.
            final int[] loc = StringUtil.locate((byte[]) rawData);

            // A payload starting with 'h','t' is taken as a string for CachedImage.load; anything
            // else is decoded as image bytes.
            if (((byte[]) rawData)[loc[0]] == 'h' && ((byte[]) rawData)[loc[0] + 1] == 't') {
              icon = CachedImage.load(new String((byte[]) rawData, loc[0], loc[1]));
            } else {
              final Image image = Image.createImage((byte[]) rawData, loc[0], loc[1]);
              icon = new CachedImage(image, "0", "0");
            }
            // Released only after a successful load, so a failed load keeps the bytes.
            rawData = null;
          } catch (Exception e) {
            errorCode = -115;
          } catch (Error e) {
            errorCode = -116;
            errorText = "" + e + ". " + e.getMessage();
          }
        }

        // Without a picture the frame is left as is; paint reports errorCode.
        if (icon == null) {
          break;
        }

        // Picture height plus header plus 9 pixels, plus a button line when a bottom bar is shown.
        int needH = icon.getHeight() + headerHeight + 9;
        if (bottomMode != 0) {
          needH += fontHeight + 4;
        }
        if (needH > height) {
          posY -= (maxHeight - height) / 2;
          height = maxHeight;
        }
        final int needW = icon.getWidth() + (4 * 2);
        // Checked after height may have grown to maxHeight; if it still does not fit, the frame is
        // left and the picture is shown full screen.
        if (needW > width || needH > height) {
          tooLarge = true;
          break;
        }
        // Shrinks the frame to the picture on each axis while keeping its centre.
        if (needW < width) {
          posX += (width - needW) / 2;
          width = needW;
        }
        if (needH < height) {
          posY += (height - needH) / 2;
          height = needH;
        }
        break;

      // Splash
      case 25:
        // The splash has a single nav target.
        displayMode = 2;

        navCount = 1;
        navIndex = 0;

        // Parts: 0 splash image, 1 splash background hex, 2 logo image, 3 logo background hex, 4
        // title, 5 title colour, 6 footer, 7 footer colour.
        parts = StringUtil.split(dataText, fieldSeparator);

        // On screens of at most 128 by 128 both image names get an "s" prefix.
        if (width <= 128 && height <= 128) {
          parts[0] = "s" + parts[0];
          parts[2] = "s" + parts[2];
        }

        splashImage = StringUtil.loadImage(parts[0]);
        text = parts[2];
        if (logoImage == null) {
          logoImage = StringUtil.loadImage(text);
        }

        // palette[0] is replaced with its own array: [2] is the splash background and [1] the logo
        // background, read directly by paint regardless of themeIndex.
        palette[0] = new int[3];
        palette[0][2] = Integer.parseInt(parts[1], 16);
        palette[0][1] = Integer.parseInt(parts[3], 16);

        title = StringUtil.unmask(parts[4], textKey);
        titleColor = Integer.parseInt(parts[5], 16);
        footer = StringUtil.unmask(parts[6], textKey);
        footerColor = Integer.parseInt(parts[7], 16);

        // After frameCount ticks the reveal reaches the full size rounded down, e.g. width 240
        // gives 20 per tick.
        stepWidth = width / frameCount;
        stepHeight = height / frameCount;
        // The splash image stays for 3000 ms from here.
        startTime = System.currentTimeMillis();
        break;
    }
  }

  /**
   * Repositions the frame after a screen change, grows the header to fit a header image, then
   * remeasures or relays out the content.
   */
  protected final void resize(final boolean reloaded) {

    switch (screenType) {
      case 2:
      case 5:
      case 25:
        checkResize(reloaded);
        break;

      case 6:
      case 11:
        // Colour picker and radio list are simply recentred on the screen.
        posX = (screenWidth - width) / 2;
        posY = (screenHeight - height) / 2;
        break;

      case 15:
        // The picture frame is recentred when reloaded or when it comes within 4 pixels of the
        // screen edge; tooLarge then follows whether it exceeds the screen.
        if (reloaded || (screenWidth - 4) < width || (screenHeight - 4) < height) {
          posX = (screenWidth - width) / 2;
          posY = (screenHeight - height) / 2;
          if (width > screenWidth || height > screenHeight) {
            tooLarge = true;
          } else {
            tooLarge = false;
          }
        }
        break;
    }

    final int oldHeader = headerHeight;

    // When the header image is at least as tall as the header, the header takes its height and the
    // frame grows by the difference with posY moving up by half; header 20 and image 30 give
    // height +10 and posY -5.
    if (headerImage != null && headerHeight <= headerImage.getHeight()) {
      headerHeight = headerImage.getHeight();
      height += headerHeight - oldHeader;
      posY -= (headerHeight - oldHeader) / 2;
    }

    // Cleared because layout for type 2 adds to it and type 5 sums it again.
    totalHeight = 0;

    switch (screenType) {
      case 2:
        // A fresh vector keeps layout's addElement calls from appending the rows a second time.
        items = new Vector(30, 10);
        // falls through

      case 15:
        layout();
        break;

      case 5:
        // Each type 5 row is remeasured from its content, [2], with the current font.
        for (int i = 0; i < items.size(); i++) {
          final Object[] row = (Object[]) items.elementAt(i);
          row[3] = ListRenderer.measureRow(row[2], font, fontHeight);
          totalHeight += ((int[]) row[3])[1];
        }

        layout();
        break;
    }
  }

  /**
   * Every type except the splash first draws the frame and bottom bar; footerRects[0][1], the top
   * of the bar, then bounds the content area here and in pointerPressed.
   */
  public final void paint(final Graphics g) {

    if (screenType != 25) {
      if (tooLarge) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
      } else {

        // Frame
        hitAreas = ListRenderer.drawIconLabelRow(headerImage, g, posX, posY, width, height, font, headerHeight, caption,
                palette[7][themeIndex], palette[6][themeIndex], palette[0][themeIndex],
                palette[2][themeIndex], palette[3][themeIndex], navIndex, palette[4][themeIndex],
                palette[5][themeIndex], palette[16][themeIndex], palette[15][themeIndex],
                showClose, navTargets, pressed, true, palette[1][themeIndex], animPhase, 20, layoutMode, fastMode, leftLabel, rightLabel);


        // Bottom nav bar
        footerRects = ListRenderer.layoutLabelPair(
                bottomMode, twoButtons, navIndex, navTargets, okLabel, cancelLabel, font, g, posX + 2,
                posY + height - 2, width - 6, palette[14][themeIndex],
                palette[15][themeIndex], palette[12][themeIndex], palette[13][themeIndex],
                palette[2][themeIndex], palette[3][themeIndex], palette[0][themeIndex], 0,
                scrollTick, layoutMode, pressed, fastMode);
        g.setClip(posX, posY, width, height);
      }
    }

    switch (screenType) {
      case 2:
        ListRenderer.drawImageFrame(g, posX + 2, posY + headerHeight + 3, width - 6, footerRects[0][1] - posY - headerHeight - 4, palette[2][themeIndex], palette[3][themeIndex], true, palette[9][themeIndex], background, backgroundMode, animPhase);
        // When drawScrollableList returns true, a refresh is requested and painting stops here.
        if (ListRenderer.drawScrollableList(items, itemWidths, itemHeights, font, fontHeight, g, posX + 3, posY + headerHeight + 4, width - 8, footerRects[0][1] - posY - headerHeight - 6, palette[8][themeIndex], palette[30][themeIndex], animPhase, selectedIndex, itemCount, totalHeight, scrollLimit, scale, align)) {
          navigator.refresh(this, scale, true);
          return;
        }
        break;

      case 5:
        ListRenderer.drawImageFrame(g, posX + 2, posY + headerHeight + 3, width - 6, footerRects[0][1] - posY - headerHeight - 4, palette[2][themeIndex], palette[3][themeIndex], true, palette[9][themeIndex], background, backgroundMode, animPhase);

        // Recomputed from the bottom bar, replacing the value set by layout.
        visibleHeight = footerRects[0][1] - posY - headerHeight - 7;

        if (ListRenderer.paintCellRows(g, posX + 3, posY + headerHeight + 5, width - 8, visibleHeight, background, backgroundMode, selectedRows, scrollOffset, scale, scrollLimit, font, fontHeight, themeIndex, itemCount, selectedIndex, totalHeight, items, palette[30][themeIndex], palette[10][themeIndex], scrollTick, align)) {
          navigator.refresh(this, scale, true);
          return;
        }
        break;

      // Colors
      case 6:
        ListRenderer.drawImageFrame(g, posX + 2, posY + headerHeight + 3, width - 6, footerRects[0][1] - posY - headerHeight - 4, palette[2][themeIndex], palette[3][themeIndex], true, palette[9][themeIndex], background, backgroundMode, animPhase);
        g.setClip(posX, posY, width, height);
        // After the loop x holds the last slider's centre, which places the colour preview.
        int x = 0;
        final int y = posY + headerHeight + 6;
        int knobColor;
        for (int i = 0; i < itemCount; i++) {
          // Slider i is centred at posX + 2 + barSpacing * (i + 1), i.e. +12, +22, +32 with
          // spacing 10, and its lines start half a bar width to the left.
          final int left = (x = posX + 2 + barSpacing * (i + 1)) - barWidth / 2;
          for (int j = 0; j < barCount; j++) {
            // Column 0 of gradient is used for theme 0 and column 1 otherwise; shifting puts the
            // intensity into slider i's channel byte.
            g.setColor(gradient[j][themeIndex == 0 ? 0 : 1] << shifts[i]);
            g.drawRect(left, y + (j << 1), barWidth, 1);
          }

          // Maps 0 to 255 onto the slider from the bottom, e.g. sliderHeight 60 and value 128 give
          // y + 60 - 30 - 2 = y + 28.
          final int knobY = y + sliderHeight - channels[i][3] * sliderHeight / 256 - 2;
          // Slider i is highlighted when the current nav target is -(i + 2).
          if (-(navTargets[navIndex] + 2) == i) {
            knobColor = palette[15][themeIndex];
          } else {
            knobColor = palette[12][themeIndex];
          }

          ListRenderer.drawBevel(g, x - barWidth, knobY, (barWidth << 1) + 1, 4, palette[2][themeIndex], palette[3][themeIndex], knobColor);
        }
        // The preview sits one spacing right of the last slider, filled with rgb[themeIndex] and
        // outlined with rgb[0].
        g.setColor(rgb[themeIndex]);
        g.fillRect(x + barSpacing + 1, y + 1, barSpacing - 1, sliderHeight - 1);
        g.setColor(rgb[0]);
        g.drawRect(x + barSpacing, y, barSpacing, sliderHeight);
        break;

      // Radios
      case 11:
        // Rows are clipped from the header down to one line above the bottom bar; radioScroll
        // shifts them up so the selection stays visible.
        int clipHeight = footerRects[0][1] - posY - 1;
        // Adapt scroll
        int rowsTop = posY + headerHeight - radioScroll();
        g.setColor(palette[0][themeIndex]);
        g.fillRect(posX + 2, posY + headerHeight + 4, width - 6, height - headerHeight - fontHeight - 10);

        for (int i = 0; i < itemCount; i++) {
          g.setClip(posX, posY + headerHeight + 1, width, clipHeight - (fontHeight + 1));
          int textColor = palette[8][themeIndex];
          int barColor = palette[0][themeIndex];
          if (selectedIndex == i) {
            textColor = palette[11][themeIndex];
            barColor = palette[10][themeIndex];
          }

          // Row i starts firstItem * i below rowsTop; the selected row swaps to the highlight
          // colours in palette 10 and 11.
          ListRenderer.drawGradientBar(g, posX + 2, rowsTop + 3 + firstItem * i, width - 6, fontHeight + fontHeight + 4, barColor, 60, true, true, false, false, fastMode);
          ListRenderer.drawTextCell(null, rows[i][1], font, fontHeight, g, posX + 3, rowsTop + 4 + firstItem * i, width - 8, fontHeight + 1, textColor, -1, animTick, 20, align, align, true, true, false, fastMode);

          g.setClip(posX, posY + headerHeight + 1, width, clipHeight - (fontHeight + 1));
          // Subtitle
          if (subtitleColors[i][1] >= 0) {
            // A colour subtitle is shown as a swatch; a text subtitle gets a frame only on the
            // selected row.
            g.setColor(subtitleColors[i][themeIndex == 0 ? 0 : 1]);
            g.fillRect(posX + 4, rowsTop + fontHeight + 6 + firstItem * i, width - 10, fontHeight - 1);
          } else {
            if (selectedIndex == i) {
              ListRenderer.drawImageFrame(g, posX + 3, rowsTop + fontHeight + 5 + firstItem * i, width - 8, fontHeight + 1, palette[2][themeIndex], palette[3][themeIndex], true, palette[9][themeIndex], null, 0, 0);
            }
            ListRenderer.drawTextCell(null, rows[i][2], font, fontHeight, g, posX + 4, rowsTop + fontHeight + 5 + firstItem * i, width - 9, fontHeight + 1, palette[8][themeIndex], -1, animTick, 20, align, align, true, true, false, fastMode);
          }
        }
        break;

      case 15: // Picture
        // A load error replaces this screen with a message and stops painting.
        if (errorCode != 0) {
          navigator.showMessage(target, errorCode, errorText, null, this);
          return;
        } else {
          if (tooLarge) {
            // Show as background
            CachedImage.drawFrame(icon, false, 0, g, (screenWidth - icon.getWidth()) >> 1, (screenHeight - icon.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);

            // Fresh hit areas: [1] and [2] get the L and R boxes when the matching soft label
            // exists, the R box shifting right past the L box; [0] stays null.
            hitAreas = new int[3][];
            int softOffset = 1;
            if (leftLabel != null) {
              hitAreas[1] = ListRenderer.drawCenteredLabel(g, posX + 1 + 1, posY + 1, fontHeight + 1, fontHeight + 1, palette[16][themeIndex], palette[4][themeIndex], false, "L", fastMode);
              softOffset += fontHeight + 2;
            }
            if (rightLabel != null) {
              hitAreas[2] = ListRenderer.drawCenteredLabel(g, posX + 1 + softOffset, posY + 1, fontHeight + 1, fontHeight + 1, palette[16][themeIndex], palette[4][themeIndex], false, "R", fastMode);
            }


          } else {
            // Centred across the inner width; without a bottom bar the picture sits just below the
            // header, otherwise it is centred in the space left above the bar. The frame is drawn
            // after the picture.
            CachedImage.drawFrame(icon, false, 0, g, posX + (width - 8 - icon.getWidth()) / 2 + 3, posY + (bottomMode == 0 ? 0 : -fontHeight - 13 + height - headerHeight - icon.getHeight()) / 2 + headerHeight + 4, Graphics.TOP | Graphics.LEFT);
            ListRenderer.drawImageFrame(g, posX + 2, posY + headerHeight + 3, width - 6, footerRects[0][1] - posY - headerHeight - 4, palette[2][themeIndex], palette[3][themeIndex], false, palette[9][themeIndex], background, backgroundMode, animPhase);
          }
        }
        break;

      // Splash
      case 25:
        // The splash image is shown on its own background; after 3000 ms it is dropped, animTick
        // is reset and the logo reloaded, so the next paint runs the logo branch.
        if (splashImage != null) {
          g.setColor(palette[0][2]);
          g.fillRect(posX, posY, width, height);
          g.drawImage(splashImage, posX + width / 2, posY + height / 2, Graphics.VCENTER | Graphics.HCENTER);

          if (System.currentTimeMillis() - startTime >= 3000) {
            splashImage = null;
            animTick = 0;
            logoImage = StringUtil.loadImage(text);
          }
        } else {
          g.setColor(palette[0][1]);
          g.fillRect(posX, posY, width, height);

          // x and clipHeight are reused as the reveal size: it grows for frameCount ticks, holds
          // for 4 more, then shrinks, e.g. tick 20 with frameCount 12 gives 9 steps.
          if (animTick >= frameCount + 5) {
            x = (2 * frameCount - animTick + 5) * stepWidth;
            clipHeight = (2 * frameCount - animTick + 5) * stepHeight;
          } else if (animTick <= frameCount) {
            x = animTick * stepWidth;
            clipHeight = animTick * stepHeight;
          } else {
            x = frameCount * stepWidth;
            clipHeight = frameCount * stepHeight;
          }
          // Past 2 * frameCount + 5 ticks the reveal is empty and handleKey(0) runs the splash key
          // handling.
          if (animTick > 2 * frameCount + 5) {
            x = 0;
            clipHeight = 0;
            handleKey(0);
          }

          // The logo is drawn through a centred clip of the current reveal size.
          g.setClip(posX + (width - x) / 2, posY + (height - clipHeight) / 2, x, clipHeight);
          if (logoImage != null) {
            g.drawImage(logoImage, posX + width / 2, posY + height / 2, Graphics.VCENTER | Graphics.HCENTER);
          }
          g.setClip(posX, posY, width, height);

          g.setColor(titleColor);
          g.drawString(title, posX + width / 2, 1, Graphics.TOP | Graphics.HCENTER);
          g.setColor(footerColor);
          g.drawString(footer, posX + 2, posY + height - 2, Graphics.BOTTOM | Graphics.LEFT);
          navigator.refresh(this, scale, true);
        }
        break;
    }
  }

  /**
   * Keys are handled only while animating; otherwise every key is ignored, including the base
   * handling.
   */
  public final void handleKey(final int key) {
    if (animating) {
      switch (screenType) {
        case 5:
          switch (key) {
            case KEY_UP:
              while (true) {
                // Moves up to the nearest row with a non-null [4]; at index 0 it stops there even
                // if that row is not selectable.
                if ((--selectedIndex) <= 0) {
                  selectedIndex = 0;
                  break;
                }

                if (((Object[]) items.elementAt(selectedIndex))[4] != null) {
                  break;
                }
              }

              selectedRows = ListRenderer.countRowsInGroup(items, selectedIndex);
              break;

            case KEY_DOWN:
              final int prev = selectedIndex;
              while (true) {
                // Moves down to the next row with a non-null [4]; if none remains, the previous
                // selection is kept.
                if ((++selectedIndex) >= itemCount) {
                  selectedIndex = prev;
                  break;
                }

                if (((Object[]) items.elementAt(selectedIndex))[4] != null) {
                  break;
                }
              }

              selectedRows = ListRenderer.countRowsInGroup(items, selectedIndex);
              break;

            default:
              super.handleKey(key);
              return;
          }
          break;

        // Colors
        case 6:
          switch (key) {
            case KEY_UP:
              // Increase color component
              if (navTargets[navIndex] < -1) {
                // Target -2, -3 or -4 gives channel 0, 1 or 2; each press adds 8, clamped at 255,
                // e.g. 250 becomes 255.
                final int channel = -navTargets[navIndex] - 2;

                channels[channel][3] += 8;
                if (channels[channel][3] > 255) {
                  channels[channel][3] = 255;
                }
                channels[channel][2] = ListRenderer.adjustBrightness(rgb[3], -12);
                channels[channel][1] = ListRenderer.adjustBrightness(rgb[2], -12);
                channels[channel][0] = ListRenderer.adjustBrightness(rgb[1], -12);

                // Recombines the three channels into 0xRRGGBB, e.g. 51, 102 and 153 give 0x336699,
                // and rebuilds the darker shades.
                rgb[3] = (channels[0][3] << shifts[0]) + (channels[1][3] << shifts[1]) + (channels[2][3]);
                rgb[2] = ListRenderer.adjustBrightness(rgb[3], -12);
                rgb[1] = ListRenderer.adjustBrightness(rgb[2], -12);
                rgb[0] = ListRenderer.adjustBrightness(rgb[1], -12);
              } else {
                // When a button rather than a slider is focused, this break and the outer one end
                // the method, so the key is ignored.
                break;
              }
              return;

            case KEY_DOWN:
              // Decrease color component
              if (navTargets[navIndex] < -1) {
                final int channel = -navTargets[navIndex] - 2;

                // Each press subtracts 8, clamped at 0.
                channels[channel][3] -= 8;
                if (channels[channel][3] < 0) {
                  channels[channel][3] = 0;
                }
                channels[channel][2] = ListRenderer.adjustBrightness(rgb[3], -12);
                channels[channel][1] = ListRenderer.adjustBrightness(rgb[2], -12);
                channels[channel][0] = ListRenderer.adjustBrightness(rgb[1], -12);

                rgb[3] = (channels[0][3] << shifts[0]) + (channels[1][3] << shifts[1]) + (channels[2][3]);
                rgb[2] = ListRenderer.adjustBrightness(rgb[3], -12);
                rgb[1] = ListRenderer.adjustBrightness(rgb[2], -12);
                rgb[0] = ListRenderer.adjustBrightness(rgb[1], -12);
              } else {
                break;
              }
              return;

            case KEY_FIRE:
              // Fire on a slider moves focus to nav entry 0 and then falls through to the base
              // handling.
              if (navTargets[navIndex] < -1) {
                navIndex = 0;
              }

            default:
              super.handleKey(key);
              return;
          }
          break;

        // Splash
        case 25:
          // While the splash image is shown keys do nothing; afterwards any key calls showMessage
          // with bottomMode as the code.
          if (splashImage == null) {
            navigator.showMessage(target, bottomMode, "", null, this);
            return;
          }
          break;

        default:
          super.handleKey(key);
          return;
      }
    }
  }

  /**
   * Returns true when a branch handles the tap itself; otherwise, including after the picture and
   * splash branches, the tap also goes to super.pointerPressed.
   */
  public final boolean pointerPressed(final int ix, final int iy) {

    switch (screenType) {
      case 2:
        final int listTop = posY + headerHeight + 6;
        final int listBottom = footerRects[0][1] - 2;
        
        if (iy >= listTop && iy <= listBottom && ix > posX && ix < posX + width + 3) {
          // A tap in the right strip, fontHeight + 10 wide, maps y proportionally to an index when
          // content overflows, e.g. top 50, bottom 250, 20 rows and y 150 give 10; elsewhere the
          // lower half acts as down and the upper half as up.
          if (ix > posX + width - fontHeight - 10 && totalHeight > listBottom - listTop) {
            // Scrollbar area
            selectedIndex = (iy - listTop) * itemCount / (listBottom - listTop);
            return true;
          } else if (iy > listTop + (listBottom - listTop) / 2) {
            handleKey(KEY_DOWN);
            return true;
          } else {
            handleKey(KEY_UP);
            return true;
          }
        }
        break;

      case 5:
        final int listRight = posX + width + 3;
        if (!(ix > posX + 4 && ix < listRight)) {
          break;
        }
        final int rowsTop = posY + headerHeight + 5;
        final int rowsBottom = posY + height - fontHeight - 9;
        if (!(iy > rowsTop && iy < rowsBottom)) {
          break;
        }
        
        // Scrollbar area
        if (ix > listRight - fontHeight - 10 && totalHeight > height - headerHeight - fontHeight - 4 * 3 - 2) {
          // Maps y proportionally to a row, then walks back to the nearest selectable row.
          selectedIndex = (iy - rowsTop) * itemCount / (rowsBottom - rowsTop);
          while (true) {
            if (selectedIndex <= 0) {
              selectedIndex = 0;
              break;
            }

            if (((Object[]) items.elementAt(selectedIndex))[4] != null) {
              break;
            }

            selectedIndex--;
          }

          selectedRows = ListRenderer.countRowsInGroup(items, selectedIndex);
          return true;
        }

        int listY = 0;
        for (int i = 0; i < itemCount; i++) {
          // Row tops accumulate heights and move up by the scroll offset; a hit selects the
          // nearest selectable row at or above it and starts a drag from the tap point.
          final int rowTop = listY + posY + headerHeight + 5 - scrollOffset[0];
          final int rowHeight = ((int[]) ((Object[]) items.elementAt(i))[3])[1];
          listY += rowHeight;
          if (iy > rowTop && iy < rowTop + rowHeight) {
            selectedIndex = i;
            while (true) {
              if (selectedIndex <= 0) {
                selectedIndex = 0;
                break;
              }

              if (((Object[]) items.elementAt(selectedIndex))[4] != null) {
                break;
              }

              selectedIndex--;
            }

            selectedRows = ListRenderer.countRowsInGroup(items, selectedIndex);
            pointerX = ix;
            pointerY = iy;
            dragging = true;
            return true;
          }
        }
        break;

      case 6:
        final int sliderTop = posY + headerHeight + 6;
        if (iy >= sliderTop && iy <= sliderTop + sliderHeight - 1) {
          for (int i = 0; i < itemCount; i++) {
            final int barLeft = posX + barSpacing * (i + 1) - barWidth / 2;
            // A tap counts for slider i from its left edge to barWidth + 4 to the right.
            if (!(ix >= barLeft && ix <= barLeft + barWidth + 4)) {
              continue;
            }
            // Select as current slider
            for (int j = 0; j < navCount; j++) {
              // With three sliders -(itemCount + i - 1) equals -(i + 2), the same mapping as in
              // handleKey.
              if (navTargets[j] == -(itemCount + i - 1)) {
                navIndex = j;
              }
            }

            scrollTick = 0;
            // Adjust selected slider
            final int level = sliderHeight - (iy - sliderTop) - 1;
            channels[i][3] = (level << 8) / sliderHeight;
            channels[i][2] = ListRenderer.adjustBrightness(rgb[3], -12);
            channels[i][1] = ListRenderer.adjustBrightness(rgb[2], -12);
            channels[i][0] = ListRenderer.adjustBrightness(rgb[1], -12);

            rgb[3] = (channels[0][3] << shifts[0]) + (channels[1][3] << shifts[1]) + (channels[2][3]);
            rgb[2] = ListRenderer.adjustBrightness(rgb[3], -12);
            rgb[1] = ListRenderer.adjustBrightness(rgb[2], -12);
            rgb[0] = ListRenderer.adjustBrightness(rgb[1], -12);
            return true;
          }
        }
        break;

      case 11:
        if (!(ix > posX && ix < posX + width)) {
          break;
        }
        final int top = posY + headerHeight + 3 - radioScroll();
        if (!(iy > top && iy < top + firstItem * itemCount && iy > posY + headerHeight && iy < footerRects[0][1])) {
          break;
        }
        // Rows are firstItem pixels apart; tapping the selected row acts as fire, any other row is
        // selected and its text animation restarted.
        final int row = (iy - top) / firstItem;
        if (selectedIndex == row) {
          super.handleKey(KEY_FIRE);
          return true;
        } else {
          selectedIndex = row;
          animTick = 0;
          return true;
        }

      case 15:
        // Only the full-screen picture reacts, below the label row: the left and right edge strips
        // send previous and next, the halves send the soft keys, and the exact middle column sends
        // fire.
        if (tooLarge && iy > fontHeight + 2) {
          if (ix < posX + fontHeight + 2) {
            handleKey(KEY_PREVIOUS);
          } else if (ix > posX + width - fontHeight - 2) {
            handleKey(KEY_NEXT);
          } else if (ix < posX + width / 2) {
            handleKey(KEY_SOFT_LEFT);
          } else if (ix > posX + width / 2) {
            handleKey(KEY_SOFT_RIGHT);
          } else {
            handleKey(KEY_FIRE);
          }
        }
        break;

      case 25:
        // Handled by handleKey, which acts only once the splash image is gone.
        handleKey(KEY_FIRE);
        break;

      default:
        super.handleKey(KEY_FIRE);
        break;
    }
    return super.pointerPressed(ix, iy);
  }

  /**
   * @return how far the radio rows move up, so that the selected one ends above the bottom buttons
   */
  private int radioScroll() {
    // E.g. selection 4, pitch 30, 140 pixels from frame top to the bar and header 20 give 150 -
    // 140 + 20 = 30; the result is never negative.
    return Math.max(0, (selectedIndex + 1) * firstItem - (footerRects[0][1] - posY - 1) + headerHeight);
  }

  /**
   * Builds the result for the current type; type 2 returns text as layout left it.
   */
  public final String getSelectedName() {
    switch (screenType) {
      case 5:
        text = content;
        break;

      // Colors
      case 6:
        // Integer.toHexString gives lower case without leading zeros, so 0x00FF00 becomes "ff00";
        // the extra text from layout is appended after fieldSeparator when present.
        return Integer.toHexString(rgb[3]) + (text != null && text.length() > 0 ? fieldSeparator + text : "");

      // Radios
      case 11:
        // The value field of the selected radio row, or empty when there are no rows.
        text = itemCount > 0 ? rows[selectedIndex][0] : "";
        break;

      case 15:
        text = dataText;
        break;

      case 25:
        text = "";
        break;
    }

    return text;
  }
}

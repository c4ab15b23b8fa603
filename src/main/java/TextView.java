/*
 * Lays out and draws scrollable wrapped text, and draws composite sprites, through one shared
 * static Graphics on a 176 by 208 screen. Callers set graphics, then call setText to store the
 * text and viewport sizes, then wrapText to fill lineOffsets with line start indices, then
 * drawLines to paint the lines visible at scrollPos inside a clip. drawSprites builds a frame from
 * entries in spriteFrames, reading image regions from the GameCanvas tables, and drawGrid tiles
 * one frame over an area. All state is static, so each call sees what the previous one left
 * behind.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextView {
	static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	static byte unusedByte;
	/**
	 * setText zeroes this and wrapText adds one per line it finds.
	 */
	static int lineCount;
	static int scrollPos;
	static int clipHeight;
	static int lineHeight;
	static int textWidth;
	static byte visibleLines;
	static String text;
	public static Graphics graphics;
	/**
	 * A '|' inside a string is treated by wrapText as a forced line break.
	 */
	static final String[][] messages = {
		{"Sound on？","Y","N"},
		{"Help:| Direction keys for moving,and 5 key for attacking.1,3,and up keys for jumping. "},
		{"About：|Brightplay is a professional company which deals in mobile games and other mobile products, you can find the best and cheapest games here which can make your game experience much more wonderful, each game is selected carefully by our professional staffs in order to make you satisfied. If you have any questions or suggestions, please login our website www.brightplay.example to find the answers or email us atsupport@brightplay.example, we will be always there and waiting for you!Published by NightowlMail:contact@nightowl.exampleQQ:123456789"},
		{"版本:V1.0.0","运营商：","示例公司","客服电话：","010-00000000","客服邮箱：","service@operator.example"},
		{"game over"},
		{"loading..."},
		{"Congratulations"}};
	/**
	 * wrapText only measures a line's width once it holds more than this many characters, which
	 * saves font measurements on short lines.
	 */
	static byte charLimit;
	/**
	 * Each frame is a flat run of triples: part index into GameCanvas.spriteFrames, x offset, y
	 * offset.
	 */
	static short[][][] spriteFrames;
	static final int screenWidth = 176;
	static final int screenHeight = 208;
	static Vector lineOffsets;

	static {
		charLimit = 8;
		TextView.spriteFrames = new short[][][] {
			{{145,0,-1},{146,0,-1},{147,0,0},{148,0,0},{149,0,0},{150,0,0}},
			{{151,0,0}},
			{{152,0,0},{153,0,0}},
			{{141,65,22,141,51,22,140,81,22,139,14,14,138,35,22},{142,32,24}},
			{{146,0,-1},{147,0,-1},{154,0,-1}}
		};
	}

	// Splits the text into lines at '|' markers or where a line grows wider than textWidth
	static void wrapText() {
		TextView.lineOffsets.removeAllElements();
		int index = 0;
		int lineStart = 0;
		// The first line always starts at 0, so lineOffsets ends up with one more entry than the
		// breaks found.
		TextView.lineOffsets.addElement(new Integer(index));
		while(index < TextView.text.length()) {
			if(TextView.text.charAt(index) == '|') {
				// The offset points at the '|' itself, and drawLines strips that marker before
				// drawing.
				TextView.lineOffsets.addElement(new Integer(index));
				++TextView.lineCount;
				lineStart = index;
			}
			else if(index - lineStart > TextView.charLimit && TextView.font.stringWidth(TextView.text.substring(lineStart, index)) > TextView.textWidth && index != TextView.text.length()) {
				TextView.lineOffsets.addElement(new Integer(index - 1));
				++TextView.lineCount;
				lineStart = index - 1;
			}
			++index;
		}
		// Counts the final line, which has no break after it.
		++TextView.lineCount;
	}

	public static void drawPlaceholder(final int x, final int y, final int mode) {
		// nothing is drawn
	}

	static void drawLines(final int x, final int y) {
		TextView.graphics.setClip(x, y, TextView.textWidth, TextView.clipHeight);
		int line = TextView.scrollPos / TextView.lineHeight;
		int lineY = y - TextView.scrollPos % TextView.lineHeight;
		final int size = TextView.lineOffsets.size();
		// visibleLines already includes one extra line, so a partly scrolled line at the bottom is
		// still drawn. endLine then caps the range at the number of offsets.
		final int lastLine = line + TextView.visibleLines;
		final int endLine = (lastLine > size) ? size : lastLine;
		while(line < endLine) {
			if(line < 0) {
				lineY += TextView.lineHeight;
			}
			else {
				final int start = (Integer)TextView.lineOffsets.elementAt(line);
				String s;
				// The last line has no following offset, so it runs to the end of the text.
				if(line + 1 < size) {
					s = TextView.text.substring(start, (Integer)TextView.lineOffsets.elementAt(line + 1));
				}
				else {
					s = TextView.text.substring(start, TextView.text.length());
				}
				if(s.charAt(0) == '|') {
					s = s.substring(1);
				}
				TextView.graphics.drawString(s, x, lineY, 0);
				lineY += TextView.lineHeight;
			}
			++line;
		}
		// Restores the full-screen clip so later drawing is not cut to the text box.
		TextView.graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Four copies shifted by one pixel in outlineColor, followed by one copy on top in color, give
	 * a one-pixel border.
	 */
	public static void drawOutlinedString(final String text, final int color, final int outlineColor, final int x, final int y) {
		TextView.graphics.setColor(outlineColor);
		TextView.graphics.drawString(text, x - 1, y, 0);
		TextView.graphics.drawString(text, x + 1, y, 0);
		TextView.graphics.drawString(text, x, y - 1, 0);
		TextView.graphics.drawString(text, x, y + 1, 0);
		TextView.graphics.setColor(color);
		TextView.graphics.drawString(text, x, y, 0);
	}

	public static void drawGrid(final int x, final int y, final int width, final int height, final int cellWidth, final int cellHeight, final int frame) {
		// Rounds up so a partial cell is still covered. For example, width 50 with cellWidth 16
		// gives 4 columns.
		int cols = width / cellWidth;
		int rows = height / cellHeight;
		if(width % cellWidth != 0) {
			++cols;
		}
		if(height % cellHeight != 0) {
			++rows;
		}
		// drawSprites centers parts on the point it is given, so each cell is drawn at its center.
		int startX = x + (cellWidth >>> 1);
		int cellY = y + (cellHeight >>> 1);
		int row = 0;
		while(row < rows) {
			int cellX = startX;
			int col = 0;
			while(col < cols) {
				drawSprites(cellX, cellY, 6, frame);
				++col;
				cellX += cellWidth;
			}
			++row;
			cellY += cellHeight;
		}
	}

	public static void onIdle() {
	}

	static void setText(final String text, final int textWidth, final int clipHeight, final int lineHeight) {
		TextView.text = text;
		TextView.textWidth = textWidth;
		TextView.clipHeight = clipHeight;
		TextView.lineHeight = lineHeight;
		// For example, clipHeight 60 with lineHeight 12 gives 6 lines, so a partial line at the
		// bottom is included.
		TextView.visibleLines = (byte)(TextView.clipHeight / TextView.lineHeight + 1);
		TextView.scrollPos = 0;
		TextView.lineCount = 0;
	}

	// Draws every part of a frame, each entry being (sprite index, offset x, offset y) centered on its size
	static void drawSprites(final int x, final int y, final int group, final int frame) {
		for(int length = TextView.spriteFrames[group][frame].length, i = 0; i < length; i += 3) {
			final int part = TextView.spriteFrames[group][frame][i];
			// Each part is shifted back by half its width and half its height (entries 3 and 4) so
			// it is centered. A sixth entry, when present, is passed as the last argument;
			// otherwise 0 is passed.
			GameCanvas.drawClipped(TextView.graphics, GameCanvas.images[GameCanvas.spriteFrames[part][0]], GameCanvas.spriteFrames[part][1], GameCanvas.spriteFrames[part][2], GameCanvas.spriteFrames[part][3], GameCanvas.spriteFrames[part][4], x + TextView.spriteFrames[group][frame][i + 1] - GameCanvas.spriteFrames[TextView.spriteFrames[group][frame][i]][3] / 2, y + TextView.spriteFrames[group][frame][i + 2] - GameCanvas.spriteFrames[TextView.spriteFrames[group][frame][i]][4] / 2, 0, (GameCanvas.spriteFrames[part].length == 6) ? GameCanvas.spriteFrames[part][5] : 0);
		}
	}

	static {
		// wrapText and drawLines read lineOffsets, so it must exist before either one runs.
		TextView.lineOffsets = new Vector();
	}
}

/*
 * Wraps a text resource into a GameAssets string slot and draws it as a plain paragraph, a
 * bordered scroll box above the bottom frame image, or a tabbed box. initFromResource must run
 * before draw, because setup fills the slots and totalHeight that draw reads. draw switches on the
 * low four bits of mode. The boxed styles lay out a viewport, briefly set mode to 0, call draw
 * again to render the lines, and then restore mode. The caller sets scrollFraction and idleTicks,
 * and draw also writes color.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollPanel {

	public GameAssets owner;

	public int mode;
	public int textSlot;
	public int width;
	public int totalHeight;
	public int color;
	public int ticksShown;
	public int idleTicks;
	public int scrollFraction;
	public ScrollPanel(GameAssets g) {
		owner = g;
	}

	// ── Content setup ─────────────────────────────────────────────────────

	private void setup(String text, int textSlot, int displayMode, int panelWidth) {
		// Slot 15 is wrapped at the same width, so the alternate text shown when idleTicks is
		// negative fits the panel.
		owner.wrapText(owner.getString(411), 15, panelWidth);
		owner.wrapText(text, textSlot, panelWidth);
		mode = displayMode;
		this.textSlot = textSlot;
		width = panelWidth;
		// For example, 5 wrapped lines with a lineHeight of 12 give 60.
		totalHeight = GameAssets.lineHeight * GameAssets.stringTable[textSlot].length;
	}

	public final void initFromResource(int resId, int textSlot, int displayMode, int panelWidth) {
		setup(owner.getString(resId), textSlot, displayMode, panelWidth);
	}

	// ── Draw ──────────────────────────────────────────────────────────────

	public final void draw(Graphics g, int x, int y) {

		/*
		 * mode & 0xF values:
		 *   0   - simple paragraph (colored text lines)
		 *   2   - bordered scroll panel above the bottom frame image
		 *   3   - tabbed panel with text
		 *  10   - tabbed panel frame without text
		 */

		int savedX = g.getClipX();
		// The caller's clip is saved so it can be restored at the end and after each tab slice.
		int savedY = g.getClipY();
		int savedW = g.getClipWidth();
		int savedH = g.getClipHeight();

		// A negative idleTicks switches to the fixed text slot 15 (filled by setup with string
		// 411) and disables scrolling below.
		int shownSlot = (idleTicks < 0) ? 15 : textSlot;
		int effectiveH = (idleTicks < 0) ? (GameAssets.lineHeight * GameAssets.stringTable[shownSlot].length) : totalHeight;

		switch (mode & 15) {
		case 0: {

			g.clipRect(x, y, width, effectiveH);
			g.setColor(color);
			for (int i = 0; i < GameAssets.stringTable[shownSlot].length; i++) {
				// Lines are drawn only if they fall vertically within the caller's clip, with a
				// one-pixel margin; the rest are skipped but still advance y.
				if (y > savedY - GameAssets.lineHeight - 1 && y < savedY + savedH + 1) {
					owner.drawTextAt(g, GameAssets.stringTable[shownSlot][i], x + (width >> 1), y, 17);
				}
				y += GameAssets.lineHeight;
			}
			break;
		}

		case 2: {
			int maxContentH = 236 - GameAssets.frameImage.getHeight();
			int viewH = (effectiveH > maxContentH) ? maxContentH : effectiveH;
			// scrollFraction is a fraction of the content height in 1/256 units; 128 of 400 px
			// gives 200.
			int extraH = scrollFraction * effectiveH >> 8;

			// Shifts bind looser than subtraction, so this is (320 - width) / 2, which centres the
			// box on a 320-wide screen.
			int viewX = 320 - width >> 1;
			int viewY = 240 - viewH - GameAssets.frameImage.getHeight() + 2;

			// The four edges are drawn as 11 one-pixel rings, and only the second ring uses a
			// different colour.
			for (int i = 0; i < 11; i++) {
				g.setColor((i == 0) ? 0 : ((i == 1) ? 12434877 : 0));
				g.drawLine(viewX + 1, viewY + i - 10, viewX + width - 2, viewY + i - 10);
				g.drawLine(viewX + 1, viewY + viewH + 8 - i, viewX + width - 2, viewY + viewH + 8 - i);
				g.drawLine(viewX + i - 11, viewY + 2, viewX + i - 11, viewY + viewH - 2);
				g.drawLine(viewX + width + 8 - i, viewY + 2, viewX + width + 8 - i, viewY + viewH);
			}

			g.drawImage(GameAssets.cornerTopLeft, viewX - 11, viewY - 10, 20);
			g.drawImage(GameAssets.cornerTopRight, viewX + width - 3, viewY - 10, 20);
			g.drawImage(GameAssets.cornerBottomLeft, viewX - 11, viewY + viewH - 3, 20);
			g.drawImage(GameAssets.cornerBottomRight, viewX + width - 3, viewY + viewH - 3, 20);
			g.drawImage(GameAssets.arrowIcon, 90, viewY + viewH + 7, 20);

			// Inner text area
			g.clipRect(viewX, viewY, width, viewH);
			g.setColor(-16777216);
			g.fillRect(viewX, viewY, width, effectiveH);

			int bottomY = viewY + viewH;
			boolean canScrollUp = extraH > viewH >> 1;
			// With effectiveH 400 and viewH 200, the threshold is (300 << 8) / 400 = 192.
			boolean canScrollDown = scrollFraction < (effectiveH - (viewH >> 1) << 8) / effectiveH;
			if (effectiveH <= viewH || idleTicks < 0) {
				canScrollUp = canScrollDown = false;
			}

			int scrolledY = viewY;
			// Text starts moving only once extraH passes half the view and is clamped to
			// effectiveH - viewH. From 128/256 of 400 with viewH 200, delta is 100.
			if (extraH > viewH >> 1) {
				int delta = extraH - (viewH >> 1);
				if (delta > effectiveH - viewH) {
					delta = effectiveH - viewH;
				}
				scrolledY -= delta;
			}

			// Draw the text lines as a plain paragraph, then restore the mode
			mode = 0;
			color = 16777215;
			// When idleTicks is negative, the text is centred vertically in the view: viewY +
			// (viewH - effectiveH) / 2.
			draw(g, viewX, (idleTicks >= 0) ? scrolledY : (bottomY - (viewH + effectiveH >> 1)));
			mode = 2;

			drawArrows(g, viewX, bottomY - 2, width - 1, -16777216, -1, -4342339, canScrollUp, canScrollDown);

			// The clip is reset to the full screen so the frame image below the box is not clipped
			// away.
			g.setClip(0, 0, 320, 240);
			g.drawImage(GameAssets.frameImage, 0, 240 - GameAssets.frameImage.getHeight(), 20);
			break;
		}

		case 3:
		case 10: {
			int maxContentH2 = 208;
			int viewH2 = (effectiveH > maxContentH2) ? maxContentH2 : effectiveH;
			int extraH2 = scrollFraction * effectiveH >> 8;
			// scrollFraction values 0 to 3 grow the box in quarters of viewH2; at 2 it is half
			// open, and arrows appear only from 4.
			int barH = (scrollFraction < 4) ? (viewH2 * scrollFraction >> 2) : viewH2;

			// A zero coordinate means the box is centred on that axis.
			if (x == 0) {
				x = 320 - width >> 1;
			}
			if (y == 0) {
				y = 240 - viewH2 >> 1;
			}

			// Each 16-pixel slice shows columns 16 to 31 of the tab image, and the two end caps
			// below show its left and right parts.
			for (int i = 0; i < width + 8; i += 16) {
				g.clipRect(x + i - 8, y - 9, 16, 14);
				g.drawImage(GameAssets.tabImage, x + i - 24, y - 9, 20);
				g.setClip(savedX, savedY, savedW, savedH);
			}

			g.clipRect(x - 24, y - 9, 24, 14);
			g.drawImage(GameAssets.tabImage, x - 24, y - 9, 20);
			g.setClip(savedX, savedY, savedW, savedH);
			g.clipRect(x + width + 4, y - 9, 24, 14);
			g.drawImage(GameAssets.tabImage, x + width - 24, y - 9, 20);
			g.setClip(savedX, savedY, savedW, savedH);

			y += 4;
			g.setColor(0);
			g.drawRect(x - 8 - 2, y - 2, width + 16 + 2 + 1, barH + 3 + 2);
			y++;
			g.setColor(15649928);
			g.fillRect(x - 8 - 1, y - 2, width + 16 + 2, barH + 4);
			g.clipRect(x, y, width, barH);

			int bottomY = y + barH;
			boolean canScrollUp = extraH2 > viewH2 >> 1;
			boolean canScrollDown = scrollFraction < (effectiveH - (viewH2 >> 1) << 8) / effectiveH;
			if (effectiveH <= viewH2 || idleTicks < 0) {
				canScrollUp = canScrollDown = false;
			}

			int scrolledY = y;
			if (extraH2 > viewH2 >> 1) {
				int delta2 = extraH2 - (viewH2 >> 1);
				if (delta2 >= effectiveH - viewH2) {
					delta2 = effectiveH - viewH2;
				}
				scrolledY -= delta2;
			}

			// Mode 10 draws only the frame, with no text.
			if ((mode & 15) == 3) {
				// Draw the text lines as a plain paragraph, then restore the mode
				mode = 0;
				color = 0;
				draw(g, x, (idleTicks >= 0) ? scrolledY : (bottomY - (viewH2 + effectiveH >> 1)));
				mode = 3;
			}

			if ((mode & 15) == 3 && scrollFraction >= 4) {
				drawArrows(g, x, bottomY - 0, width, 15649928, 0, -16777216, canScrollUp, canScrollDown);
			}
			break;
		}
		}

		// The caller's clip is restored, undoing the clip changes made by the boxes and
		// drawArrows.
		g.setClip(savedX, savedY, savedW, savedH);
	}

	// ── Arrow indicator helper ────────────────────────────────────────────

	private static void drawArrows(Graphics g, int x, int y, int width,
			int fillColor, int canvasColor, int borderColor,
			boolean showUp, boolean showDown) {
		int arrowX;
		int arrowY;
		// Resets the clip so arrows outside the text area are visible; draw restores the caller's
		// clip later.
		g.setClip(0, 0, 320, 240);
		arrowX = x;
		arrowY = y;
		// The arrows sit 10 px to the right of the panel's right edge.
		arrowX += width + 10;
		if (showDown) {
			g.setColor(borderColor);
			g.drawRect(arrowX - 6, arrowY - 7, 7, 8);
			g.setColor(fillColor);
			g.fillRect(arrowX - 7, arrowY - 6, 8, 7);
			g.setColor(canvasColor);
			g.drawLine(arrowX - 5, arrowY - 3, arrowX - 3, arrowY - 1);
			g.drawLine(arrowX - 3, arrowY - 1, arrowX - 1, arrowY - 3);
			g.drawLine(arrowX - 5, arrowY - 5, arrowX - 3, arrowY - 3);
			g.drawLine(arrowX - 3, arrowY - 3, arrowX - 1, arrowY - 5);
		}
		if (showUp) {
			// The up arrow is stacked 10 px above the down arrow's position, whether or not the
			// down arrow is shown.
			arrowY -= 10;
			g.setColor(borderColor);
			g.drawRect(arrowX - 6, arrowY - 7, 7, 8);
			g.setColor(fillColor);
			g.fillRect(arrowX - 7, arrowY - 6, 8, 7);
			g.setColor(canvasColor);
			g.drawLine(arrowX - 5, arrowY - 1, arrowX - 3, arrowY - 3);
			g.drawLine(arrowX - 3, arrowY - 3, arrowX - 1, arrowY - 1);
			g.drawLine(arrowX - 5, arrowY - 3, arrowX - 3, arrowY - 5);
			g.drawLine(arrowX - 3, arrowY - 5, arrowX - 1, arrowY - 3);
		}
	}
}

package unnamed;

import java.util.Random;

public final class GameLogic implements Renderable, Drawable {

	private static boolean soundContinuous = false;
	private static long lastTick;
	private static int currentState2;
	private static boolean dirty = false;
	private static Archive backdrop;
	private static boolean dirty2;
	static int offsetX;
	static int offsetY;
	private static boolean paused2;
	private static int tileX;
	private static int tileY;
	private static int bonusValue;
	private static int levelIndex;
	private static int keyState;
	private static int fadeLevel;
	private static Counter activePlayer;
	static Counter[] sprites2 = null;
	static int spriteCount = 0;
	static Counter playerSprite;
	private static int brickCount;
	private static TextBuffer cacheA = new TextBuffer();
	private static short[] pageData = new short[150];
	private static short[] cursorBuffer = new short[3];
	static byte[] buffer8 = new byte[8];
	private static int highlightIndex = Integer.MIN_VALUE;
	private static int charsPerLine;
	private static int lineIndex;
	private static int lineTotal;
	private static int itemIndex;
	private static int listSize;
	private static int listPage;
	private static TextBuffer cacheB = new TextBuffer();
	private static short[] listItems = new short[150];
	private static int lastIndexB;
	private static int colsB;
	private static int listPageB;
	private static TextBuffer iconsImageB = new TextBuffer();
	private static short[] listItemsB = new short[150];
	private static int dialogType;
	private static int inputMode;
	private static boolean blinking = false;
	private static TextBuffer dialogBuffer = null;
	private static int dialogOffset = -17;
	private static int dialogLine = 0;
	private static int dialogSpeed = 10;
	private static TextBuffer hintText = null;
	private static TextBuffer choiceBuffer = new TextBuffer();
	private static boolean running = true;
	private static int selectedOption = -1;
	private static int menuState = 0;
	private static int introOffset = -29;
	private static int actionTimer;
	private static short[] cursorFrames = new short[]{124, 117, 118, 130};
	private static int focusRow;
	private static int cameraX;
	private static int activeCount;
	private static int cameraZ;
	private static int gravityLevel;
	private static int firstRow;
	private static int fallSpeed;
	private static int dashTimer;
	private static boolean bossActive;
	private static int[] bossParts;
	private static int bossHealth;
	private static int resultTicks;
	private static boolean cheatEnabled = false;
	private static short[] cheatKeys = new short[128];
	private static int[] sortKeys = new int[128];
	private static short[] cheatFlags = new short[128];
	private static int cheatPos = 0;
	private static short[] cursorIcons = new short[]{134, 152, 154};
	private static short[] frameSteps = new short[]{4, 5, 4, 3, 4, 3, 2, 3};
	private static short[] hudColors = new short[]{136, 122, 136, 126, 136, 126, 214, 126};
	private static short[][] frameSets = new short[][]{{152, 121, 117, 118, 120, 122}, {123, 115, 154}, {155, 156, 157, 158}};
	private static int stackTop;
	private static int flagSeen;
	private static int[] axisValues = new int[3];
	private static int[] axisDeltas = new int[3];
	static Random random = new Random();
	private static int[][] angleThresholds = new int[][]{null, null, new int[]{10000}, null, new int[]{4142, 10000, 24142}, null, new int[]{2679, 5773, 10000, 17320, 37320}};
	private static int lastKey2 = -1;
	public static Object backgroundImage;
	private static Object fontHighlight;
	private static Object fontImage;
	private static Object dataObject;
	private static short[] costTable = new short[]{80, 80, 80, 80, 1648, 80, 1616, 80, 80, 80, 80, 112, 112, 80, 80, 80, 80, 80, 80, 80, 80, 80, 1616, 80, 80, 112, 80, 80, 80, 1648, 1648, 1648};
	static Layer[] sprites = new Layer[32];
	private static short[] levelData = new short[]{-1, 26, 27, 0, 2401, 111, 4, 0, 1, -1, 28, 29, 0, 2601, 112, 30, 0, 2, -1, 30, 31, 1, 2701, 113, 63, 0, 3, -1, 32, 33, 0, 2801, 114, 78, 0, 4};
	private static int curTileIndex = -1;
	private static int currentLevel = -1;
	private static int busyCount = 0;
	static int inputState = 0;
	static boolean busy = false;
	private static short[] cursorFrames2 = new short[]{138, 137, 141, 140, 221, 222, 127};
	private static int elapsedMillis;
	private static int actionCount;
	public static int doneMillis;
	private static Menu animation;

	/**
	 * Draws one frame only when dirty2 is set. The flag is cleared before any drawing, so a frame
	 * that throws is not redrawn until dirty2 is set again.
	 */
	public static void paintScreen(Graphics graphics) {
		if (!dirty2) {
			return;
		}

		dirty2 = false;
		FontRenderer.begin(graphics);
		Layer.reset(graphics);

		try {
			// currentState2 picks the screen. States with no case here draw nothing and leave the
			// previous frame on screen.
			switch (currentState2) {
				case 0:
					clearScreen(graphics);
					return;
				case 1:
				case 2:
				case 3:
					graphics.drawImage(backdrop, 0, 0, 0);
					return;
				case 5:
				case 23:
					// The HUD appears in states 5 and 23 only once cheatPos is above zero.
					if (cheatPos > 0) {
						drawHud(graphics);
					}
					return;
				case 6:
					clearScreen(graphics);
					FontRenderer.setFont(fontImage);
					drawIcon(129, 64, 74, 3);
					drawMenu(4, 5);
					return;
				case 7: {
					clearScreen(graphics);
					if (sprites[28] != null) {
						sprites[28].place(0, 0, 0, 0);
					}

					if (sprites[25] != null) {
						sprites[25].setFrame(lastKey2 >= 0 ? lastKey2 : 0);
					}

					FontRenderer.setFont(backgroundImage);
					// axisValues[stackTop] indexes frameSets, cursorIcons and frameSteps
					// (doubled), so it must stay within 0..2.
					short[] frameIds = frameSets[axisValues[stackTop]];
					int menuWidth = maxWidth(frameIds);
					FontRenderer.setFont(fontImage);
					int centerX = menuWidth >> 1;
					int titleY = 50;
					Layer iconLayer = sprites[2];
					int firstVisible = flagSeen;
					// At most five entries are shown, starting at flagSeen. If flagSeen passes the
					// end of the row, visibleCount goes negative and neither loop runs.
					int visibleCount = Math.min(frameIds.length - firstVisible, 5);
					int listHeight = visibleCount;

					// hidden entries do not take up a row
					for (int index = 0; index < visibleCount; ++index) {
						short iconId = frameIds[index + firstVisible];
						if (iconId < 0 || iconId == 121 && !animation.isDone() || iconId == 123 && currentLevel == -1 || iconId == 154 && busyCount <= 0) {
							--listHeight;
						}
					}

					// One extra row of padding is added. Three visible rows give (3+1)*14 = 56 px
					// of band under the 12 px title strip at y 50.
					int rowHeight = (listHeight + 1) * 14;
					drawBand(graphics, -436207616, 0, 50, menuWidth, 12);
					drawBand(graphics, -1442840576, 0, 62, menuWidth, rowHeight);
					iconLayer.place(0, 64, 50, 1);
					iconLayer.place(0, 64, 62, 1);
					iconLayer.place(0, 64, rowHeight + 62, 1);
					drawIcon(cursorIcons[axisValues[stackTop]], centerX, 52, 1);
					titleY += 16;
					FontRenderer.setFont(backgroundImage);
					// selectedIndex is compared with the absolute index into frameIds, not with
					// the on-screen row.
					int selectedIndex = axisDeltas[stackTop];
					// The first entry row lands at y 70 (50 + 16 + 4).
					titleY += 4;

					for (int index = 0; index < visibleCount; ++index) {
						int actualIndex = index + firstVisible;
						short iconId = frameIds[actualIndex];
						if (iconId >= 0 && (iconId != 121 || animation.isDone()) && (iconId != 123 || currentLevel != -1) && (iconId != 154 || busyCount > 0)) {
							if (actualIndex == selectedIndex) {
								FontRenderer.setFont(dataObject);
								drawBand(graphics, -1435340174, centerX - 64, titleY - 1, 128, 14);
								drawIcon(iconId, centerX, titleY, 1);
								FontRenderer.setFont(backgroundImage);
							} else {
								if (iconId == 121) {
									FontRenderer.setFont(fontHighlight);
								} else {
									FontRenderer.setFont(backgroundImage);
								}

								drawIcon(iconId, centerX, titleY, 1);
								// In the third frame set, icons 155..158 map to bits 0..3. Entries
								// whose bit is clear are dimmed with a translucent band.
								if (axisValues[stackTop] == 2 && isBitClear(iconId - 155)) {
									drawBand(graphics, -2113929216, 0, titleY - (FontRenderer.getLineHeight() >> 3), menuWidth, 14);
								}
							}

							titleY += 14;
						}
					}

					short menuFrame = frameSteps[axisValues[stackTop] << 1];
					drawMenu(menuFrame, menuFrame + 1);
					return;
				}
				case 8:
					drawFrame(graphics, 116);
					return;
				case 9:
					drawFrame(graphics, 125);
					return;
				case 10:
					clearScreen(graphics);
					drawList();
					return;
				case 11:
					drawHud(graphics);
					return;
				case 13:
				case 14:
				case 26: {
					if (!paused2) {
						graphics.setClip(0, 0, 128, 128);
						// Scroll offset within the backdrop, at 24 px per tile. For offsetX 30 and
						// a tile difference of 1, mapX is 6 and drawX is -6.
						int mapX = offsetX - (tileX - bonusValue) * 24;
						int mapY = offsetY - (tileY - levelIndex) * 24;
						int drawX = 0 - mapX;
						int drawY = 0 - mapY;
						// the 168px backdrop is tiled where it does not cover the 128px view
						int rightWidth = -40 - drawX;
						if (rightWidth > 0) {
							int splitX = drawX + 168;
							int bottomHeight = -40 - drawY;
							if (bottomHeight > 0) {
								int splitY = drawY + 168;
								graphics.setClip(0, 0, splitX, splitY);
								graphics.drawImage(backdrop, drawX, drawY, 0);
								graphics.setClip(0, splitY, splitX, bottomHeight);
								graphics.drawImage(backdrop, drawX, splitY, 0);
								graphics.setClip(splitX, 0, rightWidth, 128);
								graphics.drawImage(backdrop, splitX, drawY, 0);
								graphics.setClip(splitX, splitY, rightWidth, bottomHeight);
								graphics.drawImage(backdrop, splitX, splitY, 0);
							} else {
								graphics.setClip(0, 0, splitX, 128);
								graphics.drawImage(backdrop, drawX, drawY, 0);
								graphics.setClip(splitX, 0, rightWidth, 128);
								graphics.drawImage(backdrop, splitX, drawY, 0);
							}
						} else {
							int bottomHeight = -40 - drawY;
							if (bottomHeight > 0) {
								int splitY = drawY + 168;
								graphics.setClip(0, 0, 128, splitY);
								graphics.drawImage(backdrop, drawX, drawY, 0);
								graphics.setClip(0, splitY, 128, bottomHeight);
								graphics.drawImage(backdrop, drawX, splitY, 0);
							} else {
								graphics.setClip(0, 0, 128, 128);
								graphics.drawImage(backdrop, drawX, drawY, 0);
							}
						}

						graphics.setClip(0, 0, 128, 128);
						int type2Count = 0;
						int type1Count = 0;

						// Sprites are split by mode. Mode 0 is drawn at once (kind 3 never). Mode
						// 1 is collected for depth sorting, and mode 2 is drawn after it. Culling
						// covers 128x149 so sprites reaching into the bottom bar still count.
						for (short i = 0; i < spriteCount; ++i) {
							Counter c = sprites2[i];
							int elevation = c.mode;
							if (elevation == 0) {
								if (c.kind != 3) {
									int[] bounds = c.getBounds();
									if (offsetX + 128 >= bounds[0] && offsetX <= bounds[2] && offsetY + 149 >= bounds[1] && offsetY <= bounds[3]) {
										c.paint(graphics);
									}
								}
							} else if (elevation == 1) {
								int[] bounds = c.getBounds();
								if (c.kind == 0 || bounds != null && offsetX + 128 >= bounds[0] && offsetX <= bounds[2] && offsetY + 149 >= bounds[1] && offsetY <= bounds[3]) {
									// y goes in the high 16 bits and x in the low 16, so sorting
									// orders by row first, then by column. For y 2 and x 5 the key
									// is 0x00020005. The sort is keyed by sprite index, so
									// sortKeys must have one slot per sprite.
									sortKeys[i] = (c.y & '\uffff') << 16 | c.x & '\uffff';
									// cheatKeys, cheatFlags and sortKeys have 128 slots, so
									// spriteCount must not exceed 128.
									cheatKeys[type2Count++] = i;
								}
							} else if (elevation == 2) {
								cheatFlags[type1Count++] = i;
							}
						}

						// With no mode-1 sprites this is called with the range (0, -1).
						quickSortKeys(0, type2Count - 1);
						boolean playerDrawn = false;

						for (int i = 0; i < type2Count; ++i) {
							Counter c = sprites2[cheatKeys[i]];
							c.paint(graphics);
							// playerDrawn is set only when the player sprite passed the mode-1
							// collection. Only then is its extra render drawn on top of everything
							// else.
							if (c.equals(playerSprite)) {
								playerDrawn = true;
							}
						}

						for (int i = 0; i < type1Count; ++i) {
							Counter c = sprites2[cheatFlags[i]];
							// Kind 13 is held back so that it paints after the breakable overlays.
							if (c.kind != 13) {
								c.paint(graphics);
							}
						}

						// Overlays for kind 12 with flag bit 16 clear are drawn only while
						// inputState is nonzero.
						if (inputState != 0) {
							for (int i = 0; i < type2Count; ++i) {
								Counter breakable = sprites2[cheatKeys[i]];
								if (breakable.kind == 12 && (breakable.flags & 16) == 0) {
									breakable.paintOverlay(graphics);
								}
							}
						}

						for (int i = 0; i < type1Count; ++i) {
							Counter breakable = sprites2[cheatFlags[i]];
							if (breakable.kind == 13) {
								breakable.paint(graphics);
							}
						}

						if (playerDrawn && !busy) {
							playerSprite.render(graphics);
						}

						// The clip is widened to 149 so overlays can reach the 21 px bar below the
						// 128 px map.
						graphics.setClip(0, 0, 128, 149);
						if (currentState2 != 7 && currentState2 != 16) {
							int bitMask = brickCount;
							int frameIndex = 0;
							// Bit 0 also darkens the bottom bar behind the dialog.
							if ((brickCount & 1) != 0) {
								drawBand(graphics, -1610612736, 0, 128, 128, 21);
							}

							// each set bit of the mask enables one overlay
							for (; bitMask != 0; bitMask >>= 1) {
								if ((bitMask & 1) != 0) {
									// frameIndex is the bit position being tested. Overlays paint
									// in ascending bit order, so higher bits end up on top.
									switch (frameIndex) {
										case 0: {
											Layer layer = sprites[2];
											if (dialogType == 1) {
												drawBand(graphics, -1610612736, 0, 41, 128, 62);
												layer.place(0, 64, 103, 0);
												layer.place(0, 64, 41, 0);
												int titleHeight = 0;
												int titleLines = 0;
												if (highlightIndex != Integer.MIN_VALUE) {
													titleHeight = FontRenderer.getLineHeight();
													FontRenderer.setFont(fontImage);
													titleLines = readRecord(highlightIndex, 64, 44, 128, 1);
													layer.place(0, 64, 46 + FontRenderer.getLineHeight() * titleLines, 0);
												}

												FontRenderer.setFont(backgroundImage);
												short totalGlyphs = pageData[0];
												// pageData[0] holds the line total, and lines start
												// at index 1. With 11 lines, charsPerLine 4 and
												// lineIndex 2, this page shows min(4, 3) = 3 lines.
												int lineCount = Math.min(charsPerLine, totalGlyphs - lineIndex * charsPerLine);
												// This centres the text in the 62 px box below any
												// title. The subtraction binds before >>. With no
												// title and three 10 px lines, y = 41 + (32 >> 1) =
												// 57.
												int y2 = 41 + titleHeight * titleLines + (62 - titleHeight * titleLines - lineCount * FontRenderer.getLineHeight() >> 1);
												FontRenderer.drawGlyphs(cacheA, pageData, 1 + lineIndex * charsPerLine, lineCount, 64, y2, 1);
												FontRenderer.setFont(backgroundImage);
												// Only the last page of an inputMode 1 dialog offers
												// the 4/5 soft keys. Every other page shows key 10.
												if (inputMode == 1 && lineIndex >= lineTotal - 1) {
													drawMenu(4, 5);
												} else {
													drawMenu(10, -1);
												}
											} else {
												drawBand(graphics, -1879048192, 0, 0, 128, 62);
												if (dialogType == 0) {
													drawBand(graphics, 1342177280, 0, 0, 128, 62);
												}

												short glyphCount = 0;
												if (listItems != null) {
													glyphCount = listItems[0];
												}

												if (glyphCount > 0) {
													int lineCount = Math.min(listSize, glyphCount - listPage * listSize);
													FontRenderer.setFont(fontImage);
													int titleHeight = FontRenderer.getLineHeight();
													FontRenderer.setFont(backgroundImage);
													int y3 = titleHeight + (62 - titleHeight - lineCount * FontRenderer.getLineHeight() >> 1) - 4;
													FontRenderer.drawGlyphs(cacheB, listItems, 1 + listPage * listSize, lineCount, 2, y3, 4);
												}

												if (dialogType == 2) {
													drawBand(graphics, 1342177280, 0, 0, 128, 62);
												}

												layer.place(0, 64, 62, 0);
												FontRenderer.setFont(fontImage);
												int keyIndex = mapKeyCode(itemIndex);
												int nameLines = 1;
												if (keyIndex >= 0) {
													nameLines = readRecord(keyIndex, 124, 2, 123, 8);
												}

												layer.place(0, 128, 0 + FontRenderer.getLineHeight() * nameLines + 1, 0);
												drawBand(graphics, -1879048192, 0, 87, 128, 62);
												if (dialogType == 2) {
													drawBand(graphics, 1342177280, 0, 87, 128, 62);
												}

												short glyphCount2 = 0;
												if (listItemsB != null) {
													glyphCount2 = listItemsB[0];
												}

												if (glyphCount2 > 0) {
													int lineCount = Math.min(colsB, glyphCount2 - listPageB * colsB);
													FontRenderer.setFont(fontImage);
													int titleHeight = FontRenderer.getLineHeight();
													FontRenderer.setFont(backgroundImage);
													int y4 = titleHeight + 87 + (62 - titleHeight - lineCount * FontRenderer.getLineHeight() >> 1) - 4;
													FontRenderer.drawGlyphs(iconsImageB, listItemsB, 1 + listPageB * colsB, lineCount, 2, y4, 4);
												}

												if (dialogType == 0) {
													drawBand(graphics, 1342177280, 0, 87, 128, 62);
												}

												layer.place(0, 64, 87, 0);
												FontRenderer.setFont(fontImage);
												int keyIndex2 = mapKeyCode(lastIndexB);
												int nameLines2 = 1;
												if (keyIndex2 >= 0) {
													nameLines2 = readRecord(keyIndex2, 2, 89, 123, 4);
												}

												layer.place(0, 0, 87 + FontRenderer.getLineHeight() * nameLines2 + 1, 0);
												drawMenu(10, -1);
											}
											break;
										}
										case 1: {
											Layer layer = sprites[2];
											// The bar is painted once and running is then cleared,
											// so it is not redrawn until running is set again.
											// Only the marker below is redrawn every frame.
											if (running) {
												graphics.setColor(0);
												graphics.fillRect(0, 128, 128, 21);
												layer.place(0, 64, 128, 0);
												if (!busy) {
													drawMenu(0, 1);
												}

												if (hintText != null) {
													FontRenderer.setFont(backgroundImage);
													int lineHeight = FontRenderer.getLineHeight();
													FontRenderer.drawText(hintText, 64, 148 - lineHeight, 33);
													if (dialogSpeed != 0) {
														FontRenderer.drawText(choiceBuffer, 64, 148, 33);
													}
												}

												running = false;
											}

											int optionIndex = Integer.MIN_VALUE;
											switch (menuState) {
												case 1:
												case 2:
												case 4:
													// The marker frame is selectedOption * 2, plus 1 in
													// menuState 3. Option 2 in state 3 uses frame 5.
													// Integer.MIN_VALUE means no marker.
													optionIndex = 0 + (selectedOption << 1);
													break;
												case 3:
													optionIndex = 0 + (selectedOption << 1) + 1;
													break;
												default:
													break;
											}

											if (optionIndex != Integer.MIN_VALUE) {
												sprites[9].place(optionIndex, introOffset, 129, 0);
											}
											break;
										}
										case 2: {
											drawTitledFrame(graphics, 132, 4, 3);
											int rowY = 39;

											for (int row = 0; row < cursorFrames.length; ++row) {
												if (actionTimer == row) {
													drawBand(graphics, -1435340174, 0, rowY - 1, 128, 14);
												}

												FontRenderer.setFont(actionTimer == row ? fontHighlight : backgroundImage);
												drawIcon(cursorFrames[row], 64, rowY, 1);
												rowY += 14;
											}
											break;
										}
										case 3: {
											drawBand(graphics, -16777216, 0, 0, 128, 149);
											Layer layer;
											(layer = sprites[11]).place(2, 2, 23, 0);
											layer.place(focusRow, 2, 23, 0);
											if (focusRow == 1) {
												FontRenderer.setFont(fontImage);
												cameraZ = 64;
												gravityLevel = 23;
												gravityLevel = 24;
												drawIcon(144, cameraZ, gravityLevel, 1);
												int arrowY = gravityLevel + 10;
												gravityLevel += 20;
												FontRenderer.setFont(fontHighlight);
												bossHealth = 16;
												// This is how many 12 px rows fit between y 44 and
												// 119: (119 - 44) / 12 = 6, capped at dashTimer.
												fallSpeed = (119 - gravityLevel) / 12;
												if (fallSpeed >= dashTimer) {
													fallSpeed = dashTimer;
												}

												if (cameraX < dashTimer) {
													// Only the window from firstRow to firstRow +
													// fallSpeed is listed. cameraX marks the selected
													// entry, and cacheA is overwritten with each name.
													for (int i = firstRow; i < firstRow + fallSpeed; ++i) {
														cacheA = FontRenderer.loadImage(bossParts[i] + 198, null);
														int length = 0 + cacheA.lineCount();
														TextBuffer label = new TextBuffer(length + 10);
														// Each label reads as the count from buffer8, then
														// "X ", then the name.
														label.appendNumber(buffer8[bossParts[i]]);
														label.append("X ");
														label.appendText(cacheA);
														if (i == cameraX) {
															graphics.setColor(1846318);
															graphics.fillRect(5, gravityLevel - 3, 115, bossHealth - 3);
															FontRenderer.setFont(fontImage);
															drawTextLine(graphics, label, 14, gravityLevel - 1 + 1, 0);
														} else {
															drawBand(graphics, 855638016, 5, gravityLevel - 3, 115, bossHealth - 3);
															FontRenderer.setFont(fontHighlight);
															// Unselected labels are clipped to a 108x10 box, and
															// the previous clip is restored afterwards.
															int[] clip = saveClip(graphics);
															graphics.setClip(14, gravityLevel, 108, 10);
															FontRenderer.drawText(label, 14, gravityLevel - 1 + 1, 4);
															graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
														}

														gravityLevel += 12;
													}
												}

												if (fallSpeed < activeCount) {
													int grey = arrowY;
													if (fallSpeed < activeCount) {
														Layer arrows = sprites[11];
														if (cameraX > 0) {
															arrows.place(5, 115, grey, 0);
														}

														if (cameraX < activeCount - 1) {
															arrows.place(6, 115, 119, 0);
														}
													}
												}

												FontRenderer.setFont(fontImage);
												if (isPathBlocked(bossParts[cameraX])) {
													TextBuffer notice = FontRenderer.loadImage(161, null).concat(FontRenderer.loadImage(226, null));
													// A notice wider than 122 px goes through
													// drawTextLine at x 14. A narrower one is drawn
													// centred at cameraZ.
													if (FontRenderer.measureText(notice) > 122) {
														drawTextLine(graphics, notice, 14, 122, 1);
													} else {
														FontRenderer.drawText(notice, cameraZ, 122, 1);
													}
												}

												if (bossActive) {
													int nameId = bossParts[cameraX] + 198;
													int descriptionId = bossParts[cameraX] + 206;
													FontRenderer.setFont(fontImage);
													cameraZ = 64;
													gravityLevel = 26;
													graphics.setColor(1846318);
													graphics.fillRect(2, gravityLevel - 3, 122, 74);
													graphics.setColor(0);
													graphics.drawRect(2, gravityLevel - 3, 122, 74);
													FontRenderer.setFont(backgroundImage);
													bossHealth = 13;
													if (nameId != -1) {
														gravityLevel += 3;
														drawTextLine(graphics, FontRenderer.loadImage(nameId, null), 8, gravityLevel, 0);
														FontRenderer.setFont(fontHighlight);
													}

													gravityLevel += bossHealth;
													if (descriptionId != -1) {
														short[] page = FontRenderer.loadPage(cacheA = FontRenderer.loadImage(descriptionId, null), 98);
														FontRenderer.drawGlyphs(cacheA, page, 1, page[0], 14, gravityLevel, 0);
													}

													drawMenu(-1, 3);
												} else if (bossParts[cameraX] <= 2) {
													drawMenu(2, 3);
												} else {
													drawMenu(-1, 3);
												}
											} else {
												FontRenderer.setFont(fontImage);
												cameraZ = 64;
												gravityLevel = 23;
												gravityLevel = 24;
												drawIcon(143, cameraZ, gravityLevel, 1);
												gravityLevel += 20;
												bossHealth = 16;
												// A text is shown only when cursorBuffer[0] is 1 and
												// cursorBuffer[1] holds a text id other than -1.
												if (cursorBuffer[0] == 1 && cursorBuffer[1] != -1) {
													drawIcon(151, 8, gravityLevel, 4);
													FontRenderer.setFont(fontHighlight);
													gravityLevel += bossHealth;
													int code = cursorBuffer[1];
													pageData = FontRenderer.loadPage(cacheA = FontRenderer.loadImage(code, null), 108);
													FontRenderer.drawGlyphs(cacheA, pageData, 1, pageData[0], 14, gravityLevel, 0);
												}

												drawMenu(-1, 3);
											}
											break;
										}
										case 4:
											drawPage(graphics);
											break;
										case 5:
											drawTitledFrame(graphics, 117, -1, 3);
											drawOptions(graphics, 64, 12);
											break;
										case 6:
											drawTitledFrame(graphics, 130, 4, 5);
											drawIcon(125, 64, 74, 1);
											break;
										case 7: {
											// For the first 10 result ticks only the fade is
											// drawn.
											if (resultTicks < 10) {
												drawFade(graphics);
												break;
											}

											clearScreen(graphics);
											FontRenderer.setFont(fontImage);
											// levelData holds four records of 9 shorts, and field
											// 5 is the title text id. curTileIndex must therefore
											// be in 0..3 here.
											cacheA = FontRenderer.loadImage(levelData[curTileIndex * 9 + 5], null);
											FontRenderer.setFont(fontImage);
											pageData = FontRenderer.loadPage(cacheA, 128);
											FontRenderer.drawGlyphs(cacheA, pageData, 1, pageData[0], 64, 6, 1);
											drawIcon(210, 64, 35, 1);
											FontRenderer.setFont(backgroundImage);
											StringBuffer stringBuffer = new StringBuffer();
											// The time is written as [HH:]MM:SS, with hours left
											// out when zero. 3,725,000 ms gives "01:02:05".
											int hours = elapsedMillis / 3600000;
											if (hours != 0) {
												if (hours < 10) {
													stringBuffer.append('0').append(hours).append(':');
												} else {
													stringBuffer.append(hours).append(':');
												}
											}

											int minutes = (elapsedMillis - hours * 3600000) / 60000;
											if (minutes >= 0) {
												if (minutes < 10) {
													stringBuffer.append('0').append(minutes).append(':');
												} else {
													stringBuffer.append(minutes).append(':');
												}
											}

											int seconds = (elapsedMillis - hours * 3600000 - minutes * 60000) / 1000;
											if (seconds < 10) {
												stringBuffer.append('0').append(seconds);
											} else {
												stringBuffer.append(seconds);
											}

											// drawPanel returns the y for the next panel, so the
											// percentage panel follows the time panel.
											int nextY = drawPanel(66, 139, new TextBuffer(stringBuffer.toString()), 0);
											int percent = 0;
											if (actionCount > 0) {
												// This is a whole-number percentage clamped to
												// 0..100. 45 of 60 gives 75. It stays 0 when
												// actionCount is 0.
												percent = doneMillis * 100 / actionCount;
											}

											if (percent >= 100) {
												percent = 100;
											} else if (percent <= 0) {
												percent = 0;
											}

											drawPanel(nextY, 211, new TextBuffer(String.valueOf(percent)), 1);
											drawMenu(10, -1);
											break;
										}
										case 8:
											clearScreen(graphics);
											drawList();
											break;
										case 9:
											if (dialogLine != 0) {
												// The box is the text width plus 8, centred with
												// (128 - w) >> 1. Its height is 17 + dialogOffset,
												// which is 0 at the initial offset of -17.
												int boxWidth = FontRenderer.measureText(dialogBuffer) + 8;
												drawBand(graphics, -1610612736, 128 - boxWidth >> 1, 0, boxWidth, 17 + dialogOffset);
												graphics.setColor(0);
												graphics.drawRect(128 - boxWidth >> 1, 0, boxWidth, 17 + dialogOffset);
												FontRenderer.drawText(dialogBuffer, 64, 3 + dialogOffset + FontRenderer.getLineHeight(), 33);
											}
											break;
										default:
											break;
									}
								}

								++frameIndex;
							}
						}
					}

					drawFade(graphics);
					return;
				}
				case 16: {
					clearScreen(graphics);
					graphics.setColor(0);
					graphics.fillRect(0, 128, 128, 21);
					FontRenderer.setFont(backgroundImage);
					int menuWidth = maxWidth(cursorFrames2);
					int contentHeight = 56;
					// A current level adds one 14 px row to the menu band.
					if (currentLevel != -1 && currentState2 != 14) {
						contentHeight += 14;
					}

					sprites[28].place(0, 0, 0, 0);
					sprites[25].setFrame(lastKey2 >= 0 ? lastKey2 : 0);
					Layer layer = sprites[2];
					int centerX = menuWidth >> 1;
					drawBand(graphics, -436207616, 0, 50, menuWidth, 12);
					drawBand(graphics, -1442840576, 0, 62, menuWidth, contentHeight);
					layer.place(0, 64, 50, 1);
					layer.place(0, 64, 62, 1);
					layer.place(0, 64, contentHeight + 62, 1);
					FontRenderer.setFont(fontImage);
					drawIcon(117, centerX, 52, 1);
					drawOptions(graphics, centerX, 50);
					return;
				}
				case 18:
					clearScreen(graphics);
					FontRenderer.setFont(fontImage);
					drawIcon(127, 64, 20, 1);
					FontRenderer.setFont(backgroundImage);
					drawIcon(125, 64, 74, 3);
					drawMenu(4, 5);
					return;
				case 19:
					animation.render(graphics);
					return;
				case 20:
					clearScreen(graphics);
					sprites[28].place(0, 0, 0, 0);
					drawPage(graphics);
					return;
				case 22:
					clearScreen(graphics);
					drawList();
					break;
				case 24:
					clearScreen(graphics);
					sprites[28].place(0, 0, 0, 0);
					drawTitledFrame(graphics, 120, -1, 3);
					drawMenuList();
					drawScrollBar();
					return;
				case 25:
					return;
				default:
					break;
			}

			return;
		} catch (Exception ex) {
			return;
		}
	}
}

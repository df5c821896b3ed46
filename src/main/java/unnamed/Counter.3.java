package unnamed;

public final class Counter {
	int type;
	int dataB;
	int flags;
	int posX;
	int posY;
	int delay;
	int state;
	private int frameTimer;
	byte[] byteStats;
	short[] shortStats;
	int[] intData;
	private short primaryRef = -1;
	private short secondaryRef = -1;
	private int tickCount = 0;
	short auxValue;
	int spriteId;
	int frame;
	int subFrame;
	private int extraValue;
	private static int[] spriteIds = { 20, 1, 19, 23 };
	private static int[] cycleOffsets = { -1, 0, -1, -1 };
	private static int[] modeOffsets;
	public static final int[] SPRITE_STEPS;
	public static final int[] ANIM_STEPS;
	private static byte[] animData;
	private static byte[] extraBytes;

	final void paintFrame(Canvas g) {
		if ((this.flags & 16) != 0)
			return;
		switch (this.type) {
		case 3:
		case 16: {
			if ((World.sprites[this.spriteId].attributes & 0x1000) != 0)
				World.sprites[this.spriteId].drawFrame(this.frame, this.posX
						- World.offsetX, this.posY - World.offsetY,
						this.flags & 0x7);
		}
			break;
		case 10:
			break;
		case 40: {
			if (this.state != 0 && this.byteStats[0] == 0)
				this.drawSprite2(g);
		}
			break;
		case 12: {
			if ((this.flags & 16) == 0 && this.state != 3 && this.state != 0) {
				byte state = this.byteStats[11];
				Sprite sprite = World.sprites[this.spriteId];
				// frameOffset belongs to the shared sprite, so it is reset to -1 after drawing.
				// Other counters using the same sprite would otherwise inherit this offset.
				sprite.frameOffset = modeOffsets[state];
				this.drawSprite2(g);
				sprite.frameOffset = -1;
			}
		}
			break;
		case 2:
			this.drawSprite2(g);
			break;
		case 11: {
			// intData[7] has 6 fractional bits, so 640 lifts the sprite by 10 pixels. posY is
			// restored right after drawing, so the stored position never keeps the lift.
			this.posY -= this.intData[7] >> 6;
			this.drawSprite2(g);
			this.posY += (this.intData[7] >> 6);
		}
			break;
		case 32:
			this.drawSprite2(g);
			break;
		case 33: {
			Sprite sprite = World.sprites[this.spriteId];
			// intData[14] counts the remaining paints of a secondary animation at intData[15],
			// intData[16]. Each paint uses one, and at 0 the slot is marked free with -1.
			if (this.intData[13] != -1 && this.intData[14] > 0) {
				this.intData[14]--;
				sprite.drawAnimFrame(this.intData[13], this.intData[14],
						this.intData[15] - World.offsetX, this.intData[16]
								- World.offsetY, 0);
				if (this.intData[14] == 0)
					this.intData[13] = -1;
			}
			sprite.drawAnimFrame(this.frame, this.subFrame, this.posX - World.offsetX, this.posY
					- World.offsetY - this.intData[0], this.flags & 0x7);
			g.setColor(275726);
			g.drawMarker(this.posX - World.offsetX - 3, this.posY - World.offsetY - 2);
		}
			break;
		case 5:
			this.drawSprite2(g);
			break;
		case 13: {
			short[] stats = this.shortStats;
			short index1 = stats[3];
			Factory.prepare(World.backgroundImage);
			int textHeight = Factory.lineHeight();
			Effect text;
			if (index1 == -1) {
				if (this.shortStats[5] == 0) {
					text = Factory.getText(stats[2], null);
				} else {
					text = new Effect(100);
					text.appendText(Factory.getText(stats[2], null));
					if (this.shortStats[4] > 0) {
						if (this.shortStats[5] == 1)
							text.append(" + ");
						else if (this.shortStats[5] == 2)
							text.append(" - ");
						else
							text.append(" ");
					}
					// Without a modifier in shortStats[5], only the base text is shown. Otherwise
					// the value is always appended, with a separator only when it is positive.
					text.appendText(new Effect("" + stats[4]));
				}
			} else {
				Effect text1 = Factory.getText(stats[2], null);
				text = new Effect(100);
				text.appendText(text1);
				text.appendText(Factory.getText(stats[3], null));
				if (this.shortStats[4] > 0) {
					if (this.shortStats[5] == 1)
						text.append(" + ");
					else if (this.shortStats[5] == 2)
						text.append(" - ");
					else
						text.append(" ");
				}
				text.appendText(new Effect("" + stats[4]));
			}
			int width = Factory.textWidth(text) + 4;
			int height = textHeight + 2;
			int x = this.posX - World.offsetX;
			int y = this.posY - World.offsetY;
			// shift the label according to its anchor so it stays on the 128-pixel-wide view
			if ((stats[6] & 4) != 0) {
				if (x <= 0)
					if (x + width / 2 >= 0)
						x = 1;
					else
						x = -width - 4;
				else if (x + width + 2 >= 128)
					if (x + width / 2 + 2 <= 128)
						x = 128 - width - 2;
					else
						x = 128;
			} else if ((stats[6] & 1) != 0) {
				// Centered anchor example: width 40 and x = 10 gives x = 20, so the band drawn
				// from x - width/2 starts at pixel 0.
				if (x - width / 2 < 0)
					if (x >= 0)
						x = width / 2;
					else
						x = -width - 4;
				else if (x + width / 2 > 128)
					if (x <= 128 + width / 2)
						x = 128 - width / 2;
					else
						x = width + 128;
			} else if ((stats[6] & 8) != 0) {
				if (x + width < 0)
					if (x + width + width / 2 > 0)
						x = -width;
					else
						x = width * -2 - 4;
				else if (x > 128)
					if (x - width / 2 < 128)
						x = 128;
					else
						x = width + 128 + 2;
			}
			World.drawBand(g, -1610612736, x - (width >> 1),
					y - (height - 1), width, height);
			Factory.drawText(text, x, y, stats[6]);
		}
			break;
		case 9: {
			if (this.byteStats[2] != 3 && !World.busy
					&& (this.shortStats[5] & 0x8) != 0) {
				// The bar is 15 pixels at full value and scales with shortStats[6] over
				// shortStats[9], which decode and load set to the starting value. For example, 30
				// of 60 gives 7 pixels.
				int width = 15 * this.shortStats[6] / this.shortStats[9];
				drawBar(g, this.posX - 8 - World.offsetX, this.posY - 44
						- World.offsetY, width, 65280);
			}
			Sprite sprite = World.sprites[this.spriteId];
			// byteStats[3] must be 0..3 to index cycleOffsets. decode uses the same index into
			// spriteIds.
			sprite.frameOffset = cycleOffsets[this.byteStats[3]];
			this.drawSprite2(g);
			sprite.frameOffset = -1;
			if (this.byteStats[0] != 3
					&& (this.state == 1 || this.state == 2)
					&& ((this.shortStats[15] >= 0 ? 0 : -1) != -1))
				World.sprites[3].drawFrame(0, this.posX - World.offsetX, this.posY
						- World.offsetY - 43, 0);
		}
			break;
		case 7:
			break;
		case 204:
			this.drawSprite2(g);
			break;
		case 19: {
			this.drawSprite2(g);
			// The box is drawn only when the lookup returns something other than
			// Integer.MIN_VALUE.
			if (World.getTableValue(this.byteStats[0]) != Integer.MIN_VALUE)
				World.drawSelectionBox(this.posX, this.posY - 12);
		}
			break;
		case 31: {
			if (this.state != 0)
				this.drawSprite2(g);
		}
			break;
		case 0:
			this.drawSprite2(g);
			break;
		case 201: {
			Counter e = World.enemySprite;
			if (e != null) {
				int show = 1;
				World.marker.delay = 0;
				switch (e.type) {
				case 2:
				case 9:
				case 12:
				case 19:
					show = 1;
					break;
				case 31:
				case 32:
				case 33:
					show = 0;
					break;
				}
				if (show != 0) {
					int color = 9408399;
					if (World.enemySprite.type == 12)
						color = 12124160;
					else if (World.enemySprite.canAct())
						color = 9895680;
					g.setColor(color);
					int i = this.byteStats[0];
					int j = this.byteStats[1];
					// The box is at least 10 wide. byteStats[2] runs a triangle pulse over 0..7:
					// values below 4 add themselves, and the rest add 8 minus the value. For
					// example, byteStats = {6, 4, 2} gives i = 12 and j = 7, a 24 by 14 rectangle.
					int k = Math.max(Math.max(i, j), 10);
					if (show == 1)
						j = k >> 1;
					if (this.byteStats[2] < 4) {
						i = k + this.byteStats[2];
						j += this.byteStats[2];
					} else {
						i = k + (8 - this.byteStats[2]);
						j += (8 - this.byteStats[2]);
					}
					if (show == 1)
						g.drawRect(this.posX - World.offsetX - i, this.posY
								- World.offsetY - j, i << 1, j << 1);
					else if (show == 2) {
						Sprite rs = World.sprites[7];
						int frame = (int) (!World.enemySprite.canAct() ? 12
								: 13);
						rs.drawFrame(frame, this.posX - i - World.offsetX, this.posY
								- j - World.offsetY, 0);
						rs.drawFrame(frame, this.posX + i - World.offsetX, this.posY
								- j - World.offsetY, 4);
						rs.drawFrame(frame, this.posX - i - World.offsetX, this.posY
								+ j - World.offsetY, 2);
						rs.drawFrame(frame, this.posX + i - World.offsetX, this.posY
								+ j - World.offsetY, 3);
					}
				}
			}
		}
			break;
		case 202: {
			// A posX of Integer.MIN_VALUE skips drawing.
			if (this.state != 0 && this.posX != -2147483648) {
				Sprite rs = World.sprites[7];
				switch (this.state) {
				case 1:
				case 4: {
					int scale1 = 8;
					int scale2 = 8;
					// The marks close in from 8 to 2 pixels as shortStats[0] nears shortStats[1].
					// For example, 5 of 10 gives 5. The check on shortStats[1] keeps the divisor
					// nonzero.
					if (this.state == 4 && this.shortStats[1] != 0) {
						scale1 = 2 + 6
								* (this.shortStats[1] - this.shortStats[0])
								/ this.shortStats[1];
						scale2 = 2 + 6
								* (this.shortStats[1] - this.shortStats[0])
								/ this.shortStats[1];
					}
					int frame = 0;
					// Only positive odd counts switch to the alternate frame, since % keeps the
					// sign.
					if (this.shortStats[0] % 2 == 1)
						frame++;
					rs.drawFrame(frame + 2, this.posX - scale1 - World.offsetX,
							this.posY - scale2 - World.offsetY, 0);
					rs.drawFrame(frame + 4, this.posX + scale1 - World.offsetX,
							this.posY - scale2 - World.offsetY, 0);
					rs.drawFrame(frame, this.posX - World.offsetX, this.posY + scale2
							- World.offsetY, 0);
				}
					break;
				case 5:
				case 6:
					this.drawSprite2(g);
					break;
				}
			}
		}
			break;
		}
	}

	final boolean isInteractive() {
		return this.type == 2 || this.type == 7 || this.type == 9
				|| this.type == 19 || this.type == 12 || this.type == 16
				|| this.type == 32 || this.type == 31 || this.type == 40;
	}

	/**
	 * The type and the byteStats, shortStats and intData arrays must be set before decoding, since
	 * fields are written by fixed index. Every type starts with three 16-bit fields.
	 */
	final Counter decode(ByteBuffer in) {
		try {
			this.dataB = in.readInt16();
			this.posX = in.readInt16();
			this.posY = in.readInt16();
			short[] stats = shortStats;
			switch (this.type) {
			case 10: {
				this.byteStats[0] = (byte) in.read();
				stats[0] = (short) in.readInt16();
				stats[1] = (short) in.readInt16();
				stats[2] = (short) in.readInt16();
			}
				break;
			case 5:
			case 3:
			case 16: {
				this.spriteId = in.read();
				this.frame = in.read();
				this.flags |= in.read();
				this.delay = in.read();
			}
				break;
			case 2: {
				this.byteStats[0] = (byte) in.read();
				this.state = (byte) in.read();
				this.byteStats[1] = (byte) in.read();
				this.byteStats[2] = (byte) in.read();
				this.byteStats[3] = (byte) in.read();
				this.intData[0] = in.readInt32();
				this.byteStats[5] = (byte) in.read();
				stats[0] = (short) in.readInt16();
				stats[1] = (short) in.readInt16();
				stats[2] = (short) in.readInt16();
				// A state byte of -1 marks a hidden counter. Flag 16 makes paintFrame skip it
				// entirely.
				if (this.state == -1) {
					this.state = 0;
					this.flags |= 16;
				}
				this.delay = 1;
			}
				break;
			case 7: {
				stats[0] = (short) in.read();
				stats[1] = (short) in.readInt16();
				stats[2] = (short) in.readInt16();
				this.state = in.read();
				if (this.state == 1)
					this.flags |= 0x8;
				stats[3] = (short) in.read();
				stats[4] = (short) in.readInt16();
				stats[5] = (short) in.read();
				stats[6] = (short) in.readInt16();
				// When the field is -1, stats[5] takes the count from stats[0].
				if (stats[6] == -1)
					stats[5] = stats[0];
				// intData is replaced by an array sized from the count byte, and that many 16-bit
				// values follow in the stream.
				this.intData = new int[stats[0]];
				for (int i = 0; i < stats[0]; i++)
					this.intData[i] = in.readInt16();
			}
				break;
			case 9: {
				setFacing(in.read());
				this.byteStats[2] = (byte) in.read();
				this.byteStats[3] = (byte) in.read();
				stats[6] = (short) in.readInt16();
				this.shortStats[5] = (short) (in.read() & 0xff);
				stats[2] = (short) in.readInt16();
				this.byteStats[4] = (byte) in.read();
				this.byteStats[5] = (byte) in.read();
				stats[15] = (short) in.readInt16();
				this.spriteId = spriteIds[this.byteStats[3]];
				this.shortStats[9] = stats[6];
				this.flags |= 131072;
				stats[10] = (short) this.posX;
				stats[11] = (short) this.posY;
				if (stats[2] > 0) {
					Counter other = World.findSprite(stats[2]);
					if (other != null) {
						stats[0] = (short) other.posX;
						stats[1] = (short) other.posY;
					}
				} else {
					stats[0] = (short) this.posX;
					stats[1] = (short) this.posY;
				}
				this.shortStats[19] = 0;
				// Worked example: byteStats[5] = 35 gives 35 / 10 = 3, so the values 0, 1 and 2
				// land in three shuffled slots and exactly three of the ten bits in shortStats[19]
				// are set. Values below 10 leave the mask at 0.
				if (this.byteStats[5] >= 10) {
					// shuffle 0..9, then set a bit for each slot whose value is below byteStats[5] / 10
					int[] order = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
					int i = order.length - 1;
					for (/**/; i > 1; i--) {
						// The swap partner is drawn from 0..i-1, and the loop stops before i
						// reaches 1.
						int swapIndex = Math.abs(World.random.nextInt()) % i;
						int tmp = order[i];
						order[i] = order[swapIndex];
						order[swapIndex] = tmp;
					}
					i = this.byteStats[5] / 10;
					for (int bit = 0; bit < 10; bit++)
						if (order[bit] < i)
							this.shortStats[19] |= 1 << bit;
				}
				if (this.byteStats[2] == 3)
					this.delay = 2;
				setState2(1);
			}
				break;
			case 12: {
				setFacing(in.read());
				this.byteStats[7] = (byte) in.read();
				this.byteStats[11] = (byte) in.read();
				this.spriteId = 16;
				this.byteStats[8] = (byte) in.read();
				this.state = in.read() & 0xff;
				if (this.state == 0)
					this.flags |= 16;
				this.byteStats[18] = (byte) in.read();
				// byteStats[18] is capped at 10.
				if (this.byteStats[18] > 10)
					this.byteStats[18] = 10;
				this.byteStats[9] = (byte) in.read();
				this.byteStats[10] = (byte) in.read();
				// These are half and a quarter of byteStats[10], by arithmetic shift. For example,
				// 40 gives 20 and 10.
				this.byteStats[17] = (byte) (this.byteStats[10] >> 1);
				this.byteStats[19] = (byte) (this.byteStats[10] >> 2);
				stats[2] = (short) in.readInt16();
				// stats[4] keeps the starting value of stats[2]. load restores stats[2] from it
				// when the game is over.
				stats[4] = stats[2];
				this.byteStats[22] = (byte) in.read();
				this.byteStats[21] = (byte) in.read();
				stats[5] = (short) in.readInt16();
				this.intData[0] = in.readInt32();
				stats[0] = (short) this.posX;
				stats[1] = (short) this.posY;
				if (this.byteStats[7] == 2)
					this.byteStats[4] = 30;
			}
				break;
			case 32: {
				setFacing(in.read());
				this.state = 3;
				stats[0] = (short) this.posX;
				stats[1] = (short) this.posY;
			}
				break;
			case 19: {
				this.byteStats[0] = (byte) in.read();
				// The stream byte fills the flag bits from bit 22 upward.
				this.flags |= in.read() << 22;
				stats[0] = (short) in.readInt16();
				initialize((short) this.byteStats[0], this.posX, this.posY,
						-1);
				this.byteStats[2] = 0;
			}
				break;
			case 31: {
				setFacing(in.read());
				this.state = 2;
				this.spriteId = 27;
				stats[0] = (short) this.posX;
				stats[1] = (short) this.posY;
				this.flags |= in.read();
				this.frameTimer = 0;
			}
				break;
			case 0: {
				byte i = (byte) in.read();
				this.state = -2147483648;
				this.frameTimer = 0;
				this.flags |= 65536;
				this.setPosition(this.posX, this.posY, i);
			}
				break;
			case 40: {
				this.byteStats[0] = (byte) in.read();
				this.byteStats[1] = (byte) in.read();
				this.byteStats[4] = (byte) in.read();
				this.byteStats[2] = (byte) in.read();
				this.byteStats[3] = (byte) in.read();
				this.shortStats[0] = (short) in.readInt16();
				this.frameTimer = 0;
				if (this.byteStats[1] == 0)
					this.state = 1;
				else
					this.state = 5;
				this.spriteId = 18;
			}
				break;
			case 53:
				this.byteStats[0] = (byte) in.read();
				break;
			}
		} catch (Exception exception) {
			// read errors are ignored; fields read so far are kept
		}
		return this;
	}

	final void advance() {
		switch (this.type) {
		case 0:
			setState(0);
			break;
		case 19:
			setAnimation(this.frame);
			break;
		case 9: {
			int state = this.state;
			// The field is set to Integer.MIN_VALUE before the saved state is reapplied, so the
			// setter always sees a stored state different from the requested one unless the saved
			// state is itself Integer.MIN_VALUE. The same pattern repeats for types 31, 32, 40,
			// 12, 33 and 2.
			this.state = -2147483648;
			setState2(state);
		}
			break;
		case 31: {
			setAnimation(0 + getFacing());
			int state = this.state;
			this.state = -2147483648;
			applyState(state);
		}
			break;
		case 32: {
			setAnimation(0 + getFacing());
			int state = this.state;
			this.state = -2147483648;
			setState3(state);
		}
			break;
		case 40: {
			int state = this.state;
			this.state = -2147483648;
			enterState2(state);
		}
			break;
		case 12: {
			setAnimation(4 + getFacing());
			int state = this.state;
			this.state = -2147483648;
			setMode(state);
		}
			break;
		case 33: {
			int state = this.state;
			this.state = -2147483648;
			transitionTo(state);
		}
			break;
		case 5:
			setAnimation(this.frame);
			break;
		case 2: {
			int state = this.state;
			this.state = -2147483648;
			setStateFromTable(state);
		}
			break;
		}
	}

	/**
	 * The first byte is the state, and -1 removes this counter and returns null, so callers must
	 * check the result. The field order for each type must match what wrote it.
	 */
	final Counter load(DataOutput in) {
		byte state;
		if ((state = (byte) in.nextByte()) == -1) {
			World.removeSprite(this);
			return null;
		}
		this.dataB = in.nextShort();
		this.flags = in.nextInt();
		if (this.type == 2) {
			this.posX = in.nextShort();
			this.posY = in.nextShort();
			this.state = state;
			for (int i = 0; i < 5; i++)
				this.byteStats[i] = (byte) in.nextByte();
			// This loop and the one for type 32 run exactly once.
			for (int i = 0; i <= 0; i++)
				this.shortStats[0] = (short) in.nextShort();
		} else if (this.type == 32) {
			this.posX = in.nextShort();
			this.posY = in.nextShort();
			for (int i = 0; i <= 0; i++)
				this.byteStats[0] = (byte) in.nextByte();
			for (int i = 0; i < 2; i++)
				this.shortStats[i] = (short) in.nextShort();
		} else if (this.type == 31) {
			this.posX = in.nextShort();
			this.posY = in.nextShort();
			for (int i = 0; i < 2; i++)
				this.shortStats[i] = (short) in.nextShort();
		} else if (this.type == 19) {
			this.posX = in.nextShort();
			this.posY = in.nextShort();
			this.spriteId = in.nextShort();
			this.setAnimation(in.nextShort());
			this.state = state;
			for (int i = 0; i < 4; i++)
				this.byteStats[i] = (byte) in.nextByte();
		} else if (this.type == 9) {
			this.state = state;
			this.posX = in.nextShort();
			this.posY = in.nextShort();
			this.spriteId = in.nextShort();
			for (int i = 0; i < 11; i++)
				this.byteStats[i] = (byte) in.nextByte();
			for (int i = 0; i < 21; i++)
				this.shortStats[i] = (short) in.nextShort();
			// The current value is reset to the stored maximum, and state 5 resumes as 1.
			this.shortStats[6] = this.shortStats[9];
			if (this.state == 5)
				this.state = 1;
		} else if (this.type == 12) {
			this.posX = in.nextShort();
			this.posY = in.nextShort();
			this.spriteId = in.nextShort();
			for (int i = 0; i < 7; i++)
				this.byteStats[i] = (byte) in.nextByte();
			for (int i = 0; i < 3; i++)
				this.shortStats[i] = (short) in.nextShort();
			if (World.gameOver && this.shortStats[2] > 0)
				this.shortStats[2] = this.shortStats[4];
			this.setMode(state);
		} else
			this.state = state;
		return this;
	}
}
